package com.mivorio.dev710560.app877001;

/**
 * A piece of work that another thread can ask to stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
