/*
 * A singleton task for a 576-dot-wide head at density 8. getTrimmingBounds trims on the right and
 * rejects a label that is shorter than the minimum along its feed direction, where the minimum is
 * 6 with units 2 and 0 otherwise.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Width72mmModel extends AbstractNiimbotPrintTask {
    public static Width72mmModel instance;

    public static Width72mmModel getInstance() {
        if (instance == null) {
            synchronized (Width72mmModel.class) {
                if (instance == null) {
                    instance = new Width72mmModel();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingBounds(int units, int orientation, double jobWidth, double jobHeight) {
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) jobWidth, (int) jobHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getBitmapWidth());
        double minHeightOrWidth = getMinLength(units);
        // At 90 or 270 degrees the width is the feed length, so it is the width that must meet the
        // minimum.
        if (orientation == 90 || orientation == 270) {
            if (jobWidth < minHeightOrWidth) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (jobHeight < minHeightOrWidth) {
                throw new JCPrinter.PrinterException(6145);//标签高度小于最小限制
            }
        }
        // Returns {minimum length in pixels, 0, 0, right trimming}, with mm2Pix converting the
        // minimum from millimetres to dots.
        return new int[]{mm2Pix(minHeightOrWidth), 0, 0, trimming};
    }

    /**
     * Only units 2 sets a floor of 6; every other unit returns 0, which any non-negative size
     * satisfies.
     */
    public double getMinLength(int units) {
        if (units == 2) {
            return 6;
        } else {
            return 0;
        }
    }

    @Override
    public int getBitmapWidth() {
        return 576;
    }

    @Override
    public float getDensity() {
        return 8f;
    }
}
