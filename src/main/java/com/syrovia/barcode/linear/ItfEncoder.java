/*
 * Encodes digit strings as 2-of-5 style barcodes. The base class interleaves digit pairs: the
 * first digit's five widths become bars and the second digit's become the spaces between them.
 * Each nested encoder except Itf14Encoder draws every digit separately with its own width table
 * and start and stop patterns. Itf14Encoder only changes how the input is prepared, padding to 13
 * digits and handling the check digit through UpcAEncoder, and keeps the interleaved drawing.
 * Every encodeToResult caps and digit-filters the input through createResult, and encodeToModules
 * expects that prepared string.
 */
package com.syrovia.barcode.linear;

import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.ChecksumException;
import com.syrovia.common.EncodeResult;
import com.syrovia.common.StringUtils;

public class ItfEncoder extends LinearEncoder {
    public static final int[] START_PATTERN = {1, 1, 1, 1};
    public static final int[] STOP_PATTERN = {2, 1, 1};

    /**
     * Each row is the matching DIGIT_PATTERNS_5 row with a trailing narrow space, so every digit
     * spans 8 modules.
     */
    public static final int[][] DIGIT_PATTERNS_6 = {
            {1, 1, 2, 2, 1, 1},
            {2, 1, 1, 1, 2, 1},
            {1, 2, 1, 1, 2, 1},
            {2, 2, 1, 1, 1, 1},
            {1, 1, 2, 1, 2, 1},
            {2, 1, 2, 1, 1, 1},
            {1, 2, 2, 1, 1, 1},
            {1, 1, 1, 2, 2, 1},
            {2, 1, 1, 2, 1, 1},
            {1, 2, 1, 2, 1, 1},
    };

    /**
     * Each DIGIT_PATTERNS_5 width is followed by a narrow 1, so every digit spans 12 modules.
     */
    public static final int[][] DIGIT_PATTERNS_10 = {
            {1, 1, 1, 1, 2, 1, 2, 1, 1, 1},
            {2, 1, 1, 1, 1, 1, 1, 1, 2, 1},
            {1, 1, 2, 1, 1, 1, 1, 1, 2, 1},
            {2, 1, 2, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 2, 1, 1, 1, 2, 1},
            {2, 1, 1, 1, 2, 1, 1, 1, 1, 1},
            {1, 1, 2, 1, 2, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 2, 1, 2, 1},
            {2, 1, 1, 1, 1, 1, 2, 1, 1, 1},
            {1, 1, 2, 1, 1, 1, 2, 1, 1, 1},
    };

    /**
     * Each row of five widths sums to 7 modules.
     */
    public static int[][] DIGIT_PATTERNS_5 = {
            {1,1,2,2,1},
            {2,1,1,1,2},
            {1,2,1,1,2},
            {2,2,1,1,1},
            {1,1,2,1,2},
            {2,1,2,1,1},
            {1,2,2,1,1},
            {1,1,1,2,2},
            {2,1,1,2,1},
            {1,2,1,2,1},
    };

    @Override
    public boolean[] encodeToModules(String contents) {
        int length = contents.length();
        // Digits are drawn in pairs, so an odd count cannot be encoded.
        if (length % 2 != 0) {
            throw new IllegalArgumentException("The lenght of the input should be even");
        }
        if (length > 80) {
            throw new IllegalArgumentException("Requested contents should be less than 80 digits long, but got " + length);
        }

        // The start and stop patterns take 4 modules each, and every digit takes 7; for "12", the
        // array holds 8 + 14 = 22 modules.
        boolean[] result = new boolean[8 + length * 7];
        int pos = appendPattern(result, 0, START_PATTERN, true);
        for (int i = 0; i < length; i += 2) {
            // Character.digit returns -1 for a non-digit, which would make the table lookup below
            // throw ArrayIndexOutOfBoundsException.
            int one = Character.digit(contents.charAt(i), 10);
            int two = Character.digit(contents.charAt(i + 1), 10);
            int[] encoding = new int[10];
            // Because appendPattern alternates colors starting with a bar, even slots (widths of
            // the first digit) become bars and odd slots (widths of the second digit) become
            // spaces.
            for (int j = 0; j < 5; j++) {
                encoding[2 * j] = DIGIT_PATTERNS_5[one][j];
                encoding[2 * j + 1] = DIGIT_PATTERNS_5[two][j];
            }
            pos += appendPattern(result, pos, encoding, true);
        }
        appendPattern(result, pos, STOP_PATTERN, true);
        return result;
    }

    @Override
    public EncodeResult encodeToResult(String contents) {
        // The 80-digit cap matches the limit in encodeToModules, and the padding below keeps the
        // even length that method requires; for example, "123" becomes "0123".
        EncodeResult result = createResult(BarcodeFormat.ITF, contents, 80);
        // Digits are interleaved in pairs, so an odd count gets a leading zero.
        return result.content.length() % 2 != 0 ? new EncodeResult(result, "0" + result.content, true, false) : result;
    }

    public static final class ChinaPostEncoder extends ItfEncoder {
        @Override
        public final boolean[] encodeToModules(String contents) {
            int length = contents.length();

            // Start (4) plus stop (4) modules give 8, and each digit adds 8; no parity or length
            // check is needed since digits are not paired.
            boolean[] result = new boolean[8 + length * 8];
            int pos = appendPattern(result, 0, START_PATTERN, true);
            for (int i = 0; i < length; i++) {
                int one = contents.charAt(i) - '0';
                pos += appendPattern(result, pos, DIGIT_PATTERNS_6[one], true);
            }
            appendPattern(result, pos, STOP_PATTERN, true);
            return result;
        }

        @Override
        public final EncodeResult encodeToResult(String contents) {
            return createResult(BarcodeFormat.CHINA_POST, contents, 80);
        }
    }

    public static final class Industrial25Encoder extends ItfEncoder {
        public static final int[] START_PATTERN2 = {2, 1, 2, 1, 1, 1};
        public static final int[] STOP_PATTERN2 = {2, 1, 1, 1, 2};

        @Override
        public final boolean[] encodeToModules(String contents) {
            int length = contents.length();

            // The 15 fixed modules are 8 from START_PATTERN2 and 7 from STOP_PATTERN2; each digit
            // adds 12.
            boolean[] result = new boolean[15 + length * 12];
            int pos = appendPattern(result, 0, START_PATTERN2, true);
            for (int i = 0; i < length; i++) {
                int one = contents.charAt(i) - '0';
                pos += appendPattern(result, pos, DIGIT_PATTERNS_10[one], true);
            }
            appendPattern(result, pos, STOP_PATTERN2, true);
            return result;
        }

        @Override
        public final EncodeResult encodeToResult(String contents) {
            return createResult(BarcodeFormat.INDUSTRIAL_25, contents, 45);
        }
    }

    public static final class Matrix25Encoder extends ItfEncoder {
        public static final int[] START_PATTERN3 = {4, 1, 1, 1, 1, 1};
        public static final int[] STOP_PATTERN3 = {4, 1, 1, 1, 1};

        @Override
        public final boolean[] encodeToModules(String contents) {
            int length = contents.length();

            // The 17 fixed modules are 9 from START_PATTERN3 and 8 from STOP_PATTERN3; each digit
            // adds 8.
            boolean[] result = new boolean[17 + length * 8];
            int pos = appendPattern(result, 0, START_PATTERN3, true);
            for (int i = 0; i < length; i++) {
                int one = contents.charAt(i) - '0';
                pos += appendPattern(result, pos, DIGIT_PATTERNS_6[one], true);
            }
            appendPattern(result, pos, STOP_PATTERN3, true);
            return result;
        }

        @Override
        public final EncodeResult encodeToResult(String contents) {
            return createResult(BarcodeFormat.MATRIX_25, contents, 80);
        }
    }

    /**
     * Only encodeToResult is overridden, so the 14 prepared digits are drawn with the interleaved
     * pair encoding of ItfEncoder.
     */
    public static final class Itf14Encoder extends ItfEncoder {
        @Override
        public final EncodeResult encodeToResult(String contents) {
            EncodeResult result = createResult(BarcodeFormat.ITF_14, contents, 14);
            contents = result.content;
            // Input shorter than 13 digits is left-padded with zeros before a check digit is
            // appended, giving 14 digits.
            if (contents.length() < 13) {
                contents = StringUtils.repeat('0', 13 - contents.length()) + contents;
                try {
                    contents += UpcAEncoder.computeCheckDigit(contents);
                } catch (ChecksumException e) {
                }
                result = new EncodeResult(result, contents, true, false);
            } else if (contents.length() == 13) {
                try {
                    contents += UpcAEncoder.computeCheckDigit(contents);
                } catch (ChecksumException e) {
                }
                result = new EncodeResult(result, contents, false, false);
            } else if (contents.length() == 14) {
                try {
                    if (UpcAEncoder.computeCheckDigit(contents.substring(0, 13)) != contents.charAt(13)) {
                        result = new EncodeResult(result.format, result.content, result.corrected, true, result.truncated, result.replaced);
                    }
                } catch (ChecksumException e) {
                }
            }
            return result;
        }
    }
}
