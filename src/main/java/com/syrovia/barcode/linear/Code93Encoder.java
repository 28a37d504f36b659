package com.syrovia.barcode.linear;

import com.google.zxing.oned.Code93Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.common.EncodeResult;

/**
 * Code 93.
 */
public final class Code93Encoder extends LinearEncoder {

    /**
     * Text the symbology cannot hold throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new Code93Writer().encode(contents);
    }

    /**
     * The text is drawn as given.
     */
    @Override
    public final EncodeResult encodeToResult(String contents) {
        return new EncodeResult(BarcodeFormat.CODE_93, contents, false, false, false, false);
    }
}
