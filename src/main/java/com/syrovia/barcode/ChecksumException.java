package com.syrovia.barcode;

/**
 * Thrown when a check digit cannot be computed, because the text holds a character that is not
 * a digit.
 */
public final class ChecksumException extends Exception {

    public static ChecksumException create() {
        return new ChecksumException();
    }
}
