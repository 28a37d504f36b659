package com.syrovia.common;

/**
 * String helpers.
 */
public final class StringUtils {

    /**
     * count copies of c; an empty string when count is 0 or less.
     */
    public static String repeat(char c, int count) {
        // Capacity is clamped because a negative capacity would throw.
        StringBuilder sb = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Items of a list separated by commas, semicolons or white space, without empty items.
     */
    public static String[] split(String text) {
        if (text == null) {
            return new String[0];
        }
        java.util.List<String> items = new java.util.ArrayList<>();
        // A run of separators counts as one. A leading separator gives an empty first item, which
        // is dropped below.
        for (String item : text.split("[,;\\s]+")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items.toArray(new String[0]);
    }

    /**
     * Upper case in the root locale; null stays null.
     */
    public static String toUpperCase(String text) {
        // The root locale keeps case mapping the same on every device locale, for example for the
        // letter i.
        return text == null ? null : text.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Null-safe String.equalsIgnoreCase.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Decodes data[offset.value, length) as text in the charset (UTF-8 when null) and moves
     * offset.value to length.
     *
     * @return the text, or null when the charset is unknown
     */
    public static String decode(byte[] data, IntegerHolder offset, int length, String charset) {
        try {
            // length is an end index, not a count. offset.value 2 with length 10 decodes 8 bytes.
            String text = new String(data, offset.value, length - offset.value, charset == null ? "UTF-8" : charset);
            // The offset moves only on success. With an unknown charset it stays where it was.
            offset.value = length;
            return text;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
