/*
 * Prints labels through a zpBluetoothPrinter by passing whole bitmaps to its b method, using lock,
 * printState, lastRotation and the callbacks inherited from BasePrintTask2. startJob stores the
 * callback and sets printState to 1. commitJob renders one bitmap from JSON page data and sends it
 * once per copy, while commitData stores a PrintProgress whose owner bitmap printPages sends until
 * the task finishes. cancelJob clears printState and printTask, which ends printPages before its
 * next page. The two generatePageData overloads turn raw pixel bytes or a source bitmap into a
 * trimmed page bitmap, converting millimetres at 8 dots per mm.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.BasePrintTask2;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.jingchen.jcimagesdk.ImageParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

public class ZpBluetoothPrintTask extends BasePrintTask2 {
    /**
     * The task printPages works through: set by commitData, cleared by cancelJob, and reread on
     * every loop pass.
     */
    public PrintProgress printTask;
    /**
     * Device handle that receives each bitmap with its position, size and lastRotation.
     */
    public final zpBluetoothPrinter printer;

    public ZpBluetoothPrintTask(@NonNull zpBluetoothPrinter printer, @NonNull Context context) {
        this.printer = printer;
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {
        // printState is cleared under lock, so a printPages loop that checks it between pages stops
        // after the page it is on.
        synchronized (lock) {
            printState = 0;
            super.cancelPrint();
        }
        // Cleared after the lock is released; printPages rereads printTask on each pass, so it
        // also stops once it sees null.
        printTask = null;
        return true;
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream is, OutputStream os) {
        this.printCallback = callback;
        // printState 1 is the only state in which printPages sends pages; any other value makes it
        // return.
        printState = 1;
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback callback) {
        return true;
    }

    @Override
    public void commitJob(@NonNull String data, @NonNull String page, @NonNull String loopFlag, @NonNull OutputStream os, @NonNull InputStream is) {
        // Invalid input is reported through postError, while the later failures call
        // printCallback.onError directly.
        if (!isJobDataValid(data, page)) {
            postError(1540);
            return;
        }
        JSONObject object = parsePageInfo(data, page);
        if (object == null) {
            // A null from parsePageInfo returns with no callback at all.
            return;
        }
        Bitmap bitmap = BitmapFileUtils.genBitmap(data, object.toString());
        if (bitmap == null) {
            printCallback.onError(1538);
            return;
        }
        try {
            // A JSONException from this block is reported as 1540 and returns before
            // notifyJobFinished.
            int num = getPrintCount(page);
            // One rendered bitmap is sent num times. The cancel flag is checked before each copy,
            // so a stop takes effect between copies, not during one.
            for (int i = 0; i < num; i++) {
                if (isCancelled) {
                    break;
                }
                synchronized (lock) {
                    printer.b(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, lastRotation);
                    notifyPageProgress(i);
                    try {
                        // Pauses about four milliseconds per bitmap row, so a 240-row bitmap waits
                        // 960 ms unless lock is notified. wait releases lock, so cancelJob can run
                        // during this pause.
                        lock.wait(bitmap.getHeight() * 4);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the loop goes on to the next copy.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (JSONException e) {
            printCallback.onError(1540);
            return;
        }
        // Also reached when the loop stopped early on isCancelled.
        notifyJobFinished();
    }

    @Override
    public PrintProgress getPagePrintTask() {
        return printTask;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public void commitData(PrintProgress task, String data, String loopFlag) {
        printTask = task;
        // Runs printPages on the calling thread, so this returns only when printing ends.
        printPages();
    }

    public int getMaxPrintWidth() {
        // 74 mm at 8 dots per mm gives 592 dots; generatePageData rejects pages wider than this.
        return 74 * getDotsPerMm();
    }

    @Override
    public int getDotsPerMm() {
        return 8;
    }

    public int setRotation(int rotation) {
        // Maps rotation codes 1 to 4 to the printer values 1, 5, 0 and 4 and returns 0; any other
        // code stores and returns -3.
        switch (rotation) {
            case 1:
                lastRotation = 1;
                break;
            case 2:
                lastRotation = 5;
                break;
            case 3:
                lastRotation = 0;
                break;
            case 4:
                lastRotation = 4;
                break;
            default:
                lastRotation = -3;
                return -3;
        }
        return 0;
    }

    public final void printPages() {
        // printTask must be non-null and own a Bitmap when this is called, and the same bitmap is
        // sent for every page.
        final Bitmap bitmap = (Bitmap) printTask.owner;
        // Loops until the task finishes, is cleared by cancelJob, or printState leaves 1. Each pass
        // sends one page and lowers the remaining count by one.
        while (printTask != null) {
            final PrintProgress current = printTask;
            // Checked again on the local copy, since cancelJob may clear printTask between the
            // loop test and this read.
            if (current == null) {
                return;
            }
            if (current.isFinished()) {
                return;
            }
            if (printState == 1) {
                PrintLog.logDebug(ZpBluetoothPrintTask.class.getSimpleName(), "printPage", "drawBitmap begin");
                synchronized (lock) {
                    PrintLog.logDebug(ZpBluetoothPrintTask.class.getSimpleName(), "printPage", "bitmap width:" + bitmap.getWidth() + " ,height: " + bitmap.getHeight());
                    printer.b(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, lastRotation);
                    // Sleeps 32 ms per retry while holding lock, so retryCount 3 gives 96 ms;
                    // cancelJob cannot enter its synchronized block until the following wait
                    // releases lock.
                    SystemClock.sleep(32 * current.retryCount);
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                PrintLog.logDebug(ZpBluetoothPrintTask.class.getSimpleName(), "printPage", "drawBitmap end");
                // Decremented outside the lock after the page is sent; isFinished ends the loop on
                // the next pass once nothing remains.
                current.decrementRemain();
                // The task captured at the top of this pass is used, because cancelJob may null
                // printTask before the main-thread runnable runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        printCallback.onProgress(current.getPageIndex(), current.getPrintedCount(), new HashMap<String, Object>());
                    }
                });
            } else {
                // Any printState other than 1, such as the 0 set by cancelJob, ends printing and
                // leaves the task as it is.
                return;
            }
        }
    }

    public double getOffset(int type) {
        if (type == 5) {
            // Returns 40 only for type 5 and 0 otherwise. getTrimmingArea passes the page height
            // here, so the top trim is 40 rows only when that height is 5.
            return 40;
        }
        return 0;
    }

    @Override
    public Object generatePageData(int rotate, byte[] data, int pixelDensity, int size, int marginTop, int marginLeft, int marginBottom, int marginRight, int portraitFlag) {
        // Expects four bytes per pixel for pixelDensity columns by size rows; for example, 384 by
        // 240 needs at least 368,640 bytes.
        if (data.length < pixelDensity * 4 * size) {
            throw new JCPrinter.PrinterException(6656);
        }
        // Offsets are in the order top, left, bottom, right; only top and right can be non-zero
        // here.
        int[] offset = getTrimmingArea(rotate, 0, pixelDensity, size);
        int width = pixelDensity - offset[1] - offset[3];
        int height = size - offset[0] - offset[2];
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData", "data ： " + new String(data));
        ByteBuffer buffer = ByteBuffer.allocate(width * height);
        // Margins arrive in millimetres and are converted with mm2Pix, then checked against the
        // untrimmed size; any negative margin also fails.
        if (mm2Pix(marginLeft) + mm2Pix(marginRight) > pixelDensity || mm2Pix(marginTop) + mm2Pix(marginBottom) > size
                || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < pixelDensity; j++) {
                if (offset[1] > j || j >= pixelDensity - offset[3] ||
                        offset[0] > i || i >= size - offset[2]) {
                    continue;
                }
                // With zero trims, a 1 mm left margin (8 dots) blanks columns 0–7. A 1 mm right
                // margin on a 100-dot row blanks columns 93–99, because the right test is strict.
                boolean isMargin = false;
                // 左右边界
                if (offset[1] + mm2Pix(marginLeft) > j
                        || (pixelDensity - offset[3] - mm2Pix(marginRight)) < j
                        // 上下边界
                        || (offset[0] + mm2Pix(marginTop)) > i
                        || (size - offset[2] - mm2Pix(marginBottom)) < i) {
                    isMargin = true;
                }
                // Index of the pixel's first byte; for non-margin pixels, the byte after it is the
                // one copied to the buffer.
                int dataIndex = (i * pixelDensity + j) * 4;
                int alpha = 0xFF;
                try {
                    alpha = data[dataIndex + 1];
                } catch (Exception e) {
                }
                int content = data[dataIndex];
                if (isMargin) {
                    // 截取的页面边界留空
                    buffer.put((byte) 0xFF);
                } else {
                    buffer.put((byte) alpha);
                }
            }
        }
        ImageParam param = new ImageParam();
        param.width = width;
        param.height = height;
        param.data = buffer.array();
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + param.height);
        // A trimmed width over 592 dots, or a width or height that is not positive, raises 6147
        // after the buffer has been filled.
        if (param.width > getMaxPrintWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (param.width <= 0 || param.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        int[] rgb = new int[param.data.length];
        for (int i = 0; i < rgb.length; i++) {
            // Thresholds each byte: exactly 0 becomes black and any other value becomes white, so
            // margin bytes (0xFF) print blank.
            int value = param.data[i] == 0 ? 0 : 255;
            rgb[i] = Color.rgb(value, value, value);
        }
        return Bitmap.createBitmap(rgb, param.width, param.height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Object generatePageData(int rotate, final Bitmap owner, int pixelDensity, int size, int portraitFlag, int marginLeft, int marginRight, int marginTop, int marginBottom) {
        Object result = null;
        if (owner != null) {
            // The canvas is sized to the label in dots and owner is drawn at the origin, so any
            // part of a larger owner is clipped.
            Bitmap bitmap = Bitmap.createBitmap(mm2Pix(pixelDensity), mm2Pix(size), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(owner, 0, 0, null);
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                // createBitmap with a rotation matrix returns a new bitmap whose width and height
                // swap for 90 or 270 degrees.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            result = BitmapFileUtils.getTrimmingData(rotate, mm2Pix(pixelDensity), mm2Pix(size),
                    bitmap, mm2Pix(marginLeft), mm2Pix(marginRight), mm2Pix(marginTop),
                    mm2Pix(marginBottom), BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50,
                    getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
        }
        // Null when owner is null.
        return result;
    }

    @Override
    public int mm2Pix(double value) {
        // Rounds up to whole dots at 8 per mm, ignoring fractions below 1e-10: 2.5 mm gives
        // exactly 20, and 2.51 mm gives 20.08, so 21.
        double intValue = value * 8.0;
        intValue = (intValue - Math.floor(intValue)) >= 0.0000000001 ? (int) (intValue) + 1 : (intValue);
        return (int) intValue;
    }

    @Override
    public int[] getTrimmingArea(int rotate, int type, int width, int height) {
        // Top trim comes from getOffset(height), left and bottom are 0, and the right trim comes
        // from BitmapFileUtils.getTrimming against the 592-dot maximum.
        return new int[]{(int) getOffset(height), 0, 0, BitmapFileUtils.getTrimming(rotate, type, width, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxPrintWidth())};
    }
}
