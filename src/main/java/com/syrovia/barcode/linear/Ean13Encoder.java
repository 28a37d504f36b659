package com.syrovia.barcode.linear;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.ChecksumException;
import com.syrovia.common.EncodeResult;
import com.syrovia.common.StringUtils;

public final class Ean13Encoder extends EanUpcEncoder {

    /**
     * @return the 95 modules of the EAN-13 barcode. 12 digits get their check digit added; a
     * wrong 13th digit throws IllegalArgumentException.
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        return new EAN13Writer().encode(contents);
    }

    /**
     * EAN-13 weighs its first digit 1, so a leading zero lines the 12 digits up with the UPC-A
     * weights.
     */
    public static char computeCheckDigit(String s) throws ChecksumException {
        return UpcAEncoder.computeCheckDigit('0' + s);
    }

    @Override
    public final EncodeResult encodeToResult(String contents) {
        EncodeResult result = createResult(BarcodeFormat.EAN_13, contents, 13);
        contents = result.content;
        // Short input is left-padded to 12 digits and given a check digit; this is marked as a
        // correction.
        if (contents.length() < 12) {
            contents = StringUtils.repeat('0', 12 - contents.length()) + contents;
            try {
                contents += computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, true, false);
        } else if (contents.length() == 12) {
            try {
                contents += computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, false, false);
        } else {
            try {
                char digit = computeCheckDigit(contents.substring(0, 12));
                if (digit != contents.charAt(12)) {
                    // A wrong check digit is replaced by the computed one.
                    result = new EncodeResult(result, contents.substring(0, 12) + digit, true);
                }
            } catch (ChecksumException e) {
            }
        }
        return result;
    }
}
