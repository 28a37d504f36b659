/*
 * Encodes text as a QR code with zxing and copies the module grid, surrounded by a margin, into a
 * BitMatrix wrapped in a MatrixResult. The constructor reads the error correction level and the
 * segment-encoding flag from string-keyed hints, defaulting to level L and false. buildHints
 * translates those hints into zxing's EncodeHintType map and picks a character set when none is
 * given. encode returns a MatrixResult with a null matrix on any exception instead of throwing.
 */
package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.common.BooleanHolder;
import com.syrovia.common.IntegerHolder;
import com.syrovia.common.StringHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 二维码编码辅助类
 *
 */
public final class QrCodeWriter extends BarcodeWriter {
    public ErrorCorrectionLevel errorCorrection;
    public boolean segmentEncoding;

    public final MatrixResult encode(String contents, int width, int height) {
        try {
            // Empty or null contents reach the encoder as a single space; buildHints gets the raw
            // contents but sanitizes them itself before choosing a charset.
            QRCode content = Encoder.encode(sanitize(contents), this.errorCorrection, buildHints(contents));
            // A MARGIN hint that is not an Integer throws ClassCastException here, which the catch
            // turns into a null matrix.
            Integer marginValue = (Integer) this.hints.get("MARGIN");
            int margin = marginValue == null ? 0 : marginValue;
            ByteMatrix input = content.getMatrix();
            int inputWidth = input.getWidth();
            int inputHeight = input.getHeight();
            // Example: a version 1 symbol is 21 modules across, so margin 4 gives a 29 × 29 output
            // with the first module drawn at (4, 4).
            int qrWidth = inputWidth + (margin << 1);
            int qrHeight = inputHeight + (margin << 1);
            // 0 / qrHeight is 0 for any positive height, so multiple is 1 and each module maps to
            // one pixel.
            int multiple = Math.max(1, 0 / qrHeight);
            int left = margin * multiple;
            int top = margin * multiple;
            BitMatrix output = new BitMatrix(qrWidth * multiple, qrHeight * multiple);
            int inputY = 0;
            int outputY = top;
            while (inputY < inputHeight) {
                int inputX = 0;
                int outputX = left;
                while (inputX < inputWidth) {
                    // Only modules equal to 1 are drawn; every other cell stays clear in the new
                    // BitMatrix.
                    if (input.get(inputX, inputY) == 1) {
                        output.setRegion(outputX, outputY, multiple, multiple);
                    }
                    inputX++;
                    outputX += multiple;
                }
                inputY++;
                outputY += multiple;
            }
            return new MatrixResult(output);
        } catch (Exception e) {
            e.printStackTrace();
            return new MatrixResult(null);
        }
    }

    public final Map<EncodeHintType, Object> buildHints(String contents) {
        Map<EncodeHintType, Object> results = new HashMap<>();
        Object margin = this.hints.get("MARGIN");
        if (margin != null) {
            results.put(EncodeHintType.MARGIN, margin);
        } else {
            // Without a MARGIN hint the map carries 0, the same default encode uses when drawing
            // its border.
            results.put(EncodeHintType.MARGIN, 0);
        }
        Object charset = this.hints.get("CHARACTER_SET");
        if (charset != null) {
            results.put(EncodeHintType.CHARACTER_SET, charset);
        } else {
            String text = sanitize(contents);
            // Latin-1 is enough unless the text has characters above U+00FF
            boolean latin1 = TextUtils.isEmpty(text) || !Pattern.compile("[\u0100-\uffff]").matcher(text).find();
            if (latin1) {
                results.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            } else {
                results.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            }
        }
        results.remove("MARGIN");
        Object version = this.hints.get("QRCODE_VERSION");
        if (version != null) {
            results.put(EncodeHintType.QR_VERSION, version);
        }
        // Taken from the field, which the constructor never leaves null.
        results.put(EncodeHintType.ERROR_CORRECTION, this.errorCorrection);
        // zxing's compact mode is the segment encoding: the text is split into the shortest mix
        // of modes.
        results.put(EncodeHintType.QR_COMPACT, Boolean.valueOf(this.segmentEncoding));
        return results;
    }

    @Override // com.syrovia.barcode.writer.BarcodeWriter
    public final String sanitize(String contents) {
        // A single space rather than an empty string, so the encoder always has at least one
        // character to encode.
        return TextUtils.isEmpty(contents) ? " " : contents;
    }

    public QrCodeWriter() {
        this(null, null);
    }

    public QrCodeWriter(ErrorCorrectionLevel level, Map<String, Object> hints) {
        super(hints);
        ErrorCorrectionLevel default_error_correction_level = null;
        if (hints != null) {
            Object errLevel = hints.get("ERROR_CORRECTION");
            if (errLevel instanceof ErrorCorrectionLevel) {
                default_error_correction_level = (ErrorCorrectionLevel) errLevel;
            } else if (errLevel instanceof Integer) {
                // An Integer indexes ErrorCorrectionLevel.values(), so it follows the enum's
                // declaration order and throws here when out of range.
                default_error_correction_level = ErrorCorrectionLevel.values()[((Integer) errLevel).intValue()];
            }
        }
        if (default_error_correction_level == null) {
            default_error_correction_level = ErrorCorrectionLevel.L;
        }
        this.errorCorrection = default_error_correction_level;
        BooleanHolder default_segment_encode = null;
        if (hints != null) {
            Object enc = hints.get("ENCODING_SEGMENT");
            if (enc != null) {
                // Boolean wrappers are taken as is, integers count as true when nonzero, and
                // strings go through BooleanHolder.parse with false as default; blank strings and
                // any other type leave the flag unset.
                if (enc instanceof BooleanHolder) {
                    default_segment_encode = new BooleanHolder(((BooleanHolder) enc).value);
                } else if (enc instanceof Boolean) {
                    default_segment_encode = new BooleanHolder(((Boolean) enc).booleanValue());
                } else if (enc instanceof IntegerHolder) {
                    default_segment_encode = new BooleanHolder(((IntegerHolder) enc).value != 0);
                } else if (enc instanceof Integer) {
                    default_segment_encode = new BooleanHolder(((Integer) enc).intValue() != 0);
                } else if (enc instanceof StringHolder) {
                    StringHolder qrCodeSegment = (StringHolder) enc;
                    if (!TextUtils.isEmpty(qrCodeSegment.value)) {
                        default_segment_encode = new BooleanHolder(BooleanHolder.parse(qrCodeSegment.value, false));
                    }
                } else if (enc instanceof String) {
                    // Only a plain String is trimmed, so "  " counts as blank here while a
                    // StringHolder's value is checked untrimmed.
                    String state = ((String) enc).trim();
                    if (!TextUtils.isEmpty(state)) {
                        default_segment_encode = new BooleanHolder(BooleanHolder.parse(state, false));
                    }
                }
            }
        }
        // E.g. an ENCODING_SEGMENT of Integer 2 gives true, while no hint or an unrecognized type
        // gives false.
        this.segmentEncoding = default_segment_encode == null ? false : default_segment_encode.value;
    }
}
