package com.syrovia.barcode.linear;

import com.google.zxing.oned.Code39Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.common.EncodeResult;

/**
 * Code 39; characters outside its basic set switch the writer to full ASCII (extended) Code 39.
 */
public final class Code39Encoder extends LinearEncoder {

    /**
     * Text the symbology cannot hold throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new Code39Writer().encode(contents);
    }

    /**
     * The text is drawn as given.
     */
    @Override
    public final EncodeResult encodeToResult(String contents) {
        return new EncodeResult(BarcodeFormat.CODE_39, contents, false, false, false, false);
    }
}
