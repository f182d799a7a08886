package com.mivorio.dev710560.app877001;

/**
 * The cancel flag of one load or save of the cache map: set on the main thread, read by the
 * worker between entries.
 */
public class ProgressListener implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
