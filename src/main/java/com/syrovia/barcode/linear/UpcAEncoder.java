/*
 * Encodes UPC-A by prefixing '0' to make an EAN-13 code and handing it to an Ean13Encoder.
 * encodeToResult prepares exactly 12 digits, padding and appending or correcting the check digit.
 * computeCheckDigit is the weighting routine that the UPC-E and ITF-14 encoders also call.
 */
package com.syrovia.barcode.linear;

import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.ChecksumException;
import com.syrovia.common.EncodeResult;
import com.syrovia.common.StringUtils;

public final class UpcAEncoder extends LinearEncoder {
    public final Ean13Encoder ean13Encoder = new Ean13Encoder();

    /**
     * @return the modules of the equivalent EAN-13 barcode
     */
    @Override
    public final boolean[] encodeToModules(String contents) {
        // The 12-digit UPC-A code with a '0' in front is the 13-digit EAN-13 form of the same
        // number.
        return ean13Encoder.encodeToModules('0' + mediateContents(contents));
    }

    /**
     * Transform a UPC-A code into the equivalent EAN-13 code, and add a check digit if it is not
     * already present.
     *
     * @param contents A 12-digit UPC-A code, with or without the final check digit.
     */
    private static String mediateContents(String contents) {
        // A null input becomes empty, so it fails the length check with a length of 0.
        if (contents == null) {
            contents = "";
        }
        int length = contents.length();
        if (length == 11) {
            // No check digit present. Calculate it and add it
            int sum = 0;
            for (int i = 0; i < 11; i++) {
                // Weights are 3 on even indices and 1 on odd ones; "03600029145" sums to 42 + 16 =
                // 58, and (1000 - 58) % 10 gives a check digit of 2.
                sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
            }
            contents += (1000 - sum) % 10;
        } else if (length != 12) {
            throw new IllegalArgumentException(
                    "Requested contents should be 11 or 12 digits long, but got "
                            + contents.length());
        }
        return contents;
    }

    @Override
    public final EncodeResult encodeToResult(String contents) {
        EncodeResult result = createResult(BarcodeFormat.UPC_A, contents, 12);
        contents = result.content;
        // Shorter input is left-padded with zeros to 11 digits, then completed with a computed
        // check digit.
        if (contents.length() < 11) {
            contents = StringUtils.repeat('0', 11 - contents.length()) + contents;
            try {
                contents += computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, true, false);
        } else if (contents.length() == 11) {
            try {
                contents += computeCheckDigit(contents);
            } catch (ChecksumException e) {
            }
            result = new EncodeResult(result, contents, false, false);
        } else if (contents.length() == 12) {
            try {
                // A 12-digit input keeps its first 11 digits, and its last digit is replaced only
                // when it differs from the computed one.
                char digit = computeCheckDigit(contents.substring(0, 11));
                if (digit != contents.charAt(11)) {
                    result = new EncodeResult(result, contents.substring(0, 11) + digit, true);
                }
            } catch (ChecksumException e) {
            }
        }
        return result;
    }

    public static char computeCheckDigit(String s) throws ChecksumException {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int digit = c - '0';
            // Any character outside '0'..'9' aborts the calculation with a ChecksumException.
            if (digit < 0 || digit > 9) {
                throw ChecksumException.create();
            }
            sum += ((i & 0x01) != 0) ? digit : digit * 3;
        }
        // A remainder of 0 would give 10, which is mapped to 0 so the result is always a single
        // digit.
        sum = 10 - (sum % 10);
        if (sum == 10) {
            sum = 0;
        }
        return (char) (sum + '0');
    }
}
