package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.codec.common.BitMatrix;
import com.syrovia.codec.oned.CodaBarWriter;
import com.syrovia.codec.oned.Code128Writer;
import com.syrovia.codec.oned.Code39Writer;
import com.syrovia.codec.oned.EAN13Writer;
import com.syrovia.codec.oned.EAN8Writer;
import com.syrovia.codec.oned.ITFWriter;
import com.syrovia.codec.oned.OneDimensionalWriter;
import com.syrovia.codec.oned.UPCAWriter;
import com.syrovia.codec.oned.UPCE;

import java.util.Map;

/**
 * 一维码编码辅助类
 *
 */
public final class LinearBarcodeWriter extends BarcodeWriter {
    public BarcodeFormat format;

    /**
     * Returns a new encoder on each call; any format not listed here, CODE_128 included, uses
     * Code128Writer.
     */
    public final OneDimensionalWriter getEncoder() {
        switch (this.format) {
            case EAN_8:
                return new EAN8Writer();
            case EAN_13:
                return new EAN13Writer();
            case UPC_A:
                return new UPCAWriter();
            case UPC_E:
                return new UPCE.Writer();
            case CODE_39:
                return new Code39Writer();
            case CODE_93:
                return new Code39Writer.Code93Writer();
            case ECODE_39:
                return new Code39Writer.ExtendedCode39Writer();
            case CODABAR:
                return new CodaBarWriter();
            case ITF:
                return new ITFWriter();
            case ITF_14:
                return new ITFWriter.ITF14Writer();
            case CHINA_POST:
                return new ITFWriter.ChinaPostWriter();
            case MATRIX_25:
                return new ITFWriter.Matrix25Writer();
            case INDUSTRIAL_25:
                return new ITFWriter.Industrial25Writer();
            case ISBN:
                return new EAN13Writer.ISBNWriter();
            default:
                return new Code128Writer();
        }
    }

    /**
     * width and height are not used; the result is always one row with one module per pixel.
     */
    public final MatrixResult encode(String contents, int width, int height) {
        String contents2 = sanitize(contents);
        // prepare() may change the contents, for example by adding check digits; the encode below
        // uses the prepared text.
        String contents3 = getEncoder().prepare(contents2).contents;
        boolean[] array = null;
        try {
            // getEncoder() builds a second instance here, separate from the one that ran
            // prepare().
            array = getEncoder().encode(contents3);
        } catch (Throwable e) {
            // Fall back to Code 128 when the selected format cannot encode the contents
            try {
                // The fallback encodes the text as prepared for the original format, not the raw
                // input.
                array = new Code128Writer().encode(contents3);
            } catch (Throwable e_2) {
                e_2.printStackTrace();
            }
        }
        if (array == null) {
            // A MatrixResult holding null means both encoders failed.
            return new MatrixResult(null);
        }
        try {
            int outputWidth = array.length;
            BitMatrix output = new BitMatrix(outputWidth, 1);
            int x = 0;
            for (int i = 0; i < outputWidth; i++) {
                if (array[i]) {
                    output.setRegion(x, 0, 1, 1);
                }
                x++;
            }
            return new MatrixResult(output);
        } catch (Exception e_3) {
            e_3.printStackTrace();
            return new MatrixResult(null);
        }
    }

    @Override // com.syrovia.barcode.writer.BarcodeWriter
    public final String sanitize(String contents) {
        // Null becomes "", so encoders never get null.
        return TextUtils.isEmpty(contents) ? "" : contents;
    }

    public LinearBarcodeWriter() {
        this(null, null);
    }

    /**
     * An explicit format wins over hints["FORMAT"]; CODE_128 is the default when neither is given.
     */
    public LinearBarcodeWriter(BarcodeFormat format, Map<String, Object> hints) {
        super(hints);
        BarcodeFormat f = format;
        if (f == null && hints != null) {
            f = (BarcodeFormat) hints.get("FORMAT");
        }
        if (f == null) {
            f = BarcodeFormat.CODE_128;
        }
        this.format = f;
    }
}
