/*
 * The states of a playlist manager's requests, grouped into loading, expanding and saving, with
 * UNKNOWN first.
 */
package com.selvario.kou.dunia_batma;

/**
 * The state of a playlist manager's last request. The managers persist it by name(), so renaming
 * a constant makes a stored value unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
