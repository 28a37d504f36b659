/*
 * Drives label printing through an LPAPI instance in two ways: commitJob renders the job JSON into
 * one bitmap and submits it once per requested copy, while commitData and printPage submit one
 * prepared page bitmap and then block on the shared lock until onPrintSuccess, pausePrint, resume
 * or cancelPrint notifies it. The fields printState, progressState, printFinished and
 * needCommitNewData are shared between the printing thread and those callbacks, and they decide
 * when the loop exits and whether print options are sent again after each wake-up.
 * generatePageData turns raw 4-byte pixels or a Bitmap into a trimmed page bitmap with whitened
 * margins, no wider than getMaxWidthDots. handleException turns LPAPI error names into numeric
 * codes for the callback.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.BasePrintTask2;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;
import com.jingchen.jcimagesdk.ImageParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DetongPrintTask extends BasePrintTask2 {

    /**
     * -100 means no density has been set, so commitJob sends only the gap type; setDensity
     * replaces it with a value clamped to 0..14, and buildPrintOptions drops any negative value.
     */
    public int density = -100;
    /**
     * Resolution used by mm2Pix, by the pixel-to-millimetre conversions before startJob, and by
     * getMaxWidthDots; it stays 8 unless setDotsPerMm changes it.
     */
    public int dotsPerMm = 8;
    /**
     * The page printPage is working on; onPrintSuccess decrements its remaining count, and
     * cancelPrint clears it so the printPage loop ends on its next check.
     */
    public PrintProgress pagePrintTask = null;
    public LPAPI lpapi;

    public DetongPrintTask(LPAPI api) {
        this.lpapi = api;
    }

    /**
     * 配置参数
     *
     * @param calibrationType 纸张间隙类型
     * @param printDensity    打印浓度
     * @return bundle
     */
    public final Bundle buildPrintOptions(int calibrationType, int printDensity) {
        // Negative arguments are left out rather than sent, so density -100 gives a bundle holding
        // only GAP_TYPE, or an empty bundle if calibrationType is negative too.
        Bundle bundle = new Bundle();
        if (calibrationType >= 0)
            bundle.putInt("GAP_TYPE", calibrationType);
        if (printDensity >= 0)
            bundle.putInt("PRINT_DENSITY", printDensity);
        return bundle;
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        return cancelPrint();
    }

    /**
     * 取消打印
     */
    @Override
    public boolean cancelPrint() {
        // Clearing printState to 0 and pagePrintTask to null makes the printPage loop condition
        // false, so that loop leaves once it is woken.
        super.cancelPrint();
        lpapi.cancel();
        printState = 0;
        pagePrintTask = null;
        boolean t = false;
        // 最多等待约1秒，直到当前页打印完成
        for (int times = 0; times < 100; times++) {
            if (printFinished) {
                t = true;
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // notifyAll wakes any thread blocked in printPage's lock.wait, so it stops before its 30
        // second timeout; the result is true only if onPrintSuccess set printFinished during the
        // wait.
        printState = 0;
        synchronized (lock) {
            lock.notifyAll();
        }
        PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return t;
    }

    /**
     * 配置参数（仅纸张间隙类型）
     *
     * @param gapType 纸张间隙类型
     * @return bundle
     */
    public final Bundle buildGapOptions(int gapType) {
        Bundle bundle = new Bundle();
        if (gapType >= 0) {
            bundle.putInt("GAP_TYPE", gapType);
        }
        return bundle;
    }

    @Override
    public void commitData(PrintProgress task, String date, String uuid) {
        // Runs printPage on the calling thread, so this call blocks until the page finishes, is
        // cancelled, is paused or fails.
        pagePrintTask = task;
        printPage();
    }

    /**
     * True when the next pass of the printPage loop must send the print options again; it is set
     * after each success, pause and error, and cleared when a wait ends with the page still
     * PRINTING.
     */
    public boolean needCommitNewData = true;

    /**
     * 提交间隙打印任务
     *
     * @param task            打印标签对象
     * @param sourceJsonInfo  打印任务原始数据
     * @param layoutJsonInfo  页面数据
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     */
    @Override
    public void commitJob(@NonNull String task, @NonNull String sourceJsonInfo, @NonNull String layoutJsonInfo, @NonNull OutputStream outputStream, @NonNull InputStream inputStream) {

        // Reset first so that cancelPrint waits for this job rather than seeing a finished flag
        // left by an earlier one.
        printFinished = false;
        if (!isJobDataValid(task, sourceJsonInfo)) {
            postError(1540);
            return;
        }

        @SuppressWarnings("ConstantConditions")
        JSONObject sourcePageInfo = parsePageInfo(task, sourceJsonInfo);
        // A null page ends the job without this method posting an error.
        if (sourcePageInfo == null) {
            return;
        }

        Bitmap bitmap = BitmapFileUtils.genBitmap(task, sourcePageInfo.toString());
        if (bitmap == null) {
            postError(1538);
            return;
        }

        // Sizes are truncated to whole units by the int cast; a negative result is rejected below
        // with 1540.
        int width = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int height = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());

        if (width < 0 || height < 0) {
            postError(1540);
            return;
        }

        try {
            lpapi.startJob(width, height, 0);

            // The copy count is worked out from sourceJsonInfo again on every pass, and a
            // JSONException thrown anywhere in this try is reported as 1540 through printCallback.
            for (int i = 0; i < getPrintCount(sourceJsonInfo); i++) {

                // Checked before each copy, so a cancel stops the copies not yet submitted but not
                // the one already passed to lpapi.
                if (isCancelled) break;

                lpapi.c(bitmap, 0, 0, width, height);

                // With no density set, only the gap type goes out and the printer keeps its own
                // density.
                if (density == -100) {
                    lpapi.b(buildGapOptions(calibrationType));
                } else {
                    lpapi.b(buildPrintOptions(calibrationType, density));
                }
            }

        } catch (JSONException e) {
            printCallback.onError(1540);
        }

    }

    /**
     * Holds INIT, PRINTING or FINISH: printPage sets PRINTING before it waits, onPrintSuccess sets
     * FINISH, handleException sets INIT, and pausePrint polls it.
     */
    public int progressState = INIT;
    public boolean printFinished;

    public final void notifyError(int type) {
        // The callback is read once so the null check and the call use the same reference.
        PrintCallback callback = printCallback;
        if (callback != null) {
            callback.onError(type);
        }
    }

    /**
     * Maps mode 1 to gap type 2, mode 2 to 3 and mode 3 to 0; any other mode returns -3 and leaves
     * calibrationType unchanged.
     */
    public int setDirectionMode(int mode) {
        switch (mode) {
            case 1:
                calibrationType = 2;
                break;
            case 2:
                calibrationType = 3;
                break;
            case 3:
                calibrationType = 0;
                break;
            default:
                return -3;
        }
        return 0;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        lpapi.endJob();
        printState = 0;
        return true;
    }

    public int getMaxWidthDots() {
        // Multiplies the value read from lpapi by dotsPerMm; for example, 48 at 8 dots per mm
        // gives 384 dots, which is the page-width limit in generatePageBitmap and getTrimmingArea.
        return lpapi.d().p * dotsPerMm;
    }

    public void onPrintSuccess() {
        PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");

        // Setting FINISH and needCommitNewData means that when printPage wakes it keeps
        // needCommitNewData true and sends the options again for the next copy.
        printFinished = true;
        progressState = FINISH;
        needCommitNewData = true;

        final PrintProgress current = pagePrintTask;
        if (current != null) {
            current.decrementRemain();
            if (printCallback != null) {
                PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + current.toString());
                printCallback.onProgress(current.getPageIndex(), current.getPrintedCount(), new HashMap<>());
            }
        }
        synchronized (lock) {
            PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "notify");
            // notify wakes the single printPage thread waiting on lock, so its loop checks
            // isFinished again after the decrement.
            lock.notify();
        }
    }

    /**
     * 创建打印数据
     *
     * @param offset         旋转角度
     * @param originData     原始数据（每像素4字节）
     * @param printAreaWidth 页面宽（px）
     * @param pageHeight     页面高（px）
     * @param topMargin      上边距（mm）
     * @param leftMargin     左边距（mm）
     * @param bottomMargin   下边距（mm）
     * @param rightMargin    右边距（mm）
     * @param prepareCounter 此处未用
     */
    @Override
    public Object generatePageData(int offset, byte[] originData, int printAreaWidth, int pageHeight, int topMargin, int leftMargin, int bottomMargin, int rightMargin, int prepareCounter) {

        // 生成打印需要的bitmap数据
        if (originData.length < printAreaWidth * 4 * pageHeight) {
            // Each pixel needs 4 bytes; for example, a 384 x 100 page needs at least 153600 bytes.
            throw new JCPrinter.PrinterException(6656);
        }

        // 获取需要剪裁的图片尺寸
        int[] trimming = getTrimmingArea(offset, 0, printAreaWidth, pageHeight);
        // 右边界 px = 页面宽（px） - 右侧剪裁宽度（px）
        int width = printAreaWidth - trimming[3];
        // 下边界 px = 页面高（px） - 下方剪裁高度（px）
        int height = pageHeight - trimming[2];

        PrintLog.logDebug(
                AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData", "data ：" + new String(originData));

        // 图片数据
        ByteBuffer byteBuffer = ByteBuffer.allocate((height - trimming[0]) * (width - trimming[1]));

        // Rejects negative margins and margins that together exceed the page in pixels; for
        // example, at 8 dots per mm a left margin of 30 and a right margin of 20 on a 384 px width
        // gives 240 + 160 = 400 > 384, which throws 5376.
        if (topMargin < 0 || leftMargin < 0 || bottomMargin < 0 || rightMargin < 0 ||
                mm2Pix(leftMargin) + mm2Pix(rightMargin) > printAreaWidth || mm2Pix(topMargin) + mm2Pix(bottomMargin) > pageHeight) {
            throw new JCPrinter.PrinterException(5376);
        }
        // Kept pixels are written one byte each in row-major order, so the buffer fills exactly to
        // (height - trimming[0]) * (width - trimming[1]); here only columns at and beyond width
        // are dropped.
        for (int y = 0; y < pageHeight; y++) {
            for (int x = 0; x < printAreaWidth; x++) {
                // 只保留 x ∈ [trimming[1], width) 区域
                // 只保留 y ∈ [trimming[0], height) 区域
                if (x < trimming[1] || x >= width || y < trimming[0] || y >= height) { // 剪裁的像素跳过
                    continue;
                }
                // 白边区域焚白

                boolean outTrimmingArea = x < trimming[1] + mm2Pix(leftMargin) ||
                        x > width - mm2Pix(rightMargin) ||
                        y < trimming[0] + mm2Pix(topMargin) ||
                        y > height - mm2Pix(bottomMargin);

                // index points at the first of the pixel's 4 bytes; for example, pixel (2, 1) on a
                // 384 px wide page starts at (384 + 2) * 4 = 1544.
                byte green = (byte) 0xFF, red = (byte) 0xFF;
                int index = (y * printAreaWidth + x) * 4;
                try {
                    green = originData[index + 1];
                } catch (Exception ignored) {
                }
                red = originData[index];

                // Margin pixels become 0xFF and print white, and every other kept pixel takes the
                // second byte of its source pixel; the right and bottom tests are strict, so the
                // column at width - mm2Pix(rightMargin) is not whitened.
                if (outTrimmingArea) {
                    red = (byte) 0xFF;
                } else {
                    red = green;
                }
                byteBuffer.put(red);

            }
        }

        ImageParam param = new ImageParam();
        // 剪裁后的图片size
        param.width = printAreaWidth - trimming[1] - trimming[3];
        // These equal the dimensions of the kept area, so param.data holds exactly width * height
        // bytes.
        param.height = pageHeight - trimming[0] - trimming[2];
        // 剪裁后的图片像素（一维数组）
        param.data = byteBuffer.array();
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + param.height);
        return generatePageBitmap(param);
    }

    /**
     * Rejects pages wider than getMaxWidthDots, or with zero or negative width or height, using
     * 6147; otherwise each byte becomes one opaque pixel, and Bitmap.createBitmap needs the pixel
     * array to hold at least width * height entries.
     */
    private Object generatePageBitmap(ImageParam param) {
        int pageStandardWidth = getMaxWidthDots();
        if (param.width > pageStandardWidth) {
            throw new JCPrinter.PrinterException(6147);
        } else if (param.width > 0 && param.height > 0) {
            int[] pixels = new int[param.data.length];
            for (int i = 0; i < pixels.length; i++) {
                // 0为黑，其余为白
                int red;
                int green;
                int blue;
                if (param.data[i] == 0) {
                    red = 0;
                    green = 0;
                    blue = 0;
                } else {
                    red = 255;
                    green = 255;
                    blue = 255;
                }
                pixels[i] = Color.rgb(red, green, blue);
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, param.width, param.height, Bitmap.Config.ARGB_8888);

            return bitmap;
        } else {
            throw new JCPrinter.PrinterException(6147);
        }
    }

    @Override
    public PrintProgress getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * 打印子任务
     */
    public final void printPage() {
        // commitData must set pagePrintTask first, and its owner must be a Bitmap or this cast
        // throws.
        Bitmap bitmap = (Bitmap) pagePrintTask.owner;

        int width = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getDotsPerMm());
        int height = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getDotsPerMm());

        if (width < 0 || height < 0) {
            postError(1540);
            return;
        }

        lpapi.startJob(width, height, 0);
        lpapi.c(bitmap, 0, 0, width, height);
        needCommitNewData = true;
        // The loop stops when the page is cleared by cancelPrint, when isFinished reports it done,
        // or when printState leaves 1 through pause (2), error (4) or cancel (0).
        while (pagePrintTask != null && !pagePrintTask.isFinished() && printState == 1) {
            PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (lock) {
                // Catches a pause that arrived between the loop check and taking the lock, and
                // passes the wake-up on with notify.
                if (printState == 2) {
                    lock.notify();
                    break;
                }
                progressState = PRINTING;
                // Options go out only on the first pass and after a success, pause or error, not
                // again after a bare timeout.
                if (needCommitNewData)
                    lpapi.b(buildPrintOptions(calibrationType, density));
                PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // Waits up to 30 seconds for onPrintSuccess, pausePrint, resume or cancelPrint
                    // to notify.
                    lock.wait(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Still PRINTING means the wait ended with no success recorded, so the options are
                // not sent again on the next pass.
                if (progressState == PRINTING) {
                    needCommitNewData = false;
                }
            }
            PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "printPage", "end");
        }
        PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    /**
     * Values of progressState; they are bytes widened to int on assignment.
     */
    private final static byte INIT = 0;
    private final static byte PRINTING = 1;
    private final static byte FINISH = 2;

    @Override
    public int mm2Pix(double mm) {
        double c = mm * getDotsPerMm();
        // Rounds up any fractional part bigger than 1e-10; for example, 1.3 mm at 8 dots gives
        // 10.4, which becomes 11, while 2.5 mm gives exactly 20 and stays 20.
        return (int) (c - (Math.floor(c)) < 1E-10 ? c : (int) c + 1);
    }

    @Override
    public void resume(InputStream in, OutputStream out) {
        // A no-op while already printing; otherwise printState goes back to 1 and one waiter on
        // lock is woken.
        if (printState == 1)
            return;
        printState = 1;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        super.startJob(callback);
        // Clears the flags left by an earlier job so that printPage and commitJob do not exit at
        // once.
        printFinished = false;
        printState = 1;
        isCancelled = false;
    }

    /**
     * 暂停打印 业务逻辑
     *
     */
    @Override
    public void pausePrint() {
        // State 4 is set by handleException; no page is in flight, so the pause takes effect at
        // once and the options are marked to be sent again.
        if (printState == 4) {
            printState = 2;
            synchronized (lock) {
                lock.notify();
            }
            needCommitNewData = true;
            if (printCallback != null) {
                printCallback.onPause(true);
            }
            return;
        }

        int count = 0;
        // Otherwise waits up to 3000 x 10 ms, about 30 seconds, while a page is PRINTING, then
        // sets the paused state whether or not the page finished.
        while (progressState == PRINTING && ++count <= 3000) {
            try {
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
        }
        printState = 2;
        PrintLog.logDebug("DetongPrintTask", "pausePrint", "pause  begin");
        synchronized (lock) {
            PrintLog.logDebug("DetongPrintTask", "pausePrint", "pause  true");
            if (printCallback != null) {
                printCallback.onPause(true);
            }
        }
    }

    public void setDotsPerMm(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    @Override
    public int getDotsPerMm() {
        return dotsPerMm;
    }

    @Override
    public int[] getTrimmingArea(int rotation, int modeSize, int printAreaWidth, int height) {
        // 获取需要剪裁的图片尺寸
        int trimmingWidth = BitmapFileUtils.getTrimming(rotation, modeSize
                , printAreaWidth, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidthDots());

        // Only the right edge is trimmed; order is top, left, bottom, right-trim width as used in
        // generatePageData.
        return new int[]{0, 0, 0, trimmingWidth};
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream in, OutputStream out) {
        // Unlike the one-argument overload, this one sets printCallback itself instead of calling
        // super.startJob, and it does not use the streams.
        this.printCallback = callback;
        printFinished = false;
        printState = 1;
        isCancelled = false;
    }

    public void handleException(Object errorInfo) {
        // State 4 ends the printPage loop and gives pausePrint its immediate branch; with no
        // callback the method returns before isCancelled is set.
        needCommitNewData = true;
        progressState = INIT;
        printState = 4;
        if (printCallback == null) {
            return;
        }

        String errorInfoStr = errorInfo.toString();
        PrintLog.logInfo("DetongPrintTask", "handleException", "on errorInfo " + errorInfoStr);
        switch (errorInfoStr) {
            case "IsPrinting":
                notifyError(2307);
                break;
            case "IsRotating":
                notifyError(2305);
                break;
            case "VolTooLow":
                notifyError(770);
                break;
            case "VolTooHigh":
                notifyError(1026);
                break;
            case "TphNotFound":
                notifyError(2562);
                break;
            case "TphTooHot":
                notifyError(1794);
                break;
            case "TphTooCold":
                notifyError(2818);
                break;
            case "TphOpened":
                notifyError(3074);
                break;
            case "CoverOpened":
                notifyError(256);
                break;
            case "No_Paper":
                notifyError(514);
                break;
            case "No_Ribbon":
                notifyError(3330);
                break;
            case "Unmatched_Ribbon":
                notifyError(3584);
                break;
            case "Usedup_Ribbon":
                notifyError(3842);
                break;
            case "Usedup_Ribbon2":
                notifyError(3842);
                break;
            case "Timeout":
                notifyError(5632);
                break;
            // A cancel that this side started has already set isCancelled, so only a cancel raised
            // elsewhere is reported, as 1280.
            case "Cancelled":
                PrintLog.logDebug(DetongPrintTask.class.getSimpleName(), "handleException", "user cancel");
                if (!isCancelled) {
                    notifyError(1280);
                }
                break;
            case "Other":
                notifyError(65280);
                break;
            default:
                notifyError(65280);
        }
        // Setting isCancelled stops any remaining copies in the commitJob loop.
        isCancelled = true;
    }

    public int setDensity(int density) {
        // Shifts down by one and clamps to 0..14; for example, 1 gives 0, 15 gives 14, 20 gives
        // 14, and 0 gives 0 because -1 is raised to 0; it always returns 0.
        this.density = Math.max(Math.min(density - 1, 14), 0);
        return 0;
    }


    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public Object generatePageData(int offset, Bitmap originData, int printAreaWidth, int pageHeight, int prepareCounter,
                                   int topMargin, int leftMargin, int bottomMargin, int rightMargin) {

        // Margins are checked against the page size in pixels, and failures go to printCallback as
        // 6144, so printCallback must not be null here.
        if (CommonDraw.marginError(offset, topMargin, leftMargin, bottomMargin, rightMargin,
                mm2Pix(printAreaWidth), mm2Pix(pageHeight))) {
            printCallback.onError(6144);
            return null;
        }

        if (originData == null)
            return null;

        // The source is drawn at the origin onto a page-sized canvas, so content beyond the page
        // is clipped and any area it does not cover stays transparent.
        Bitmap bitmap1 = Bitmap.createBitmap(mm2Pix(printAreaWidth), mm2Pix(pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap1);
        canvas.drawBitmap(originData, 0, 0, null);

        if (offset != 0) {
            // 旋转
            Matrix matrix = new Matrix();
            matrix.setRotate(offset);
            // Rotates about the origin by offset degrees; createBitmap sizes the result to fit, so
            // 90 or 270 degrees swaps width and height before trimming.
            bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
        }

        // 剪裁
        return BitmapFileUtils.getTrimmingData(offset, mm2Pix(printAreaWidth)
                , mm2Pix(pageHeight), bitmap1, mm2Pix(topMargin), mm2Pix(leftMargin), mm2Pix(bottomMargin)
                , mm2Pix(rightMargin), BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50
                , getDotsPerMm(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }
}
