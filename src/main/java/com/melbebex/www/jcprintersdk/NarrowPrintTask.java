/*
 * Narrow variant of B16PrintTask with a 192-pixel bitmap, served as one lazily created shared
 * instance. Its page size command carries only height and width, with no copy count. Its trimming
 * bounds put the cut at indices 1 and 3 and keep index 2 at 0.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class NarrowPrintTask extends B16PrintTask {
    public static NarrowPrintTask instance;

    public static NarrowPrintTask getInstance() {
        if (instance == null) {
            synchronized (NarrowPrintTask.class) {
                if (instance == null) {
                    instance = new NarrowPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PrintPage owner) {
        // Any non-zero send result throws PrinterException 5642.
        int result2 = DataSend.sendPageSize(owner.pageHeight, owner.pageWidth, outputStream, inputStream, callback);
        if (result2 != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getTrimmingBounds(int row_num, int per_page_width, double left_shift_mm, double right_shift_mm) {
        int begin = BitmapFileUtils.getTrimming(per_page_width, (int) left_shift_mm, (int) right_shift_mm, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // A trim that is not positive gives all-zero bounds.
        if (begin > 0) {
            return new int[]{0, begin, 0, begin};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getBitmapWidth() {
        return 192;
    }
}
