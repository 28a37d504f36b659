package com.syrovia.common;

/**
 * Bit and hex-dump helpers.
 */
public final class BitUtils {

    /**
     * True when every bit of flag is set in value.
     */
    public static boolean hasFlag(byte value, int flag) {
        // A flag of 0 always matches.
        return (value & flag) == flag;
    }

    /**
     * The first length bytes as space-separated hex pairs.
     */
    public static String toHexString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        // A length past the array stops at data.length, and a length of 0 or less gives an empty
        // string.
        for (int i = 0; i < length && i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ByteUtils.toHex(data[i], true));
        }
        return sb.toString();
    }
}
