package com.syrovia.common;

/**
 * An int that can be passed where an object is expected.
 */
public final class IntegerHolder {
    /**
     * Mutable, so a callee can hand back a value, such as the offset moved by StringUtils.decode.
     */
    public int value;

    public IntegerHolder() {
    }

    public IntegerHolder(int value) {
        this.value = value;
    }
}
