package com.syrovia.barcode.linear;

import com.google.zxing.oned.CodaBarWriter;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.common.EncodeResult;

/**
 * Codabar; text without start/stop characters gets A at both ends.
 */
public final class CodaBarEncoder extends LinearEncoder {

    /**
     * Text the symbology cannot hold throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new CodaBarWriter().encode(contents);
    }

    /**
     * The text is drawn as given.
     */
    @Override
    public final EncodeResult encodeToResult(String contents) {
        return new EncodeResult(BarcodeFormat.CODABAR, contents, false, false, false, false);
    }
}
