package com.syrovia.common;

/**
 * Byte helpers.
 */
public final class ByteUtils {

    /**
     * Two hex digits of b, upper case when upperCase is set.
     */
    public static String toHex(byte b, boolean upperCase) {
        // The mask drops the sign, so (byte) -1 gives "ff" and not "ffffffff".
        String hex = String.format("%02x", b & 0xff);
        return upperCase ? hex.toUpperCase() : hex;
    }

    /**
     * The unsigned 16-bit value high, low.
     */
    public static int toInt(byte high, byte low) {
        // high 0x12 and low 0xFF give 0x12FF. Masking keeps a negative low from filling the high
        // bits.
        return ((high & 0xff) << 8) | (low & 0xff);
    }
}
