package com.mivorio.dev662530.app826005;

/**
 * Null-safe equality for fields that may be null, such as playlist sources and ids.
 */
public final class EqualsHelper {
    private EqualsHelper() {
    }

    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
