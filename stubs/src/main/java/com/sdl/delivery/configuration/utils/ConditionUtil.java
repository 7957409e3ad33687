/*
 * Stand-in for the delivery configuration library's ConditionUtil, which can't be had here.
 * Holds only the member this project calls.
 */
package com.sdl.delivery.configuration.utils;

public final class ConditionUtil {

    private ConditionUtil() {
    }

    /**
     * Returns the value, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
