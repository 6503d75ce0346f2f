package com.mivorio.dev396765.app378077;

/**
 * Lets a load or save running on a worker thread be stopped from the main thread.
 */
public class CancelToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
