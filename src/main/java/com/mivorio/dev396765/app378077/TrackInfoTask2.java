package com.mivorio.dev396765.app378077;

/**
 * Handle of a running track-info lookup (StreamInfoTask, MetadataLoadTask, RemoteInfoTask). The
 * activity keeps it while dialog 3 shows and cancels it when the dialog is cancelled or the activity
 * goes away; AsyncTask.cancel implements it.
 */
interface TrackInfoTask2 {
    boolean cancel(boolean mayInterruptIfRunning);
}
