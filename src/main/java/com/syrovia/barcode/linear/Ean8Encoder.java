package com.syrovia.barcode.linear;

import com.google.zxing.oned.EAN8Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.ChecksumException;
import com.syrovia.common.EncodeResult;
import com.syrovia.common.StringUtils;

public final class Ean8Encoder extends EanUpcEncoder {

    /**
     * @return the 67 modules of the EAN-8 barcode. 7 digits get their check digit added; a wrong
     * 8th digit throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new EAN8Writer().encode(contents);
    }

    @Override
    public final EncodeResult encodeToResult(String contents) {
        EncodeResult result = createResult(BarcodeFormat.EAN_8, contents, 8);
        contents = result.content;
        // The 7 data digits take the UPC-A weights (3 on the first), so its check digit applies.
        if (contents.length() < 7) {
            contents = StringUtils.repeat('0', 7 - contents.length()) + contents;
            try {
                contents += UpcAEncoder.computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, true, false);
        } else if (contents.length() == 7) {
            try {
                contents += UpcAEncoder.computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, false, false);
        } else {
            try {
                char digit = UpcAEncoder.computeCheckDigit(contents.substring(0, 7));
                if (digit != contents.charAt(7)) {
                    result = new EncodeResult(result, contents.substring(0, 7) + digit, true);
                }
            } catch (ChecksumException e) {
            }
        }
        return result;
    }
}
