package com.mivorio.dev396765.app378077;

/**
 * The kind of player the user prefers, as read by {@link PodcastPreferences#getPlayerType}.
 */
public enum PlayerType {
    STREAM
}
