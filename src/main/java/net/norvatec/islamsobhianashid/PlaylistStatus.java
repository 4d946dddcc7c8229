package net.norvatec.islamsobhianashid;

/** Where a playlist manager's last request stands; the name is kept in prefs and sent as STATUS. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
