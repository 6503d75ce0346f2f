package com.mivorio.dev396765.app378077;

/**
 * State of a playlist manager's last job. The managers persist it as name() in their shared
 * preferences and send it as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
