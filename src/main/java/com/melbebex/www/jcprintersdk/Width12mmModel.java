/*
 * A singleton ProtocolV3PrinterTask for a 96-dot-wide head at density 8, which trims oversized
 * labels equally on both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Width12mmModel extends ProtocolV3PrinterTask {
    public static Width12mmModel instance;

    public static Width12mmModel getInstance() {
        if (instance == null) {
            synchronized (Width12mmModel.class) {
                if (instance == null) {
                    instance = new Width12mmModel();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingBounds(int units, int orientation, double jobWidth, double jobHeight) {
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) jobWidth, (int) jobHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // Positive trimming goes to indices 1 and 3; for example, 10 gives {0, 10, 0, 10}. Zero or
        // a negative value yields all zeros.
        return trimming > 0 ? new int[]{0, trimming, 0, trimming} : new int[]{0, 0, 0, 0};
    }

    @Override
    public int getBitmapWidth() {
        return 96;
    }

    @Override
    public float getDensity() {
        return 8f;
    }
}
