/*
 * Configures the protocol V3 print task with a 192-wide bitmap and a density of 8, trimming labels
 * on both sides.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class SmallLabelPrinter extends ProtocolV3PrinterTask {
    public static SmallLabelPrinter instance;

    /**
     * Creates the shared instance on first use, with a second check under the class lock, and
     * returns the same object afterwards.
     */
    public static SmallLabelPrinter getInstance2() {
        if (instance == null) {
            synchronized (SmallLabelPrinter.class) {
                if (instance == null) {
                    instance = new SmallLabelPrinter();
                }
            }
        }
        return instance;
    }

    @Override
    public float getDensity() {
        return 8;
    }

    @Override
    public int getBitmapWidth() {
        return 192;
    }

    @Override
    public int[] getTrimmingBounds(int feedRollLabelType, int labelRotation, double rotateBitmapWidth, double rotateBitmapHeight) {
        int trimming = BitmapFileUtils.getTrimming(labelRotation, (int) rotateBitmapWidth, (int) rotateBitmapHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // Only a positive trimming is applied, to entries 1 and 3. The label sizes are truncated
        // to whole numbers first, so 40.9 is passed as 40.
        if (trimming > 0) {
            return new int[]{0, trimming, 0, trimming};
        }
        return new int[]{0, 0, 0, 0};
    }
}
