package com.syrovia.barcode.linear;

import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.common.EncodeResult;

@SuppressWarnings("UnusedDeclaration")
public abstract class LinearEncoder {
    /**
     * @param result Modules to be encoded.
     * @param start Position to start encoding at in {@code result}
     * @param pattern Lengths of alternating bars/spaces to add, starting with {@code startColor}.
     * @return The number of modules added
     */
    public static int appendPattern(boolean[] result, int start, int[] pattern, boolean startColor) {
        // Writes each width as a run of one colour, flipping colour after each entry; result needs
        // room for the sum of pattern from start. Example: {2, 1} with startColor true writes
        // true, true, false and returns 3.
        int numAdded = 0;
        boolean color = startColor;
        for (int i = 0; i < pattern.length; i++) {
            for (int j = 0; j < pattern[i]; j++) {
                result[start] = color;
                start += 1;
            }
            numAdded += pattern[i];
            color = !color;
        }
        return numAdded;
    }

    public static EncodeResult createResult(BarcodeFormat format, String contents, int length) {
        // Characters rejected by ContentFilter.DigitFilter become '0'.
        return createFilteredResult(format, contents, length, new ContentFilter.DigitFilter(), '0');
    }

    public static EncodeResult createFilteredResult(BarcodeFormat format, String contents, int length,
                                                    ContentFilter filter, char filtered) {
        boolean truncated = false;
        // A length of zero or less means no truncation.
        if (length > 0 && contents.length() > length) {
            contents = contents.substring(0, length);
            truncated = true;
        }
        boolean replaced = false;
        StringBuffer sb = new StringBuffer(contents.length());
        for (int i = 0, N = contents.length(); i < N; ++i) {
            if (filter.accept(contents.charAt(i))) {
                sb.append(contents.charAt(i));
            } else {
                sb.append(filtered);
                replaced = true;
            }
        }
        contents = sb.toString();

        // Only the truncated and replaced flags are reported from here.
        return new EncodeResult(format, contents, false, false, truncated, replaced);
    }

    /**
     * Encode "contents" into a boolean array with block patterns.
     */
    public abstract boolean[] encodeToModules(String contents);

    public abstract EncodeResult encodeToResult(String contents);
}
