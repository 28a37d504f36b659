package com.syrovia.common;

import com.syrovia.barcode.BarcodeFormat;

/**
 * The text an encoder will draw, with flags telling how it differs from the input: corrected
 * (padded or given a check digit), invalid (a wrong check digit left as it is), truncated (cut to
 * the format's length) and replaced (characters swapped for allowed ones).
 */
public final class EncodeResult {
    public final BarcodeFormat format;
    public final String content;
    public final boolean corrected;
    public final boolean invalid;
    public final boolean truncated;
    public final boolean replaced;

    public EncodeResult(BarcodeFormat format, String content, boolean corrected, boolean invalid,
                        boolean truncated, boolean replaced) {
        this.format = format;
        this.content = content;
        this.corrected = corrected;
        this.invalid = invalid;
        this.truncated = truncated;
        this.replaced = replaced;
    }

    /**
     * A new text for the same format; the flags of source are kept and the given ones added.
     */
    public EncodeResult(EncodeResult source, String content, boolean corrected, boolean invalid) {
        // Flags only accumulate. A later step can add corrected or invalid but never clear one,
        // and truncated and replaced pass through unchanged.
        this(source.format, content, source.corrected || corrected, source.invalid || invalid,
                source.truncated, source.replaced);
    }

    public EncodeResult(EncodeResult source, String content, boolean corrected) {
        // invalid stays as source had it, because adding false changes nothing.
        this(source, content, corrected, false);
    }
}
