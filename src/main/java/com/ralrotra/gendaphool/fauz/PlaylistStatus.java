package com.ralrotra.gendaphool.fauz;

/**
 * What a playlist manager last did with its playlist, as it keeps it in shared preferences.
 */
public enum PlaylistStatus {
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
    /**
     * Saving alone has no cancelled value.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
