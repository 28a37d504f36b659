/*
 * Encodes with the app's EAN-13 and QR writers and decodes the resulting matrices with zxing's
 * readers.
 */
package com.syrovia.barcode.writer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.qrcode.decoder.Decoder;
import com.syrovia.barcode.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The writers' matrices are read back with zxing's decoders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeWriterTest {

    @Test
    public void ean13IsEncodedWithItsCheckDigit() throws Exception {
        // Only 12 digits are given; the check digit is 7, since 5+27+0+3+2+9+4+3+2+9+4+15 = 83 and
        // 90 − 83 = 7, so the reader returns 13 digits.
        BitMatrix matrix = new LinearBarcodeWriter(BarcodeFormat.EAN_13, null)
                .encode("590123412345", 0, 0).matrix;

        // One row of modules, put between quiet zones for the reader.
        BitArray row = new BitArray(matrix.getWidth() + 20);
        // Copies the matrix's first row, shifted 10 places, so the 20 extra bits give 10 blank
        // modules on each side.
        for (int x = 0; x < matrix.getWidth(); x++) {
            if (matrix.get(x, 0)) {
                row.set(x + 10);
            }
        }
        // 95 modules is exactly an EAN-13 symbol (3+42+5+42+3), so the writer adds no margin of
        // its own.
        assertEquals(95, matrix.getWidth());
        assertEquals("5901234123457", new EAN13Reader().decodeRow(0, row, null).getText());
    }

    @Test
    public void qrCodeHoldsTheText() throws Exception {
        BitMatrix matrix = new QrCodeWriter().encode("SchooLink label 42", 0, 0).matrix;

        // zxing's Decoder expects one bit per module and no border, so this passes only if the
        // writer's matrix is in that form.
        assertEquals("SchooLink label 42", new Decoder().decode(matrix).getText());
    }
}
