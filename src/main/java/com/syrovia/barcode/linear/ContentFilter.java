package com.syrovia.barcode.linear;

/**
 * Decides which characters an encoder keeps; LinearEncoder replaces the others.
 */
public interface ContentFilter {

    boolean accept(char c);

    /**
     * Keeps the ASCII digits 0-9.
     */
    final class DigitFilter implements ContentFilter {
        @Override
        public boolean accept(char c) {
            return c >= '0' && c <= '9';
        }
    }
}
