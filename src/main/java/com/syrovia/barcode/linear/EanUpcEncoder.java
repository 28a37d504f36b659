/*
 * Holds the digit width tables shared by EAN/UPC-style symbols, plus a UPC-E encoder that uses
 * them. encodeToResult normalizes raw input to eight digits: it truncates and filters through
 * createResult, pads, forces the leading digit to 0 or 1, and appends or corrects the check digit.
 * It gets the check digit by expanding the code to an 11-digit UPC-A body and calling
 * UpcAEncoder.computeCheckDigit. encodeToModules then turns the eight digits into bars: a start
 * guard, six digits each drawn in A or B widths, and an end guard.
 */
package com.syrovia.barcode.linear;

import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.ChecksumException;
import com.syrovia.common.EncodeResult;
import com.syrovia.common.StringUtils;

public abstract class EanUpcEncoder extends LinearEncoder {
    public static final int[] START_GUARD = {1, 1, 1};
    public static final int[] MIDDLE_GUARD = {1, 1, 1, 1, 1};
    /**
     * Each string gives, for the six data digits in order, whether that digit uses A_CODES or
     * B_CODES; the row is indexed by the last digit, and this table is used when the leading
     * character is not '1'.
     */
    public static final String[] PARITY_PATTERNS_ZERO = {
        "BBBAAA", "BBABAA", "BBAABA", "BBAAAB", "BABBAA", "BAABBA", "BAAABB", "BABABA", "BABAAB", "BAABAB",
    };
    public static final String[] PARITY_PATTERNS_ONE = {
        "AAABBB", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA",
    };

    public static final int[][] A_CODES = {
        { 3, 2, 1, 1 }, // 0
        { 2, 2, 2, 1 }, // 1
        { 2, 1, 2, 2 }, // 2
        { 1, 4, 1, 1 }, // 3
        { 1, 1, 3, 2 }, // 4
        { 1, 2, 3, 1 }, // 5
        { 1, 1, 1, 4 }, // 6
        { 1, 3, 1, 2 }, // 7
        { 1, 2, 1, 3 }, // 8
        { 3, 1, 1, 2 }, // 9
    };

    public static final int[][] B_CODES = {
        { 1, 1, 2, 3 }, // 0
        { 1, 2, 2, 2 }, // 1
        { 2, 2, 1, 2 }, // 2
        { 1, 1, 4, 1 }, // 3
        { 2, 3, 1, 1 }, // 4
        { 1, 3, 2, 1 }, // 5
        { 4, 1, 1, 1 }, // 6
        { 2, 1, 3, 1 }, // 7
        { 3, 1, 2, 1 }, // 8
        { 2, 1, 1, 3 }, // 9
    };

    /**
     * Indices 0-9 hold A_CODES and 10-19 hold B_CODES, so adding 10 to a digit switches it to its
     * B pattern.
     */
    public static final int[][] ALL_CODES = new int[20][];

    public static final class UpcEEncoder extends EanUpcEncoder {
        public static int[] START_GUARD2 = { 1, 1, 1 };
        public static int[] END_GUARD    = { 1, 1, 1, 1, 1, 1 };

        /**
         * @return the modules of the UPC-E barcode
         */
        @Override
        public final boolean[] encodeToModules(String contents) {
            // Only the length is checked; the eight characters are taken to be a leading 0 or 1,
            // six data digits and the check digit, as produced by encodeToResult.
            if (contents.length() != 8) {
                throw new IllegalArgumentException(
                    "Requested contents should be 8 digits long, but got " + contents.length());
            }

            // For "01234560", charAt(7) is 0 and charAt(0) is '0', so parities is "BBBAAA": digits
            // 1, 2, 3 use B widths and 4, 5, 6 use A widths.
            int firstDigit = contents.charAt(7) - '0';
            String parities =
                contents.charAt(0) == '1' ? PARITY_PATTERNS_ONE[firstDigit] : PARITY_PATTERNS_ZERO[firstDigit];

            // Encode the contents to boolean array to only contain 0's and 1's
            boolean[] result = new boolean[51];
            // The 51 modules are 3 for the guard, 6 digits of 7 modules each (every width row sums
            // to 7), and 6 for the end guard; the guard starts with a bar.
            int pos = appendPattern(result, 0, START_GUARD2, true);

            for (int i = 1; i <= 6; i++) {
                int digit = contents.charAt(i) - '0';
                // Data digits sit at indices 1-6 while the parity string is indexed from 0, hence
                // i - 1.
                if (parities.charAt(i - 1) == 'B') {
                    digit += 10;
                }
                // Digit patterns start with a space (false) because the preceding guard ends on a
                // bar.
                pos += appendPattern(result, pos, ALL_CODES[digit], false);
            }

            pos += appendPattern(result, pos, END_GUARD, false);

            return result;
        }

        /**
         * Expects seven characters: the leading digit followed by six data digits. For "0123456"
         * the last data digit 6 gives the body "01234000006"; the UPC-A weighting then sums to 40,
         * so the check digit is '0'.
         */
        public static char computeCheckDigit(String s) throws ChecksumException {
            StringBuilder resultString = new StringBuilder("00000000000");
            // Only a leading '1' is carried over; any other leading character leaves the first
            // body digit as '0'.
            if (s.charAt(0) == '1') {
                resultString.setCharAt(0, '1');
            }
            s = s.substring(1);

            char lastChar = s.charAt(5);
            resultString.setCharAt(1, s.charAt(0));
            resultString.setCharAt(2, s.charAt(1));

            // The last data digit decides where the middle three data digits land in the 11-digit
            // body; every position not set stays '0'.
            switch(lastChar) {
                case '0':
                case '1':
                case '2':
                    resultString.setCharAt(3, lastChar);
                    resultString.setCharAt(8, s.charAt(2));
                    resultString.setCharAt(9, s.charAt(3));
                    resultString.setCharAt(10, s.charAt(4));
                    break;
                case '3':
                    resultString.setCharAt(3, s.charAt(2));
                    resultString.setCharAt(9, s.charAt(3));
                    resultString.setCharAt(10, s.charAt(4));
                    break;
                case '4':
                    resultString.setCharAt(3, s.charAt(2));
                    resultString.setCharAt(4, s.charAt(3));
                    resultString.setCharAt(10, s.charAt(4));
                    break;
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    resultString.setCharAt(3, s.charAt(2));
                    resultString.setCharAt(4, s.charAt(3));
                    resultString.setCharAt(5, s.charAt(4));
                    resultString.setCharAt(10, lastChar);
                    break;
                default:
                    break;
            }

            // The expanded body has 11 digits, the same input length UpcAEncoder uses for its own
            // check digit.
            return UpcAEncoder.computeCheckDigit(resultString.toString());
        }

        @Override
        public final EncodeResult encodeToResult(String contents) {
            BarcodeFormat format = BarcodeFormat.UPC_E;
            // createResult caps the content at 8 characters and turns characters the digit filter
            // rejects into '0'.
            EncodeResult result = createResult(format, contents, 8);
            contents = result.content;
            // Short input is left-padded with zeros to seven digits, and a check digit is then
            // appended.
            if (contents.length() < 7) {
                contents = StringUtils.repeat('0', 7 - contents.length()) + contents;
                try {
                    contents += computeCheckDigit(contents);
                } catch (ChecksumException e) {
                }
                result = new EncodeResult(result, contents, true, false);
            } else {
                // A leading digit other than 0 or 1 is overwritten with '0', and the six-argument
                // result keeps the truncated flag while setting the replaced flag.
                if (contents.charAt(0) != '0' && contents.charAt(0) != '1') {
                    contents = '0' + contents.substring(1);
                    result = new EncodeResult(format, contents, false, false, result.truncated, true);
                }
                if (contents.length() == 7) {
                    try {
                        contents += computeCheckDigit(contents);
                    } catch (ChecksumException e) {
                    }
                    result = new EncodeResult(result, contents, false, false);
                } else if (contents.length() == 8) {
                    try {
                        // An eight-digit input keeps its first seven digits; its final digit is
                        // replaced only when it differs from the computed one.
                        char digit = computeCheckDigit(contents.substring(0, 7));
                        if (digit != contents.charAt(7)) {
                            result = new EncodeResult(result, contents.substring(0, 7) + digit, true);
                        }
                    } catch (ChecksumException e) {
                    }
                }
            }
            return result;
        }
    }

    static {
        // Runs during class initialization, which completes before any UpcEEncoder method runs
        // because EanUpcEncoder is its superclass.
        System.arraycopy(A_CODES, 0, ALL_CODES, 0, A_CODES.length);
        System.arraycopy(B_CODES, 0, ALL_CODES, A_CODES.length, B_CODES.length);
    }
}
