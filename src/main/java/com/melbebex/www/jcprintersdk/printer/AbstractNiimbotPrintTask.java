/*
 * Builds printable pages from label images and streams them to the printer over the input and
 * output streams the caller hands in, reporting errors and progress through a PrintCallback. One
 * of three generatePageData overloads turns a JSON-described image, an Android Bitmap or raw
 * 4-byte-per-pixel data into a PrintPage. Along the way it converts millimetres to dots with
 * mm2Pix and getDensity and trims the width to getBitmapWidth. A job runs as startJob, then one
 * commitData per page, then endJob, cancelJob, or pause followed by resume. commitData runs
 * printPage, which sends job start once and then, for each copy, page start, page height, the
 * encoded rows with checksum blocks, and page end. The atomic jobState is shared by the print loop
 * and the control methods, and stateLock keeps pause and cancelJob from sending end-job in the
 * middle of a page.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrintProgress;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model-specific tasks can override getDensity, getBitmapWidth, getCropOffset, isAutoUnlock and
 * getIgnoredErrors to change dot size, head width, end cropping, heartbeat handling and which
 * error codes reach the callback. Every Canvas drawing method and getPreview is left empty or
 * returns null here.
 */
public abstract class AbstractNiimbotPrintTask implements PrintTask {
    /**
     * Number of rows that sendPageData counts before each checksum request. Because the field is
     * static, changing it affects every task instance at once.
     */
    public static int blockHeight = 200;

    /**
     * Set by startJob. It is used without a null check in generatePageData, pause, reportProgress
     * and reportProgressWithExtras, so those methods need startJob to have run first.
     */
    public PrintCallback callback;
    /**
     * Set by startJob(callback, streams) or adopted by endJob when still null. Every DataSend and
     * DataCheck call reads from it.
     */
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Raw print-info JSON of the last page passed to commitData.
     */
    public String jobInfo;

    /**
     * Bound to the main looper, so progress callbacks run on the UI thread whatever thread is
     * printing.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Passed as the crop mode to getTrimmingBounds by the Bitmap overload of generatePageData. The
     * base getCropOffset returns 0 for any mode.
     */
    public int lastRotation = -1;
    /**
     * Progress object of the page being printed, set by commitData and cleared by cancelJob.
     * printPage takes a local copy when it starts.
     */
    public PrintProgress pagePrintTask;
    /**
     * Page being printed, taken from the owner of the task passed to commitData.
     */
    public PrintPage pageData;
    /**
     * Reset to 1 by startJob(callback, streams) and returned by getPageIndex.
     */
    public int pageIndex = 1;
    /**
     * Copy count read from the print-info JSON by the string overload of generatePageData.
     */
    public int printQuantity = 0;
    // 任务状态：0 空闲，1 开始，2 暂停中，3 取消，4 异常，6 已暂停
    public AtomicInteger jobState = new AtomicInteger();
    public final Object lock = new Object();
    /**
     * pause copies printedCount into this field; resume and cancelJob reset both counters to 0.
     */
    public int savedCount = 0;
    public int printedCount = 0;
    /**
     * Monitor shared by printPage, pause and cancelJob. An end-job command can therefore only be
     * sent between copies, never in the middle of a page's rows.
     */
    public final Object stateLock = new Object();
    /**
     * Page count the printer reported last, and replies in a row that carried none.
     */
    public int lastPage = 0;
    public int emptyResponseCount = 0;
    /**
     * Model and firmware version that tasks checking firmware features compare against.
     */
    public String printerModel = "";
    public String firmwareVersion = "0";
    public int jobEnded = 0;

    /**
     * @return 每毫米对应的像素数
     */
    public float getDensity() {
        // 8 dots per millimetre (203 dpi) unless the model says otherwise.
        return 8f;
    }

    /**
     * Sends the end-of-job command and waits for its reply through DataCheck.checkEndJob, with 15
     * as the first argument. A non-zero reply does not throw. It is reported through the
     * two-argument callback.onError and makes the method return false.
     */
    public boolean sendEndJob() {
        boolean result = true;
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "sendEndJob", "begin");
        try {
            // 结束打印
            if (DataCheck.checkEndJob(15,
                    outputStream,
                    inputStream,
                    callback)
                    != 0) {
                if (callback != null) {
                    //处理异常回调
                    callback.onError(5632, 3);
                }
                result = false;
            }
        } finally {
            // Sits in finally, so the end log entry is written even if checkEndJob throws.
            PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "sendEndJob", "end");
        }

        return result;
    }

    /**
     * True only in state 3. handleException uses it to stay silent about errors raised after a
     * cancel.
     */
    public boolean isStopped() {
        return jobState.get() == 3;
    }

    /**
     * Writes one encoded row and then sleeps 1 ms, so a page of 300 rows takes at least 300 ms to
     * send. An IOException becomes PrinterException 5632, so callers only ever handle one
     * exception type.
     */
    public void writeLine(PrintPage.LineData lineData) {
        try {
            DataSend.writeData(outputStream, lineData.data);
            SystemClock.sleep(1);
        } catch (IOException ex) {
            LogFileUtils.w("NiimbotPrinterTask", "exception in LineData " + ex.getMessage());
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Closes the job and re-enables the heartbeat in finally, even when sending end-job fails. It
     * returns false only when a PrinterException was caught.
     */
    @Override
    public boolean endJob(OutputStream outputStream0, InputStream inputStream0, PrintCallback callback) {
        boolean isSuccess = true;
        try {
            // The given streams are adopted only when the task holds none, so streams stored by
            // startJob take precedence.
            if (outputStream == null) {
                this.outputStream = outputStream0;
            }
            if (this.inputStream == null) {
                this.inputStream = inputStream0;
            }
            int state = jobState.get();
            // After pause (state 6) or cancelJob (state 3), end-job has already been sent, so it
            // is not sent a second time.
            if (state != 6 && state != 3) {
                sendEndJob();
            }
            // Back to idle, so the next commitData will send a fresh start instruction.
            jobState.set(0);
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
            isSuccess = false;
        } finally {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
        return isSuccess;
    }

    /**
     * Idempotent per job: once the state is 1, later calls skip the instruction. On failure the
     * state becomes 4 and the exception propagates; otherwise the state ends at 1.
     */
    public void sendStartJob() {
        if (jobState.get() != 1) {
            // 开始打印
            if (DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
                jobState.set(4);
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logInfo("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        jobState.set(1);
    }

    /**
     * A non-zero code from DataSend becomes the exception's error code unchanged.
     */
    public void sendPrintTimes(int finalQuantity) {
        int result = DataSend.printTimesInstructionSend(finalQuantity,
                outputStream, inputStream, callback);
        if (result != 0) {
            throw new JCPrinter.PrinterException(result);
        }
    }

    /**
     * Sends the page's row count; any failure maps to code 5642.
     */
    public void sendPageHeight(PrintPage data) {
        if (DataSend.printPageHeightInstructionSend(data.pageHeight, outputStream,
                inputStream,
                callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Uses the same failure code, 5642, as sendPageHeight.
     */
    public void sendPageSize(PrintPage data) {
        // Rows first, then dots per row.
        if (DataSend.sendPageSize(data.pageHeight, data.pageWidth, outputStream,
                inputStream,
                callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * State 4 is set before throwing, so the while loop in printPage cannot continue even if the
     * exception is caught elsewhere.
     */
    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(outputStream,
                inputStream,
                callback) != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        PrintLog.logInfo("NiimbotPrinterTask", "sendPageStart", "页开始成功");
    }

    /**
     * Waits for the printer to acknowledge the end of the page; any non-zero result throws 5638.
     */
    public void sendEndPage() {
        int res = DataCheck.checkEndPage(15,
                outputStream,
                inputStream,
                callback);
        PrintLog.logInfo(AbstractNiimbotPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
        if (res != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }


    /**
     * Rounds up to whole dots but treats a fractional part below 1e-10 as zero, so floating-point
     * noise never adds a dot. At 8 dots per mm, 48 mm gives 384.0, which stays 384. 12.51 mm gives
     * 100.08, which becomes 101.
     */
    @Override
    public int mm2Pix(double mm) {
        //向上取整，小数部分小于1e-10时视为整数
        double v = mm * getDensity();
        int i = (int) v;
        // dis is the fractional part of v; one dot is added only when dis is at least 1e-10.
        double dis = v - Math.floor(v);
        return (i + (dis >= 1e-10 ? 1 : 0));
    }

    /**
     * 绘制相关方法空实现
     */

    @Override
    public void startPage(Canvas canvas, int width) {
        /* NOP */
    }

    @Override
    public void endPage(int lastRotation) {
        /* NOP */
    }

    @Override
    public void commitJob(@NonNull String paraValue, String firstProtocolVersion, @NonNull String previewImgType, @NonNull OutputStream outputStream1, @NonNull InputStream inputStream1) {

    }

    /**
     * Only records the callback and streams, resets the counters and the static cancel flag, and
     * sets the idle state. Nothing is sent to the printer here: the start instruction goes out
     * from printPage when the first page is committed.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback0, InputStream inputStream0, OutputStream outputStream0) {
        //初始化属性
        savedCount = 0;
        savedCount = 0;
        pageIndex = 1;
        inputStream = inputStream0;
        outputStream = outputStream0;
        callback = callback0;
        PrintLog.logInfo("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + AbstractNiimbotPrintTask.this);
        // The flag is static in DataSend, so it is cleared here to stop an earlier cancelJob from
        // affecting this job.
        DataSend.sCancelJob = false;
        try {
            // The heartbeat stays off for the whole job and is turned back on by endJob, pause or
            // cancelJob.
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            jobState.set(0);
            PrintLog.logInfo("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    @Override
    public void startJob(double width, double height, int pageOrientation, double offsetHorizontal, double offsetVertical, double imageWidth, double imageHeight) {
        /* NOP */

    }

    /**
     * 开始打印任务
     *
     * @param callback 打印回调
     */
    @Override
    public void startJob(@NonNull PrintCallback callback) {
        // Unlike the overload that takes streams, this version sends the start instruction at
        // once, using the streams the task already holds. A failure is passed to handleException
        // instead of being thrown.
        savedCount = 0;
        savedCount = 0;
        this.callback = callback;
        DataSend.sCancelJob = false;
        try {
            sendStartJob();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * @return 打印页前是否将状态管理器设为非空闲
     */
    public boolean isAutoUnlock() {
        return true;
    }

    /**
     * 解释并打印当前页
     */
    public void printPage() {
        // The loop works on this copy, so the task it started with is the one whose remain count
        // it decrements.
        PrintProgress currentTask = pagePrintTask;
        try {
            // Passes an empty list to DataProcess.setIgnoredErrors before every page.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (isAutoUnlock()) {
                PrintStateManager.getInstance().setHeartbeatEnabled(false);
            }
            // pause and cancelJob take the same lock, so they can only run before the loop, after
            // it, or during the wait at the end of each copy.
            synchronized (this.stateLock) {
                PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "printPage", "begin state:" + jobState.get());
                // A page committed while pausing or cancelled is not sent.
                if (jobState.get() == 2 || jobState.get() == 3) {
                    return;
                }
                PrintLog.logInfo("NiimbotPrinterTask", "startJob", "printPage");
                //开始打印
                if (jobState.get() == 0) {
                    // Only the idle state sends start. In state 1 the loop runs directly; in any
                    // other state the loop condition fails and nothing is printed.
                    sendStartJob();
                }
                // Each iteration sends one full copy of the page and decrements the remaining
                // count. The loop ends when the task reports finished or when another thread moves
                // the state away from 1.
                while (!currentTask.isFinished() && jobState.get() == 1) {
                    PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "printPage", "send PageData begin");
                    // start page
                    sendPageStart();
                    // set page height
                    sendPageHeight(pageData);
                    // send image data
                    sendPageData(pageData);
                    // end page
                    sendEndPage();
                    // The count is decremented only after the printer acknowledged the end of the
                    // page, so a failed page is not counted.
                    currentTask.decrementRemain();
                    // Posted to the main thread, so the print loop does not wait for the callback.
                    reportProgress(currentTask.getPageIndex(), currentTask.getPrintedCount());
                    if (pagePrintTask.remain <= 0 && jobState.get() == 2) {
                        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "startPrint", "pagePrintTask.remain is" + pagePrintTask.remain
                                + "----print state is " + jobState);
                        break;
                    }
                    try {
                        // wait releases stateLock for up to 10 ms. This lets a waiting pause or
                        // cancelJob get in between copies, after which the loop condition sees the
                        // new state.
                        this.stateLock.wait(10);
                    } catch (InterruptedException e) {
                        // The interrupt is swallowed for the wait but the flag is restored, so
                        // code further up can still see it.
                        Thread.currentThread().interrupt();
                    }

                    PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "printPage", "send PageData end, state:" + jobState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 is set before handleException runs, so isStopped is false there and the
            // error is reported unless it is in getIgnoredErrors.
            jobState.set(4);
            handleException(e);
        }
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "printPage", "end state:" + jobState);
    }

    /**
     * 发送页数据
     *
     * @param data 页数据
     */
    public void sendPageData(PrintPage data) {
        // Counts down the rows not yet covered by a checksum request.
        int pageHeight = data.pageHeight;
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + pageHeight);
        // Checksum blocks are numbered from 1 within each page.
        int blockNumber = 1;
        PrintPage.LineGroup[] groupList = data.lineGroups;
        for (PrintPage.LineGroup lineGroup : groupList) {
            PrintPage.LineData[] lineDataList = lineGroup.lines;
            for (PrintPage.LineData ld : lineDataList) {
                writeLine(ld);
            }
            // block check
            if (pageHeight >= blockHeight) {
                // The last argument is true only while the job is still idle.
                boolean result = DataCheck.printCheckData200(outputStream,
                        inputStream,
                        blockNumber++,
                        jobState.get() == 0);
                pageHeight -= blockHeight;
                // The counter is lowered before the result is tested, but a failed check ends the
                // page with code 1539.
                if (!result) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }
    }

    /**
     * 检查边距
     */
    public void checkBounds(int pageOrientation, int marginTop, int marginRight, int marginBottom, int marginLeft, int width0, int height0) {
        // All values here are in dots. Width and height are swapped for 90 and 270 degrees, so
        // margins are measured against the rotated page.
        int pageWidth, pageHeight;
        // Any negative margin is rejected with 5376 before any size comparison.
        if (marginTop < 0 || marginRight < 0 || marginBottom < 0 || marginLeft < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        if (pageOrientation != 90 && pageOrientation != 270) {
            pageWidth = width0;
            pageHeight = height0;
        } else {
            pageWidth = height0;
            pageHeight = width0;
        }
        // The margins must leave at least one dot in each direction. For example, 384 by 240 dots
        // at 90 degrees gives a page height of 384, so top plus bottom must be below 384.
        if (pageHeight <= marginTop + marginBottom || pageWidth <= marginRight + marginLeft) {
            throw new JCPrinter.PrinterException(5376);
        }
    }

    /**
     * 处理边距
     */
    public void processMargin(int pageOrientation, JSONObject printerImageProcessingInfo, double width, double height) throws JSONException {
        // Millimetre sizes, swapped for 90 and 270 degrees as in checkBounds.
        double pageWidth, pageHeight;
        // The margin array is read as top, right, bottom, left: indices 0 and 2 are compared with
        // the height, and 1 and 3 with the width.
        if (printerImageProcessingInfo.has("margin")) {
            JSONArray marginArray = printerImageProcessingInfo.getJSONArray("margin");
            // Exactly four entries are required, none of them negative; otherwise the method
            // throws 5376.
            if (marginArray.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int j = 0; j < marginArray.length(); j++) {
                if (marginArray.getDouble(j) < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }
            if (pageOrientation == 90 || pageOrientation == 270) {
                pageWidth = height;
                pageHeight = width;
            } else {
                pageWidth = width;
                pageHeight = height;
            }
            // On a 40 by 30 mm label at orientation 0, margins [2, 1, 2, 1] pass because 30 > 4
            // and 40 > 2.
            if (pageHeight <= marginArray.getDouble(0) + marginArray.getDouble(2)
                    || pageWidth <= marginArray.getDouble(1) + marginArray.getDouble(3)) {
                throw new JCPrinter.PrinterException(5376);
            }
            //将毫米转换为像素
            for (int j = 0; j < marginArray.length(); j++) {
                // Converted in place inside the JSON, so the image SDK later receives dots. The
                // example above becomes [16, 8, 16, 8].
                marginArray.put(j, mm2Pix(marginArray.getDouble(j)));
            }
        } else {
            //设置边距为0
            JSONArray marginArrayZero = new JSONArray();
            // A missing margin becomes four zeros, so the image SDK always finds the key.
            marginArrayZero.put(0).put(0).put(0).put(0);
            printerImageProcessingInfo.put("margin", marginArrayZero);
        }
    }

    /**
     * 生成JR打印数据
     *
     * @param crop 裁切参数
     * @return PrintPage
     */
    @Override
    public Object generatePageData(String imageData, String printInfoData, int crop) {
        // Both JSON and validation failures are caught below and turned into a callback error and
        // a null return, not thrown.
        try {
            // The JSON must hold printerImageProcessingInfo with printQuantity, width and height
            // in millimetres. A missing key raises JSONException, which maps to 6656.
            JSONObject printInfoJSON = new JSONObject(printInfoData);
            JSONObject printerImageProcessingInfo = printInfoJSON.getJSONObject("printerImageProcessingInfo");
            // Stored before validation, so the field updates even if this page is rejected.
            printQuantity = printerImageProcessingInfo.getInt("printQuantity");
            double width = printerImageProcessingInfo.getDouble("width");
            double height = printerImageProcessingInfo.getDouble("height");
            // A zero or negative size throws 6147 before any conversion to dots.
            if (width <= 0 || height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            // Orientation is optional and defaults to 0; only 0, 90, 180 and 270 are accepted.
            int pageOrientation = 0;
            if (printerImageProcessingInfo.has("orientation")) {
                pageOrientation = printerImageProcessingInfo.getInt("orientation");
            }
            if (pageOrientation != 0 && pageOrientation != 90 && pageOrientation != 180 && pageOrientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            //导入JSON的MARGIN属性，若无，则创建空数组
            processMargin(pageOrientation, printerImageProcessingInfo, width, height);
            // 裁剪部分的调整
            int[] printAreaRect = getTrimmingBounds(crop, pageOrientation,
                    mm2Pix(width), mm2Pix(height));
            //生成打印数据
            printerImageProcessingInfo.put("imageCrop", new JSONArray(printAreaRect));
            // The crop rectangle and dots per millimetre are added to the same JSON object that is
            // serialised for the image SDK on the next call.
            printerImageProcessingInfo.put("printMultiple", getDensity());
            PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData",
                    "SDK测试-开始生成数据，打印数据为:" + imageData + ",打印机信息数据为:" + printInfoJSON.toString());
            // The serialised JSON already carries the margins converted by processMargin and the
            // crop and density added above.
            ImageParam imageParam = JcImageSdkApi.generatePrintData(imageData, printInfoJSON.toString());

            if (imageParam == null || imageParam.data == null) {
                throw new JCPrinter.PrinterException(6656);
            }
            int pageWidth = imageParam.width;
            int pageHeight = imageParam.height;
            PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + pageHeight);
            // A result wider than the print head throws 6147, and so does an empty result.
            if (pageWidth > getBitmapWidth()) {
                throw new JCPrinter.PrinterException(6147);
            }
            if (!(pageWidth > 0 && pageHeight > 0)) {
                throw new JCPrinter.PrinterException(6147);
            }

            // Encoded without reversal and with compression; the raw SDK bytes are also kept on
            // the page.
            PrintPage pageData = toPageData(imageParam.data, pageWidth, pageHeight, false, true);
            pageData.labelWidth = width;
            pageData.labelHeight = height;
            pageData.rotation = pageOrientation;
            pageData.data = imageParam.data;
            return pageData;
        } catch (JCPrinter.PrinterException printerException) {
            // Any failure sets state 3, which blocks later commitData calls and silences
            // handleException. The error goes straight to callback.onError.
            jobState.set(3);
            callback.onError(printerException.errorCode);
            return null;
        } catch (JSONException e) {
            jobState.set(3);
            callback.onError(6656);
            return null;
        }
    }

    /**
     * @return 裁剪区域 [上, 左, 下, 右]
     */
    public int[] getTrimmingBounds(int jobRotation, int pageRotation0, double width, double height) {
        // Trims both sides to the head width and cuts getCropOffset millimetres off the end.
        int trimming = BitmapFileUtils.getTrimming(pageRotation0, (int) width, (int) height, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // For example, if BitmapFileUtils reports 8 dots to trim, the result with a crop offset of
        // 0 is {0, 8, 0, 8}. Width and height are cut to int before the call.
        if (trimming > 0) {
            return new int[]{0, trimming, mm2Pix(getCropOffset(jobRotation)), trimming};
        }
        // With nothing to trim, only the bottom crop from getCropOffset remains.
        return new int[]{0, 0, mm2Pix(getCropOffset(jobRotation)), 0};
    }

    /**
     * 对图片进行边距处理、裁剪和二值化
     */
    public final ImageParam processBitmap(int pageRotation, int marginTop, int marginRight, int marginBottom, int marginLeft, Bitmap bitmap, int[] printAreaRect) {
        // The bitmap travels through the image SDK as Base64 text: margin, crop, then threshold.
        // Each step's byte result is turned back into a String for the next one.
        byte[] marginData = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(bitmap), marginTop, marginRight, marginBottom, marginLeft);
        // A null from the margin or crop step returns null; the Bitmap overload of
        // generatePageData maps that to 6656.
        if (marginData == null) {
            return null;
        }
        byte[] cropData = JcImageSdkApi.imageCrop(new String(marginData), printAreaRect[0], printAreaRect[1], printAreaRect[2], printAreaRect[3]);
        if (cropData == null) {
            return null;
        }
        ImageParam imageParam = new ImageParam();
        Bitmap croppedBitmap = Base64BitmapUtil.base64ToBitmap(new String(cropData));
        // The size is read by decoding the cropped image, because margins and cropping change it
        // from the input bitmap.
        imageParam.height = croppedBitmap.getHeight();
        imageParam.width = croppedBitmap.getWidth();
        imageParam.data = cropData;
        // Replaces the cropped image with its thresholded form at level 127, which becomes the
        // data the caller expands into pixels.
        imageParam.data = JcImageSdkApi.thresholdImageProcess(new String(cropData), false, 1.0, 127, false);
        return imageParam;
    }

    /**
     * 生成位图打印数据
     *
     * @param pageRotation 页旋转角
     * @param bitmap       位图
     * @param width        标签宽度(mm)
     * @param height       标签高度(mm)
     * @param quantity     未使用
     * @param marginTop    边距(mm)
     * @param marginRight  边距(mm)
     * @param marginBottom 边距(mm)
     * @param marginLeft   边距(mm)
     * @return PrintPage
     */
    @Override
    public Object generatePageData(int pageRotation, Bitmap bitmap, int width, int height, int quantity,
                                   int marginTop, int marginRight, int marginBottom, int marginLeft) {
        // Sizes and margins arrive in whole millimetres and are converted with mm2Pix. Failures
        // end in state 3 and a callback error, as in the string overload.
        try {
            if (pageRotation != 0 && pageRotation != 90 && pageRotation != 180 && pageRotation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // Bounds are checked in dots before any drawing, so a bad margin costs no bitmap work.
            checkBounds(pageRotation, mm2Pix(marginTop), mm2Pix(marginRight), mm2Pix(marginBottom), mm2Pix(marginLeft),
                    mm2Pix(width), mm2Pix(height));
            // The page is sized from the label. The source bitmap is drawn at the origin, so any
            // part larger than the label is clipped and a smaller bitmap leaves the remainder
            // empty.
            Bitmap pageBitmap = Bitmap.createBitmap(mm2Pix(width), mm2Pix(height), Bitmap.Config.ARGB_8888);
            new Canvas(pageBitmap).drawBitmap(bitmap, 0.0F, 0.0F, null);
            if (pageRotation != 0) {
                Matrix matrix = new Matrix();
                // Bitmap.createBitmap with a rotation matrix returns the rotated bounding box, so
                // 90 and 270 swap width and height.
                matrix.setRotate(pageRotation);
                pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
            }
            int[] printAreaRect = getTrimmingBounds(lastRotation, pageRotation, mm2Pix(width), mm2Pix(height));
            ImageParam imageParam = processBitmap(pageRotation, mm2Pix(marginTop), mm2Pix(marginRight),
                    mm2Pix(marginBottom), mm2Pix(marginLeft), pageBitmap, printAreaRect);
            if (imageParam == null) {
                throw new JCPrinter.PrinterException(6656);
            }
            byte[] data = imageParam.data;
            int imageWidth = imageParam.width;
            int imageHeight = imageParam.height;
            // One byte per pixel. A packed byte 0xA0 expands to 0, 1, 0, 1, 1, 1, 1, 1, because
            // set bits become 0.
            ByteBuffer buffer = ByteBuffer.allocate(imageWidth * imageHeight);
            // 每字节展开为8个像素，高位在前：置位为0，否则为1
            for (byte value : data) {
                for (int bit = 7; bit >= 0; bit--) {
                    if (((value >> bit) & 1) == 1) {
                        buffer.put((byte) 0);
                    } else {
                        buffer.put((byte) 1);
                    }
                }
            }
            if (width <= 0 || height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            // The expanded bytes are passed to toPageData, and pageHeight and pageWidth are then
            // set from the processed image size.
            PrintPage printPage = toPageData(buffer.array(), imageWidth, imageHeight, false, true);
            printPage.labelWidth = width;
            printPage.labelHeight = height;
            printPage.pageHeight = imageHeight;
            printPage.pageWidth = imageWidth;
            printPage.rotation = pageRotation;
            return printPage;
        } catch (JCPrinter.PrinterException printerException) {
            jobState.set(3);
            callback.onError(printerException.errorCode);
            return null;
        }
    }

    /**
     * Each generatePageData overload goes through here, so overriding getBitmapWidth changes the
     * row encoding for all of them.
     */
    public PrintPage toPageData(byte[] data, int width, int height, boolean reverse, boolean compress) {
        return PageDataBuilder.build(data, width, height, 200, getBitmapWidth(), reverse, compress);
    }

    /**
     * 在source的[fromIndex, toIndex)区间内查找target首次出现的位置
     *
     * @return 位置，未找到时返回-1
     */
    public int indexOf(byte[] source, byte[] target, int fromIndex, int toIndex) {
        // Null or empty source or target always gives -1, and toIndex is clamped to the source
        // length.
        if (source != null && target != null && source.length != 0 && target.length != 0) {
            if (toIndex > source.length) {
                toIndex = source.length;
            }
            for (; fromIndex < toIndex; fromIndex++) {
                // Comparison starts only where the first byte matches and fromIndex +
                // target.length < toIndex. With source {5, 1, 2, 7}, target {1, 2} and range 0 to
                // 4, index 1 passes (3 < 4) and is returned.
                if (source[fromIndex] == target[0] && target.length + fromIndex < toIndex) {
                    int matched;
                    for (matched = 1; matched < target.length && source[fromIndex + matched] == target[matched]; matched++) {
                    }
                    if (matched == target.length) {
                        return fromIndex;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 生成图片打印数据
     *
     * @param crop         裁切参数
     * @param data         图片像素数据，每像素4字节
     * @param width        图片宽度
     * @param height       图片高度
     * @param marginTop    上边距(mm)
     * @param marginLeft   左边距(mm)
     * @param marginBottom 下边距(mm)
     * @param marginRight  右边距(mm)
     * @param quantity     未使用
     * @return PrintPage
     */
    @Override
    public Object generatePageData(int crop, byte[] data, int width, int height,
                                   int marginTop,
                                   int marginLeft,
                                   int marginBottom,
                                   int marginRight,
                                   int quantity) {
        // Width and height are in dots here, with 4 bytes per pixel; shorter data throws 6656
        // before any work.
        if (data.length < (width * 4) * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        // 裁剪部分的调整
        int[] printAreaRect = getTrimmingBounds(crop, 0, width, height);
        // Right and bottom edges of the kept area. A 400-dot-wide image trimmed by 8 on each side
        // keeps columns 8 to 391, which is 384 dots.
        int areaRight = width - printAreaRect[3];
        int areaBottom = height - printAreaRect[2];
        int areaWidth = areaRight - printAreaRect[1];
        // One grey byte per kept pixel, filled row by row in the loop below.
        ByteBuffer buffer = ByteBuffer.allocate((areaBottom - printAreaRect[0]) * areaWidth);
        int count0 = mm2Pix(marginLeft) + mm2Pix(marginRight);
        int count1 = mm2Pix(marginTop) + mm2Pix(marginBottom);
        // The margins converted to dots must not add up to more than the image in either
        // direction, and none may be negative.
        if (count0 > width || count1 > height || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        // 裁剪部分的导入
        for (int pageY = 0; pageY < height; pageY++) {
            for (int pageX = 0; pageX < width; pageX++) {
                if (!((printAreaRect[1] <= pageX && pageX < areaRight) && (printAreaRect[0] <= pageY && pageY < areaBottom))) {
                    continue;
                }
                //判断当前图片像素是否属于边距区间
                boolean isFixLen = pageX < mm2Pix(marginLeft) + printAreaRect[1] || pageX > areaRight - mm2Pix(marginRight)
                        || pageY < mm2Pix(marginTop) + printAreaRect[0] || pageY > areaBottom - mm2Pix(marginBottom);
                //获取图片像素
                int index = (pageY * width + pageX) * 4;
                // Only the second byte of each 4-byte pixel is used as the grey value; 0xff is the
                // value used if that read fails.
                byte sample = (byte) 0xff;
                try {
                    sample = data[index + 1];
                } catch (Exception ignore) {
                }
                if (sample == (byte) 0) {
                    new StringBuilder().append("黑点：m:").append(pageY)
                            .append("   n:").append(pageX);
                }
                byte firstSample = data[index];
                //边距区域写入0xff
                byte grey = isFixLen ? (byte) 0xff : sample;

                // Pixels are written in row order, so the buffer is filled exactly once the loop
                // ends.
                buffer.put(grey);
            }
        }
        ImageParam imageParam = new ImageParam();
        imageParam.width = width - printAreaRect[1] - printAreaRect[3];
        imageParam.height = height - printAreaRect[0] - printAreaRect[2];

        imageParam.data = buffer.array();


        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "generatePageData",
                "pageHeight is " + imageParam.height);
        if (imageParam.width > getBitmapWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        if (!(imageParam.width > 0 && imageParam.height > 0)) {
            throw new JCPrinter.PrinterException(6147);
        }
        PrintPage printPage = toPageData(
                imageParam.data, imageParam.width, imageParam.height, false, true);
        // The label size is recovered by integer division by 8, so 390 dots gives 48.
        printPage.labelWidth = width / 8;
        printPage.labelHeight = height / 8;
        printPage.pageHeight = imageParam.height;
        printPage.pageWidth = imageParam.width;
        printPage.data = imageParam.data;
        printPage.rotation = 0;
        return printPage;
    }

    public int getBitmapWidth() {
        // A 48 mm head at 8 dots per millimetre unless the model says otherwise.
        return 384;
    }

    /**
     * @return millimetres cut from the end of the page in the given print mode; none here
     */
    public int getCropOffset(int mode) {
        return 0;
    }

    @Override
    public void drawBarCode(Canvas canvas, String content, int type, double x, double y, double width, double height, double barWidth, double barHeight, int rotate, int textPostion) {
        /* NOP */
    }


    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double x, double y, double qrCodeSize, int errLevel) {
        /* NOP */
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineHeight, int lineType) {
        /* NOP */
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double edgeLens, double edgeNumbers, int lineHeight, int lineType) {
        /* NOP */
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double lineWidth, double lineHeight, int lineType, int radius) {
        /* NOP */
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double lineWidth, double lineHeight, double edgeLens, double edgeNumbers, int lineType, int radius) {
        /* NOP */
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double longDiameter, double shortDiameter, double lineWidth, int lineHeight, int lineType) {
        /* NOP */
    }

    @Override
    public void drawBitmap(Canvas page, Bitmap bitmap, double x, double y, double width, double height, int blackWhiteInversion) {
        /* NOP */
    }

    @Override
    public void drawLine(Canvas canvas, double x, double y, double endX, double endY, double lineWidth, int lineType) {

    }

    @Override
    public void drawLine(Canvas canvas, double x, double y, double endX, double endY, double lineWidth, double edgeLens, double edgeNumbers, int lineType) {

    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double r, double lineWidth, double edgeLens, double edgeNumbers, int lineType) {

    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double r, double lineWidth, int lineType) {

    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double longDiameter, double shortDiameter, double lineWidth, double edgeLens, double edgeNumbers, int lineHeight, int lineType) {

    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double x2, double y2, double fontZoomW, double fontSpacingOption, float fontSize, byte textPostion, int textAngle, int verticalPrint, boolean storke, Typeface typeFace) {
        /* NOP */
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double x2, double y2, double fontZoomW, double fontSpacingOption, float fontSize, byte textPostion, int textAngle, int verticalPrint, boolean storke, String fontPath) {
        /* NOP */
    }

    /**
     * Empty, so setting a total has no effect on this task.
     */
    @Override
    public void setTotalQuantityOfPrints(int total) {
        // Copies come with each page (printQuantity in its info).
    }

    @Override
    public void commitJob(boolean flag, int i, int i1, String s, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {

    }

    /**
     * Sets 2 under stateLock so printPage's loop stops, sends end-job, then sets 6. With state 6,
     * endJob skips its own end-job and cancelJob returns early. The heartbeat and onPause run
     * after the lock is released.
     */
    @Override
    public void pause(InputStream inputStreamCom0, OutputStream outputStreamCom0) {
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "begin, state:" + jobState.get());
        synchronized (stateLock) {
            savedCount = printedCount;
            jobState.set(2);
            sendEndJob();
            jobState.set(6);
        }
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        callback.onPause(true);
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "end, state:" + jobState.get());
    }

    /**
     * Sends nothing to the printer: it only resets the counters and returns to idle. The next
     * commitData makes printPage send a fresh start instruction.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "resume", "begin");
        savedCount = 0;
        printedCount = 0;
        jobState.set(0);
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "resume", "end " + jobState);
    }

    /**
     * Sets the static cancel flag and drops the current task before taking the lock. It returns
     * true whether or not the end-job command succeeds.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "cancelJob", "call method");
        DataSend.sCancelJob = true;
        pagePrintTask = null;
        synchronized (stateLock) {
            // A paused job already sent end-job and re-enabled the heartbeat, so only the counters
            // are reset and the state stays 6.
            if (jobState.get() == 6) {
                savedCount = 0;
                printedCount = 0;
                return true;
            } else {
                sendEndJob();
            }
        }

        // Set after the lock is released, so a printPage waiting on stateLock sees 3 and stops its
        // loop.
        jobState.set(3);
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        savedCount = 0;
        printedCount = 0;
        return true;
    }

    /**
     * 提交打印页数据
     */
    @Override
    public synchronized void commitData(PrintProgress task, String imageData, String printInfoData) {
        // Synchronized on the task itself, a different monitor from stateLock, so concurrent
        // commits run one after another. Pages committed in any state other than 0, 1 or 5 are
        // dropped without notice.
        int state = jobState.get();
        if (state == 0 || state == 1 || state == 5) {
            pagePrintTask = task;
            PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "commitData", "task is " + task.toString());
            jobInfo = printInfoData;
            // task.owner must be the PrintPage returned by generatePageData. The cast happens
            // outside the try block below.
            pageData = (PrintPage) task.owner;
            try {
                // Runs on the caller's thread and blocks until every copy has been sent.
                // PrinterException is handled inside printPage, so only other exceptions reach
                // this catch.
                printPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public PrintProgress getPagePrintTask() {
        return pagePrintTask;
    }

    /**
     * Returns a new empty set on each call, so the base class reports every code. Overriding it
     * suppresses the returned codes in handleException.
     */
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }


    /**
     * Always logged. The callback is told only when one is set, the job is not cancelled and the
     * code is not ignored, and it runs on the failing thread rather than through mainHandler.
     */
    public void handleException(JCPrinter.PrinterException e) {
        PrintLog.logException(AbstractNiimbotPrintTask.class.getSimpleName(), "handleException", e);
        LogFileUtils.w("JCPrinterSDK", Log.getStackTraceString(e));
        if (callback != null) {
            if (!isStopped() &&
                    !getIgnoredErrors().contains(e.errorCode)) {
                callback.onError(e.errorCode);
            }
        }
    }

    /**
     * The callback field is read when the runnable runs on the main thread, not when it is posted.
     */
    public void reportProgress(int pageIndex, int printedCount) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, printedCount, new HashMap<String, Object>());
            }
        });
    }

    /**
     * Same as reportProgress, but the caller's map is passed by reference to onProgress.
     */
    public void reportProgressWithExtras(int pageIndex, int printedCount, HashMap<String, Object> extras) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(pageIndex, printedCount, extras);
            }
        });
    }

    public void postEmpty(double delayMillis) {
        mainHandler.post(() -> {

        });
    }

}
