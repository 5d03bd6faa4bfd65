/*
 * Names the states a playlist passes through while it is loaded, expanded and saved, and how each
 * of those steps ended.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * What a playlist manager is doing, or how its last step ended. The managers store it by name in
 * their preferences and send it in their broadcasts.
 */
public enum PlaylistStatus
{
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
