package com.syrovia.common;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    /**
     * Copies src[start, end) to dest starting at destOffset.
     */
    public static void copy(byte[] dest, int destOffset, byte[] src, int start, int end) {
        // Copies end - start bytes, so end below start throws IndexOutOfBoundsException.
        System.arraycopy(src, start, dest, destOffset, end - start);
    }
}
