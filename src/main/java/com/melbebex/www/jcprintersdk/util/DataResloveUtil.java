/*
 * Finds the first place where one byte sequence occurs inside another, by checking each start
 * index byte by byte.
 */
package com.melbebex.www.jcprintersdk.util;

public class DataResloveUtil {

    /**
     * @return the first index at which target occurs in source, or -1
     */
    public static int getByteIndexOf(byte[] source, byte[] target) {
        // A null array or an empty target never matches.
        if (source == null || target == null || target.length == 0) {
            return -1;
        }
        // The bound keeps i + matched inside source, so a source shorter than the target returns
        // -1. For example, searching {1,2,3,2,3} for {2,3} returns 1.
        for (int i = 0; i + target.length <= source.length; i++) {
            int matched = 0;
            while (matched < target.length && source[i + matched] == target[matched]) {
                matched++;
            }
            if (matched == target.length) {
                return i;
            }
        }
        return -1;
    }
}
