// Replacement for QMBForm's Value (library not served): the value held by one form row.
package com.quemb.qmbform.descriptor;

public class Value<T> {

    private final T mValue;

    public Value(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
