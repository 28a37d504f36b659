package com.syrovia.barcode.linear;

import com.google.zxing.oned.Code128Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.common.EncodeResult;

/**
 * Code 128.
 */
public final class Code128Encoder extends LinearEncoder {

    /**
     * Text the symbology cannot hold throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new Code128Writer().encode(contents);
    }

    /**
     * The text is drawn as given.
     */
    @Override
    public final EncodeResult encodeToResult(String contents) {
        return new EncodeResult(BarcodeFormat.CODE_128, contents, false, false, false, false);
    }
}
