package com.mivorio.dev710560.app877001;

/**
 * The state of a screen's playlist manager. Its name is kept in shared preferences, so the
 * static helpers of each manager can read it without a service instance.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
