// Stand-in for multipicker's PickerException (library not served): a picker could not start.
package com.kbeanie.multipicker.api.exceptions;

public class PickerException extends Exception {

    public PickerException(String message) {
        super(message);
    }
}
