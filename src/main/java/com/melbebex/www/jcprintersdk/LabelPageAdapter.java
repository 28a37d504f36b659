/*
 * A label print task that keeps PrintTask2's flow and adds three things: the page size command, a
 * trimming rule and a fixed bitmap width of 192. getInstance hands out one shared object.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class LabelPageAdapter extends PrintTask2 {

    /**
     * 工厂实例化
     * <p>
     * 作用 提供标签打印任务
     *
     * @return 标签打印任务
     */
    public static PrintTask2 getInstance() {
        // Double-checked creation of the inherited instance field under the class lock, so
        // concurrent first calls build only one object.
        if (instance == null) {
            synchronized (LabelPageAdapter.class) {
                if (instance == null) {
                    instance = new LabelPageAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageHeight(PrintPage printPage) {
        // Height is passed before width; any non-zero result aborts by throwing PrinterException
        // with code 5642.
        if (DataSend.sendPageSize(printPage.pageHeight, printPage.pageWidth, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getTrimmingBounds(int deviceType, int paperType, double sertBitMapWidth, double PageWidthPix) {
        int leftHeight = BitmapFileUtils.getTrimming(paperType, (int) sertBitMapWidth, (int) PageWidthPix,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // The same trim value fills the second and fourth entries; a trim of zero or less gives
        // all zeros. deviceType has no effect on the result.
        if (leftHeight > 0) {
            return new int[]{0, leftHeight, 0, leftHeight};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }
    @Override
    public int getBitmapWidth() {
        return 192;
    }
}
