/*
 * The load and expand phases each have running, result, error and cancelled constants; the save
 * phase has running, saved and error.
 */
package com.ixvoro.arro04;

/**
 * State of a screen's PlaylistManager. Stored in the manager's preferences and broadcast by
 * name(), so the constant names are a storage format.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
