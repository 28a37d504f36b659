/*
 * Lazily created singleton print task that computes trimming bounds for the page image and sends
 * the page size with the width capped at 384 pixels.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class SizedPrintTask extends AbstractNiimbotPrintTask {
    public static SizedPrintTask instance;

    public static AbstractNiimbotPrintTask getInstance() {
        if (instance == null) {
            synchronized (SizedPrintTask.class) {
                if (instance == null) {
                    instance = new SizedPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int[] getTrimmingBounds(int density, int imageWidth, double topMargin, double bottomMargin) {
        // A result of zero or less trims nothing from the sides, but the third bound always
        // carries the density's crop offset converted to pixels.
        int trimming = BitmapFileUtils.getTrimming(imageWidth, (int) topMargin, (int) bottomMargin,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        if (trimming > 0)
            return new int[]{0, trimming, mm2Pix(getCropOffset(density)), trimming};
        else
            return new int[]{0, 0, mm2Pix(getCropOffset(density)), 0};
    }

    @Override
    public void sendPageSize(PrintPage page) {
        int dstWidth = 384;
        // The width sent is capped. For example, 500 becomes 384 and 300 stays 300; the page
        // height is passed first, unchanged.
        int pageSize = Math.min(dstWidth, page.pageWidth);

        //发送页尺寸
        if (DataSend.sendPageSize(page.pageHeight, pageSize, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }
}
