/*
 * Runs one label print job: drawing calls take millimetre values, convert them to pixels with
 * mm2Pix and draw through CommonDraw on a page sized by startJob, and endPage keeps the finished
 * page bitmap for getPreview. printPage sends the page instructions under lock2 and then polls the
 * input stream for printed-page counts, moving pagePrintTask down one copy per count and reporting
 * progress. cancelJob and pause can run during that polling, because lock2.wait(10) releases the
 * monitor between polls. jobState is shared by all of these: printPage sends the start job only at
 * 0 and pages only at 1, pause sets 2, cancelJob sets 3, and failures set 4, which ends the
 * polling loops. startJob must run before drawing and printing, and endPage before getPreview.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintTask2 extends AbstractNiimbotPrintTask {

    public static PrintTask2 instance;

    /**
     * Page size in pixels, set by startJob; CommonDraw uses it for page setup and barcode layout,
     * and getCropOffset compares it with the 96-pixel bitmap width.
     */
    public int pageWidth = 0;
    public int pageHeight = 0;
    /**
     * The page most recently finished by endPage; getPreview renders from it.
     */
    public Bitmap pageBitmap;
    /**
     * Holds at most the latest page, because endPage clears the list before adding.
     */
    public List<Bitmap> pageBitmaps = new ArrayList<Bitmap>();
    /**
     * Margins in pixels, converted by startJob and passed to buildPreviewImage for the preview.
     */
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int labelType;
    /**
     * Monitor shared by printPage, the progress waits, cancelJob and pause; wait(10) on it pauses
     * for 10 ms and releases it, and notifyAll at the end of printPage wakes any waiter early.
     */
    public final Object lock2 = new Object();

    /**
     * Lazily creates one shared task; the null check is repeated inside the class lock so two
     * racing callers do not both construct it.
     */
    public static PrintTask2 getInstance() {
        if (instance == null) {
            synchronized (PrintTask2.class) {
                if (instance == null) {
                    instance = new PrintTask2();
                }
            }
        }
        return instance;
    }

    /**
     * 取消打印任务
     */
    @Override
    public boolean cancelJob(final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "cancelJob", "begin");
        boolean cancelPrintOK;
        try {
            // A printPage thread that holds lock2 inside waitProgressResponse gives it up at each
            // wait(10), so cancelJob can enter; setting state 3 then makes that loop stop, since
            // it runs only while the state is 1.
            synchronized (lock2) {
                jobState.set(3);
                DataSend.sCancelJob = true;
                try {
                    // Any exception from the cancel and end exchange is turned into
                    // PrinterException 5632; the finally block below still resets the job.
                    cancelPrintOK = waitEndPrint(outputStream, inputStream);
                } catch (Exception e) {
                    PrintLog.logDebug("D11PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                }
                // 将当前已打印的页码清零
                printQuantity = 0;
                printedCount = 0;
            }
        } finally {
            // 将当前已打印的页码清零
            DataProcess.setIgnoredErrors(new byte[0]);
            // Runs on success and on failure: clears the ignored-error list that printPage set,
            // drops the page task, and turns the heartbeat back on so the printer is polled again.
            pagePrintTask = null;
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            printQuantity = 0;
            printedCount = 0;
            PrintLog.logDebug(PrintTask2.class.getSimpleName(), "cancelJob", "end");
        }
        return cancelPrintOK;
    }

    /**
     *
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     * @return 是否结束打印成功
     */
    @Override
    public boolean endJob(final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {
        // Page numbering restarts at 1 for the next job before the base class ends this one.
        pageIndex = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    /**
     *
     * @param canvas 画布
     */
    @Override
    public void drawBarCode(Canvas canvas, String context, int barcodeType, double lineWidth, double lineHeight, double top, double bottom, double left, double right,int align, int fontSize) {
        // Positions, sizes and line width are millimetres converted with mm2Pix; barcode type,
        // alignment and font size pass unchanged, and the page size in pixels is added for layout.
        CommonDraw.drawBarCode(canvas, context, barcodeType,mm2Pix(lineWidth), mm2Pix(lineHeight), mm2Pix(top), mm2Pix(bottom), mm2Pix(left),  mm2Pix(right), align, fontSize, pageWidth, pageHeight);
    }

    /**
     *
     * @param canvas 画布
     * @param bitmap 图片
     * @param top 顶部
     * @param bottom 底部
     * @param left 左边
     * @param right 右边
     * @param angle 角度
     */
    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap,double top, double bottom, double left, double right,int angle) {
        // Only the four edges are converted to pixels; the angle passes unchanged.
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(top), mm2Pix(bottom), mm2Pix(left),  mm2Pix(right), angle);
    }

    /**
     *
     * @param canvas 画布
     * @param centerX X轴
     * @param centerY Y轴
     * @param radiusX X半径
     * @param radiusY Y半径
     * @param strokeType 线条类型
     */
    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double radiusX, double radiusY, int strokeType) {
       CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(radiusX), mm2Pix(radiusY), strokeType);
    }

    /**
     *
     * @param canvas 画布
     * @param startX 开始X轴
     * @param startY 开始Y轴
     * @param stopX 结束X轴
     * @param stopY 结束Y轴
     * @param strokeWidth 线条宽度
     * @param strokeType 线条类型
     */
    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double stopX, double stopY, double strokeWidth, int strokeType) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(stopX), mm2Pix(stopY),  mm2Pix(strokeWidth),strokeType);
    }

    /**
     *
     * @param canvas 画布
     * @param left 左
     * @param top 上
     * @param right 右
     * @param bottom 下
     * @param strokeWidth 线条宽度
     * @param angle 角度
     * @param fillType 填充类型
     */
    @Override
    public void drawOval(Canvas canvas, double left, double top, double right, double bottom, double strokeWidth, int angle, int fillType) {
        CommonDraw.drawOval(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(strokeWidth), angle, fillType);
    }

    /**
     *
     * @param canvas 画布
     * @param text 文字内容
     * @param left 左
     * @param top 上
     * @param width 宽
     * @param angle 角度
     */
    @Override
    public void drawQrCode(Canvas canvas, String text, double left, double top, double width, int angle) {
        CommonDraw.drawQrCode(canvas, text,  mm2Pix(left), mm2Pix(top), mm2Pix(width), angle);
    }

    /**
     *
     * @param canvas 画布
     * @param left 左边
     * @param top 上
     * @param right 右
     * @param bottom 下
     * @param strokeWidth 线条宽度
     * @param angle 角度
     * @param fillType 填充类型
     */
    @Override
    public void drawRectangle(Canvas canvas, double left, double top, double right, double bottom, double strokeWidth, int angle, int fillType) {
        CommonDraw.drawRectangle(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom),  mm2Pix(strokeWidth),angle, fillType);
    }

    /**
     *
     * @param canvas 画布
     * @param left 左边
     * @param top 顶部
     * @param right 右
     * @param bottom 底部
     * @param radius 圆角半径
     * @param strokeWidth 线条宽度
     * @param angle 角度
     * @param fillType 填充类型
     */
    @Override
    public void drawRoundRect(Canvas canvas, double left, double top, double right, double bottom, double radius, double strokeWidth, int angle, int fillType) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom),  mm2Pix(radius), mm2Pix(strokeWidth),  angle,  fillType);
    }

    /**
     *
     * @param canvas 画布
     * @param text 内容
     */
    @Override
    public void drawText(Canvas canvas, String text, double left, double top,  double width, double height, double fontSize, double lineSpacing, float letterSpacing, byte justify, int align, int angle, boolean wordwrap, String fontFamily) {
        // Font size and line spacing are treated as millimetres and converted like the
        // coordinates, while letter spacing, justify, align, angle and wordwrap pass unchanged.
        CommonDraw.drawText(canvas, text,  mm2Pix(left), mm2Pix(top),  mm2Pix(width), mm2Pix(height),  mm2Pix(fontSize), mm2Pix(lineSpacing),  letterSpacing,  justify,  align, angle,  wordwrap,  fontFamily);
    }

    /**
     * 打印页完成
     */
    @Override
    public void printPage(){
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "printPage", "begin");
        try {
            // The heartbeat stays off while a page is being sent; it is turned on again by
            // cancelJob and pause.
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            // Registers a single byte as an error that DataProcess should ignore during printing;
            // cancelJob resets this to an empty list.
            DataProcess.setIgnoredErrors(new byte[]{(byte) 0xA});
            // The start job is sent only on the first page; if it leaves jobState at 1, the page
            // below is sent in the same call.
            if (jobState.get() == 0) {// 1. 打印任务开始
                sendStartJob();
            }
            if (jobState.get() == 1) {// 2. 当前为页打印状态
                synchronized (lock2) {// 3. 锁定
                    checkPrintReady();// 3.1. 检测打印准备就绪
                    sendPageStart();// 3.2. 发送页开始
                    sendPageHeight(pageData);// 3.3. 发送页高指令
                    // pagePrintTask must be set before printPage; its remaining count is sent as
                    // the number of copies.
                    sendPrintTimes(pagePrintTask.remain); // 3.4. 发送打印份数
                    sendPageData(pageData);// 3.5. 发送页打印图像
                    sendEndPage();// 3.6. 页尾指令
                    // 4. 等待进度
                    waitProgressResponse();
                    if (jobState.get() == 2 || jobState.get() == 3) {
                        // 5. 暂停或者取消时，等待 1/100 秒
                        try {
                            lock2.wait(10);
                        } catch (Exception e) {
                            // can be ignored
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException je) {
            jobState.set(4);
            handleException(je);
        } finally {
            // Wakes any thread waiting on lock2 so a pause or cancel does not sit out its full
            // wait.
            synchronized (lock2) {
                lock2.notifyAll();
            }
            PrintLog.logDebug(PrintTask2.class.getSimpleName(), "printPage", "end");
        }
    }

    @Override
    public void startPage(Canvas canvas, int num) {
        // Starts the page at the pixel size stored by startJob, so startJob must run first.
        CommonDraw.startPage(canvas, pageWidth, pageHeight, num);
    }

    /**
     *
     * @param quantity 打印页数
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {}


    /**
     * 开始任务
     *
     * @param pageWidth    页宽(mm)
     * @param pageHeight   页高(mm)
     */
    @Override
    public void startJob(double pageWidth, double pageHeight, int labelType, double marginLeft, double marginRight, double marginTop, double marginBottom) {
        // Clears the global cancel flag that a previous cancelJob set, so the new job is not
        // treated as cancelled.
        DataSend.sCancelJob = false;
        this.labelType = labelType;
        // All margins and page dimensions are kept in pixels from here on; drawing and preview
        // code read these fields.
        this.marginLeft = mm2Pix(marginLeft);
        this.marginTop = mm2Pix(marginTop);
        this.marginRight = mm2Pix(marginRight);
        this.marginBottom = mm2Pix(marginBottom);
        this.pageWidth = mm2Pix(pageWidth);
        this.pageHeight = mm2Pix(pageHeight);
        // Both counters restart at zero so pause and the progress polling compare against this job
        // only.
        printedCount = 0;
        printQuantity = 0;
    }

    @Override
    public float getDensity() {
        return 8f;
    }

    @Override
    public Bitmap getPreview() {
        // Uses the last page from endPage and the margins from startJob; the returned bytes are
        // Base64 text, and a null from any processing step gives a null preview.
        byte[] preview = buildPreviewImage(labelType, marginLeft, marginRight, marginTop, marginBottom, pageBitmap, true);
        return preview == null ? null : Base64BitmapUtil.base64ToBitmap(new String(preview));
    }

    public void checkPrintReady() {
        // jobInfo is passed as the version string; -3 is thrown as its own error code, -1 becomes
        // 5632, and any other result, 0 included, counts as ready.
        int result = sendAllowPrintClear(jobInfo, outputStream, inputStream, callback);
        if (result == -3) {
            throw new JCPrinter.PrinterException(result);
        } else if (result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public void commitJob(boolean canvas, int pageWidth, int pageHeight, String content, final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {}

    @Override
    public void endPage(int pageIndex) {
        // Builds the finished page bitmap and makes it the only entry in pageBitmaps.
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageIndex);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public void drawCircle(Canvas canvas, double centerX, double centerY, double radiusX, double radiusY, double dashLength, double dashGap, int strokeType) {
        CommonDraw.drawCircle(canvas, mm2Pix(centerX), mm2Pix(centerY), mm2Pix(radiusX), mm2Pix(radiusY), mm2Pix(dashLength), mm2Pix(dashGap), strokeType);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double stopX, double stopY, double strokeWidth, double dashLength, double dashGap, int strokeType) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(stopX), mm2Pix(stopY), mm2Pix(strokeWidth), mm2Pix(dashLength), mm2Pix(dashGap), strokeType);
    }

    @Override
    public void drawOval(Canvas canvas, double left, double top, double right, double bottom, double strokeWidth, double dashLength, double dashGap, int angle, int fillType) {
        CommonDraw.drawOval(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(strokeWidth), mm2Pix(dashLength), mm2Pix(dashGap), angle, fillType);
    }

    @Override
    public void drawRectangle(Canvas canvas, double left, double top, double right, double bottom, double strokeWidth, double dashLength, double dashGap, int angle, int fillType) {
        CommonDraw.drawRectangle(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(strokeWidth), mm2Pix(dashLength), mm2Pix(dashGap), angle, fillType);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double left, double top, double right, double bottom, double radius, double strokeWidth, double dashLength, double dashGap, int angle, int fillType) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(left), mm2Pix(top), mm2Pix(right), mm2Pix(bottom), mm2Pix(radius), mm2Pix(strokeWidth), mm2Pix(dashLength), mm2Pix(dashGap), angle, fillType);
    }

    @Override
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height, double fontSize, double lineSpacing, float letterSpacing, byte justify, int align, int angle, boolean wordwrap, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mm2Pix(left), mm2Pix(top), mm2Pix(width), mm2Pix(height), mm2Pix(fontSize), mm2Pix(lineSpacing), letterSpacing, justify, align, angle, wordwrap, typeface);
    }

    @Override
    public void sendPageStart() {
       // Any non-zero result marks the job as failed and throws 5637, which printPage catches and
       // hands to handleException.
       if(DataSend.printPageStartInstructionSend(outputStream, inputStream,
               16, callback) != 0){
           jobState.set(4);
           throw new JCPrinter.PrinterException(5637);
       }
       PrintLog.logInfo("D11PrintTask", "sendPageStart", "页开始成功");
    }

    public boolean sendCancelPrint(){
        // Succeeds only when the send returns 0.
        int result = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
        return result == 0;
    }

    public final void waitLastProgressResponse() {
        PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "begin");
        // Unlike waitProgressResponse this does not need jobState 1, so pause can call it after
        // setting 2; it stops when the task is finished or waitPrintQuantity returns zero or less,
        // and each positive answer counts as exactly one printed copy.
        while (pagePrintTask != null && !pagePrintTask.isFinished()) {
            synchronized (lock2) {
                if (waitPrintQuantity(inputStream) > 0) {
                    pagePrintTask.decrementRemain();
                    PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "onProgress:" + pagePrintTask.getPrintedCount());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                } else {
                    break;
                }
                try {
                    lock2.wait(10);
                } catch (InterruptedException e) {
                    // Keeps the thread's interrupt flag set instead of dropping it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.logDebug("D11PrintTask", "waitLastProgressResponse", "end");
    }

    public final void waitProgressResponse() {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "begin");
        while (pagePrintTask != null && !pagePrintTask.isFinished() && jobState.get() == 1) {
            synchronized (lock2) {
                // Blocks until bytes arrive (about 10 s at most) and throws on an abnormal
                // response or a timeout; printPage catches those exceptions.
                int page = readPrintQuantity(inputStream);

                // Any positive count stores the printer's own number in printedCount but moves the
                // task on by exactly one copy; -1 (no page marker in the bytes) is ignored and
                // polling continues.
                if (page > 0) {// 收到已打印页码
                    printedCount = page;
                    pagePrintTask.decrementRemain();
                    PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse",
                            "onProgress:" + pagePrintTask.getPrintedCount());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                }
                try {
                    lock2.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "end");
    }

    public int readPrintQuantity(InputStream inputStream) {
        try {
            // Waits for any data, then reads every byte available in one go.
            waitForData(inputStream, 0, 0);
            int length = inputStream.available();
            byte[] data = new byte[length];
            DataSend.readData(inputStream, data);
            // Checks the buffer for abnormal responses 1 to 8; a match marks the job as failed
            // with code i shifted left 8 bits, so i = 1 gives 256 and i = 5 gives 1280, the code
            // pause handles.
            for (int i = 1; i < 9; i++) {
                if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(i))) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    int errorCode = i << 8;
                    throw new JCPrinter.PrinterException(errorCode);
                }
            }
            // Returns the page number in the buffer, or -1 when it holds no page marker.
            return parsePageCount(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final void waitForData(InputStream is, int idx, int length) throws IOException {
        // Polls every 10 ms while nothing is available; a failed job (state 4) ends the wait
        // early, and more than 1000 polls (about 10 s) throws 5644.
        while (length == 0 && jobState.get() != 4) {
            length = is.available();
            idx++;
            try {
                if (idx > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // can be ignored
            }
        }
    }

    public int waitPrintQuantity(InputStream inputStream) {
        try {
            // The polling starts with zero attempts and zero length; an I/O failure becomes
            // PrinterException 5632.
            return pollPrintQuantity(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public final int pollPrintQuantity(InputStream inputStream, int idx, int length) throws IOException {
        PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "begin");
        // length is only ever reset to 0, so the loop ends by returning a count, by the job being
        // marked failed, or by the 5644 timeout.
        while (length == 0 && jobState.get() != 4) {
            PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "currentPage:"
                    + printedCount + "  pausePage:" + printQuantity);
            // printQuantity is the count recorded by pause; for example, pausing at printedCount 3
            // sets it to 3, the next poll can return 4, and the call after that sees 4 > 3 and
            // returns -1, which ends waitLastProgressResponse.
            if (printedCount > 0 && printedCount > printQuantity) {
                return -1;
            }
            inputStream.available();
            idx++;
            try {
                // More than 100 attempts at 100 ms each (about 10 s) ends the wait with 5644.
                if (idx > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100);
                // A negative value means no page marker has arrived yet, so polling goes on.
                int current = readPageCountResponse(inputStream);
                if(current < 0) {
                    length = 0;
                    continue;
                }
                printedCount = current;
                PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "end");
                return current;
            } catch (InterruptedException e) {
                // An interrupt while sleeping aborts the wait with 5632 instead of being ignored.
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLog.logDebug("D11PrintTask", "waitPrintQuantityResponse", "end");
        return -1;
    }

    public final int readPageCountResponse(InputStream inputStream) {
        try {
            // Unlike readPrintQuantity it does not wait: it reads whatever is available, and an
            // empty buffer gives -1.
            int length = inputStream.available();
            byte[] data = new byte[length];
            DataSend.readData(inputStream, data);
            for (int i = 1; i < 9; i++) {
                if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(i))) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    int errorCode = i << 8;
                    throw new JCPrinter.PrinterException(errorCode);
                }
            }
            return parsePageCount(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    public int parsePageCount(byte[] data) {
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:"
                + ByteUtil.toHexLog(data));
        // -1 means no page number was found; the callers treat values of zero or less as no
        // progress.
        int page = -1;
        int len = data.length;
        int position = indexOf(data, PrinterConstants.PAGE_NUMBER, 0, data.length);
        // The page number is read from the bytes at position+4 (high byte) and position+5 (low
        // byte); for example 0x01 and 0x2C give 256 + 44 = 300. The guard ensures that both
        // position+4 and position+5 exist.
        if (position != -1 && position + 1 + 5 <= data.length) {
            int high = ByteUtil.byte2int(data[position + 4]) * 256;
            int low = ByteUtil.byte2int(data[position + 5]);
            page = high + low;
        }
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity",
                "SDK-功能测试-解析页码数据-解析完成页码为:" + page);
        return page;

    }

    @Override
    public int indexOf(byte[] data, byte[] head, int start, int length) {
        // A null or empty buffer or header never matches.
        if (data == null || head == null || data.length == 0 || head.length == 0) {
            return -1;
        }
        // length is an exclusive end index and is clamped to the buffer size.
        if (length > data.length) {
            length = data.length;
        }
        for (int i = start; i < length; i++) {
            if(data[i] != head[0]) {
                continue;
            }
            // A match counts only if at least one byte follows the whole header inside length; for
            // example, with a 6-byte buffer and a 3-byte header starting at index 3, 3 + 3 >= 6
            // returns -1 at once.
            if(i + head.length >= length) {
                return -1;
            }
            int j = 1;
            for(; j < head.length; j++) {
                if(data[i+j] != head[j]) {
                    break;
                }
            }
            if (j == head.length) {
                return i;
            }
        }
        return -1;
    }

    public boolean waitEndPrint(OutputStream outputStream, InputStream inputStream) throws InterruptedException {
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "begin");
        // 取消任务
        boolean cancelResult = false;
        // Sends the cancel instruction at most twice and stops early once the printer confirms it;
        // one reply can carry both a page-progress marker and the cancel answer.
        for (int i = 0; i < 2; i++) {
            byte[] resultData = DataSend.printCancelInstructionSendWaitPageNumber(outputStream, inputStream);
            if (resultData != null) {
                // 接收页码进度
                int idIndexBegin = indexOf(resultData, PrinterConstants.PAGE_NUMBER, 0, resultData.length);
                // After the page marker is found, its first three bytes are checked again against
                // fixed values before it counts as one printed copy.
                if (idIndexBegin != -1 && resultData[idIndexBegin] == 0x55 && resultData[idIndexBegin + 1] == 0x55 &&
                        resultData[idIndexBegin + 2] == (byte) 0xE0) {
                    pagePrintTask.decrementRemain();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrintedCount());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                }

                // 接收取消返回
                int cancelJobIndexBegin = indexOf(resultData, PrinterConstants.END_JOB, 0, resultData.length);
                if (cancelJobIndexBegin != -1) {
                    // The byte four places after the end-job marker must be 1 to confirm the
                    // cancel; if that read goes out of range, the exception is swallowed and the
                    // cancel stays unconfirmed.
                    try {
                        if(resultData[cancelJobIndexBegin] == 0x55 && resultData[cancelJobIndexBegin + 1] == 0x55 &&
                                resultData[cancelJobIndexBegin + 2] == (byte) 0xD0 &&
                                resultData[cancelJobIndexBegin + 4] == 1) {
                            cancelResult = true;
                            break;
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
        // A cancel that is not confirmed is only logged; the end-of-task wait below still runs.
        if(!cancelResult) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        // 等待任务结束
        boolean result = false;
        // Polls up to 100 times, sleeping 100 ms before each send, so it gives up after roughly 10
        // s plus the send time.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            byte[] receiveData = DataSend.printEndInstructionSendWaitPageNumber(outputStream, inputStream);
            if (receiveData != null) {
                // 接收完成页数通知
                int pageNumberIndexBegin = indexOf(receiveData, PrinterConstants.PAGE_NUMBER, 0, receiveData.length);
                if (pageNumberIndexBegin != -1 && receiveData[pageNumberIndexBegin] == 0x55 && receiveData[pageNumberIndexBegin + 1] == 0x55 &&
                        receiveData[pageNumberIndexBegin + 2] == (byte) 0xE0) {
                    pagePrintTask.decrementRemain();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + pagePrintTask.getPrintedCount());
                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                }
                int isCompletedIndexBegin = indexOf(receiveData, PrinterConstants.END_TASK, 0, receiveData.length);
                // The task counts as ended only when the end-task marker is found and the byte
                // four places after it is 1.
                if (isCompletedIndexBegin != -1 && receiveData[isCompletedIndexBegin] == 0x55 && receiveData[isCompletedIndexBegin + 1] == 0x55 &&
                        receiveData[isCompletedIndexBegin + 2] == (byte) 0xF4 && receiveData[isCompletedIndexBegin + 4] == 1) {
                    result = true;
                    break;
                }
            }
        }
        if(!result) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
            // On timeout the callback gets 5632 unless the job was already marked failed, and
            // false goes back to cancelJob.
            if (jobState.get() != 4) {
                callback.onError(5632, jobState.get());
            }
            return false;
        }
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
        return true;
    }

    /**
     * Printable width in pixels, used by getCropOffset and getTrimmingBounds.
     */
    @Override
    public int getBitmapWidth(){return 96;}

    public final int getCropOffset(int labelType) {
        // For labelType 90 or 270 the page height is compared instead of the width; the overflow
        // is split across both sides, for example a width of 120 gives (120 - 96) / 2 = 12 and 121
        // also gives 12 after integer division.
        if (labelType != 90 && labelType != 270) {
            if (pageWidth > getBitmapWidth()) {
                return (pageWidth - getBitmapWidth()) / 2;
            }
        } else if (pageHeight > getBitmapWidth()) {
            return (pageHeight - getBitmapWidth()) / 2;
        }
        return 0;
    }

    public final byte[] buildPreviewImage(int labelType, int marginLeft, int marginRight, int marginTop, int marginBottom, Bitmap bitmap, boolean thresholdFlag) {
        // Each image step takes and returns Base64 text as bytes, which the next step reads as a
        // String; a null at any step ends with null.
        byte[] data = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(bitmap), marginLeft, marginRight, marginTop, marginBottom);
        if (data == null) {
            return null;
        }
        int cropOffset = getCropOffset(labelType);
        if (cropOffset != 0) {
            // 超出打印宽度时两侧裁剪
            data = JcImageSdkApi.imageCrop(new String(data), 0, cropOffset, 0, cropOffset);
            if (data == null) {
                return null;
            }
        }
        // Ends with a threshold step whose fixed arguments include 127; thresholdFlag is passed
        // straight through.
        return JcImageSdkApi.thresholdImageProcess(new String(data), false, 1.0, 127, thresholdFlag);
    }

    @Override
    public int[] getTrimmingBounds(int direction, int length, double leftMargin, double rightMargin) {
        // Margins are cut to int before the trim is worked out; a positive trim is returned in the
        // second and fourth slots, the same layout buildPreviewImage uses for its crop.
        int trimming = BitmapFileUtils.getTrimming(length, (int) leftMargin, (int) rightMargin, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        if (trimming > 0) {
            return new int[] {0, trimming, 0, trimming};
        }
        return new int[]{0, 0, 0, 0}; // 不需要裁剪
    }

    public int sendAllowPrintClear(String version, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The version must parse as a decimal number; versions from 3.0 up send the instruction,
        // and older ones return 0, which checkPrintReady accepts as ready.
        if (Double.parseDouble(version) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
        } else {
            return 0;
        }
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "pause", "begin");
        // 已经结束打印或异常结束
        if (jobState.get() == 4) {
            jobState.set(2);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onPause(true);
        } else {
            // Records the pause point before the state changes, so pollPrintQuantity can tell when
            // a later page has printed.
            printQuantity = printedCount;// 拿到当前打印退出为已打印份数
            // A second pause does nothing, and onPause is not called again.
            if (jobState.get() == 2) {
                return;
            }
            // Setting 2 makes waitProgressResponse in printPage exit its loop.
            jobState.set(2);
            synchronized (lock2) {
                try {
                    // 等待进度最后信息
                    waitLastProgressResponse();
                    DataSend.cancelPrintInstructionSendAndExceptionProcessing(outputStream, inputStream);
                } catch (JCPrinter.PrinterException e) {// 业务处理异常
                    PrintLog.logInfo("D11PrintTask", "pause", "cancel jcex:" + e.errorCode);
                    // Only code 1280 (abnormal response 5) goes to handleException; other printer
                    // errors during the cancel are just logged.
                    if (e.errorCode == 1280) {
                        handleException(e);
                    }
                } catch (Exception ignored) {// 其他系统抛出异常
                    PrintLog.logInfo("D11PrintTask", "pause", "cancel 异常");
                }
                // Set again because the progress wait can mark the job as failed (4) on an
                // abnormal response, and the job should end up paused.
                jobState.set(2);
                try {
                    // A failure to end the job is only logged; onPause(true) is reported whatever
                    // happened above.
                    sendEndJob();
                } catch (Exception ignored) {
                    PrintLog.logInfo("D11PrintTask", "pause", "sendEndJob 异常");
                }
                callback.onPause(true);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        }
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "pause", "end");
    }

}
