package com.syrovia.barcode.writer;

import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.syrovia.barcode.BarcodeFormat;
import com.syrovia.barcode.linear.CodaBarEncoder;
import com.syrovia.barcode.linear.Code128Encoder;
import com.syrovia.barcode.linear.Code39Encoder;
import com.syrovia.barcode.linear.Code93Encoder;
import com.syrovia.barcode.linear.Ean13Encoder;
import com.syrovia.barcode.linear.Ean8Encoder;
import com.syrovia.barcode.linear.EanUpcEncoder;
import com.syrovia.barcode.linear.ItfEncoder;
import com.syrovia.barcode.linear.LinearEncoder;
import com.syrovia.barcode.linear.UpcAEncoder;

import java.util.Map;

/**
 * 一维码编码辅助类
 *
 */
public final class LinearBarcodeWriter extends BarcodeWriter {
    public BarcodeFormat format;

    /**
     * Returns a new encoder on each call; any format not listed here, CODE_128 included, uses
     * Code128Encoder.
     */
    public final LinearEncoder getEncoder() {
        switch (this.format) {
            case EAN_8:
                return new Ean8Encoder();
            case EAN_13:
                return new Ean13Encoder();
            case UPC_A:
                return new UpcAEncoder();
            case UPC_E:
                return new EanUpcEncoder.UpcEEncoder();
            case CODE_39:
                return new Code39Encoder();
            case CODE_93:
                return new Code93Encoder();
            case ECODE_39:
                // zxing's Code 39 writer switches to full ASCII by itself.
                return new Code39Encoder();
            case CODABAR:
                return new CodaBarEncoder();
            case ITF:
                return new ItfEncoder();
            case ITF_14:
                return new ItfEncoder.Itf14Encoder();
            case CHINA_POST:
                return new ItfEncoder.ChinaPostEncoder();
            case MATRIX_25:
                return new ItfEncoder.Matrix25Encoder();
            case INDUSTRIAL_25:
                return new ItfEncoder.Industrial25Encoder();
            case ISBN:
                // An ISBN is drawn as its EAN-13 (Bookland) code.
                return new Ean13Encoder();
            default:
                return new Code128Encoder();
        }
    }

    /**
     * width and height are not used; the result is always one row with one module per pixel.
     */
    public final MatrixResult encode(String contents, int width, int height) {
        String contents2 = sanitize(contents);
        // encodeToResult() may change the contents, for example by adding check digits; the encode below
        // uses the prepared text.
        String contents3 = getEncoder().encodeToResult(contents2).content;
        boolean[] array = null;
        try {
            // getEncoder() builds a second instance here, separate from the one that ran
            // encodeToResult().
            array = getEncoder().encodeToModules(contents3);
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
