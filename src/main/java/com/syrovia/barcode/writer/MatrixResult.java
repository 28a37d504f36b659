/*
 * Carries an encoding's BitMatrix, which is null when encoding failed.
 */
package com.syrovia.barcode.writer;

import com.google.zxing.common.BitMatrix;

/**
 * 条码编码结果
 *
 */
public final class MatrixResult {
    public final BitMatrix matrix;

    public MatrixResult(BitMatrix matrix) {
        this.matrix = matrix;
    }
}
