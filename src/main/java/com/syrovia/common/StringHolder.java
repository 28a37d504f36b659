package com.syrovia.common;

/**
 * A string that can be passed where an object is expected, apart from a plain String.
 */
public final class StringHolder {
    /**
     * Mutable, so a callee can return text through it. It starts as null.
     */
    public String value;
}
