/*
 * Holds a small string check that is true only for a non-null string with at least one character.
 */
package com.alvetor.jdbc.common.core;

public class ULCoreUtils {

    public static boolean checkNotNullNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
