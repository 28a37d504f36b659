package com.syrovia.barcode;

/**
 * The linear barcode symbologies the writers can encode.
 */
public enum BarcodeFormat {
    EAN_8,
    EAN_13,
    UPC_A,
    UPC_E,
    CODE_39,
    CODE_93,
    /** Code 39 with the full ASCII set. */
    ECODE_39,
    CODABAR,
    ITF,
    ITF_14,
    CHINA_POST,
    MATRIX_25,
    INDUSTRIAL_25,
    ISBN,
    CODE_128
}
