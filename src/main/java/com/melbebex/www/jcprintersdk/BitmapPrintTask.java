/*
 * Renders each page into one 576-dot-wide bitmap at density 8 instead of streaming it. startPage
 * draws through CommonDraw onto the given canvas, and endPage collects the result into the bitmaps
 * list. The size check in getTrimmingBounds throws before any drawing when the label is too short.
 * setTotalQuantityOfPrints and commitJob are empty, so nothing here sends a finished job.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import outline.code.common.helper.Outline;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapPrintTask extends AbstractNiimbotPrintTask {

    public int pageWidth = 0;
    public int pageHeight = 0;
    public Bitmap bitmap;
    public List<Bitmap> bitmaps = new ArrayList<>();
    public static BitmapPrintTask instance;

    /**
     * Lazily creates one shared instance, and the second null check inside the class lock stops
     * two racing threads from each building one.
     */
    public static BitmapPrintTask getInstance() {
        if (instance == null) {
            synchronized (BitmapPrintTask.class) {
                if (instance == null) {
                    instance = new BitmapPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {

    }

    @Override
    public void commitJob(boolean label, int copies, int quantity, String jobName, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

    }

    @Override
    public void endPage(int lineCount) {
        //页结束
        bitmap = CommonDraw.endPage(pageWidth, pageHeight, lineCount);
        //把加载好的bitmap添加到集合里面
        bitmaps.clear();
        bitmaps.add(bitmap);
    }

    @Override
    public int[] getTrimmingBounds(int units, int orientation, double jobWidth, double jobHeight) {
        // Right-side trimming is computed against the 576-dot width before the minimum-length
        // check runs.
        int trimming = BitmapFileUtils.getTrimming(orientation, (int) jobWidth, (int) jobHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getBitmapWidth());
        double minHeightOrWidth = getMinLength(units);
        // At 90 or 270 degrees the label's feed length is its width, so the width is checked
        // (error 6148) instead of the height (error 6145).
        if (orientation == 90 || orientation == 270) {
            if (jobWidth < minHeightOrWidth) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (jobHeight < minHeightOrWidth) {
                throw new JCPrinter.PrinterException(6145);//标签高度小于最小限制
            }
        }
        // The result is {minimum length in pixels, 0, 0, right trimming}; with units 2 the first
        // element is mm2Pix(6), and with any other unit it is mm2Pix(0).
        return new int[]{mm2Pix(minHeightOrWidth), 0, 0, trimming};
    }

    @Override
    public float getDensity() {
        return 8f;
    }

    @Override
    public int getBitmapWidth() {
        return 576;
    }

    @Override
    public void sendPageStart() {
        // Any non-zero result from the page-start instruction counts as failure and becomes a
        // state error built from the current jobState.
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback) != 0) {
            throw Outline.stateError(jobState, 4, 5637);
        }
        PrintLog.logDebug("B3SPrintTask", "sendPageStart", "页开始成功");
    }

    @Override
    public boolean isAutoUnlock() {
        return true;
    }

    @Override
    public void startPage(Canvas canvas, int lineCount) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, lineCount);
    }

    /**
     * Only unit 2 has a floor of 6; every other unit returns 0, so any non-negative size passes
     * the checks above.
     */
    public double getMinLength(int unit) {
        if (unit == 2) {
            return 6;
        } else {
            return 0;
        }
    }
}
