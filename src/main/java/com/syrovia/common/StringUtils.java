package com.syrovia.common;

/**
 * String helpers.
 */
public final class StringUtils {

    /**
     * count copies of c; an empty string when count is 0 or less.
     */
    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
