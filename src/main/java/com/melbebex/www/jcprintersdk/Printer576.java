/*
 * Provides a lazily created single instance of a B21C2BZXPrintTask variant with a fixed 576-dot
 * bitmap width and density 8. Its trimming bounds trim the right edge from the bitmap width and,
 * for margin type 2, reserve a 6 mm top band after checking that the page is long enough in the
 * direction the rotation implies.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class Printer576 extends B21C2BZXPrintTask {

    public static Printer576 printerModelB;

    public static Printer576 getInstance8() {
        // The second null check inside the class lock stops two threads that both saw null from
        // each creating an instance.
        if (printerModelB == null) {
            synchronized (Printer576.class) {
                if (printerModelB == null) {
                    printerModelB = new Printer576();
                }
            }
        }
        return printerModelB;
    }

    @Override
    public int[] getTrimmingBounds(int marginType, int rotation, double width, double height) {
        int trimmingRight = BitmapFileUtils.getTrimming(rotation, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_RIGHT, getBitmapWidth());

        double margin = getPageScale(marginType);
        // At 0 or 180 degrees the height must cover the margin, or 6145 is thrown; at 90 or 270
        // the width must cover it, or 6148; for example, margin type 2 with a height of 4 throws.
        if (rotation != 90 && rotation != 270) {
            if (height < margin) {
                throw new JCPrinter.PrinterException(6145);
            }
        } else if (width < margin) {
            throw new JCPrinter.PrinterException(6148);
        }
        return new int[]{mm2Pix(margin), 0, 0, trimmingRight};
    }

    @Override
    public double getPageScale(int marginType) {
        if (marginType == 2) {
            return 6;
        }
        return 0;
    }

    @Override
    public int getBitmapWidth() {
        return 576;
    }

    @Override
    public float getDensity() {
        return 8;
    }
}
