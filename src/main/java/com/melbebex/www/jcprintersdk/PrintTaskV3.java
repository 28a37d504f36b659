/*
 * Drives one roll-label print job. A rendered page is turned into line groups, and the start,
 * page-number, margin, size, copy-count and line-data commands go over the stored streams. The
 * input stream is then polled for progress replies until the copies are done. printPage queues
 * ordered tasks and drains them in one loop, and pause and cancelJob append their own tasks to
 * that same queue so they run between steps, or act at once when the queue is empty. The shared
 * jobState integer gates most steps: failures set 4, pause sets 2, cancelling passes through 3 and
 * ends at 0, and a sent page number sets 1.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter.PrinterException;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.printer.PageDataBuilder;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintTaskV3  extends  RollPrintTasks{
    /**
     * Shared instance, created lazily by getInstance11 and reused by every later call.
     */
    public static PrintTaskV3 instance8;

    /**
     * Counts progress replies that carried a valid page index; the callback startJob resets it to
     * 0, and printPageNumber sends it to the printer together with totalPrintQuantity.
     */
    public int finishedPageCount;
    /**
     * The geometry startJob sets this to 1 and setTotalQuantityOfPrints overwrites it; printPage
     * throws error 24737 when it is zero or negative.
     */
    public int totalPrintQuantity;
    /**
     * printPage recomputes this margin and the next two fields for each page. sendPageSize,
     * sendPageData and the carbonUsed extra all read remainingLength, so it must be set before the
     * queued page task runs.
     */
    public int topMargin;
    public int bottomMargin;
    public int remainingLength;
    //打印页面的宽
    public int pageWidth = 0;
    //打印页面的高
    public int pageHeight =0;

    //存储画布
    public Bitmap pageBitmap;
    //需要打印的内容
    public final List<Bitmap> pageBitmaps = new ArrayList<>();

    /**
     * The second null check runs inside the class lock, so a thread that waited on the lock sees
     * the instance the first thread built instead of making another.
     */
    public static PrintTaskV3 getInstance11() {
        if (instance8 == null) {
            synchronized (PrintTaskV3.class) {
                if (instance8 == null) {
                    instance8 = new PrintTaskV3();
                }
            }
        }
        return instance8;
    }

    /**
     * Builds a new empty set on each call, so no error code is listed for this task.
     */
    @Override
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    /**
     * Sends the top margin in pixels. A non-zero reply sets state 4 and throws that same code,
     * which printPage's catch passes to handleException.
     */
    public void printMarginTop(int marginPx) {
        int returnCode = DataSend.printMarginTopInstructionSend(marginPx, outputStream, inputStream, callback);
        if (returnCode != 0) {
            jobState.set(4);
            throw new PrinterException(returnCode);
        }
    }


    /**
     * Same reply handling as printMarginTop. printPage passes pagePrintTask.remain as the count.
     */
    public void printTimes(int num) {
        int returnCode = DataSend.printTimesInstructionSend(num, outputStream, inputStream, callback);
        if (returnCode != 0) {
            jobState.set(4);
            throw new PrinterException(returnCode);
        }
    }

    /**
     * Casts the sizes to int by truncation (590.7 becomes 590) and clamps a negative trimming to
     * 0. It returns the same value for the second and fourth entries: a trimming of 12 gives {0,
     * 12, 0, 12}.
     */
    @Override
    public int[] getTrimmingBounds(int preTrimming, int cuttingPosition, double pageWidth, double pageHeight) {
        int trimming = BitmapFileUtils.getTrimming(cuttingPosition, (int)pageWidth, (int)pageHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, this.getBitmapWidth());
        if (trimming <= 0) {
            trimming = 0;
        }
        return new int[] {0, trimming, 0, trimming};
    }

    /**
     * Fixed pixel width used by every trimming calculation here and passed to PageDataBuilder in
     * toPageData.
     */
    @Override
    public int getBitmapWidth() {
        return 664;
    }

    @Override
    public float getDensity() {
        return  11.81F;
    }

    /**
     * Converts millimetres to pixels at 11.81 per millimetre and rounds any fractional part of
     * 1e-10 or more up. For example, 1.5 mm gives 17.715, which becomes 18; 10 mm gives 118.1,
     * which becomes 119; and 0 stays 0.
     */
    @Override
    public int mm2Pix(double mm) {
        double pix = mm * 11.81;
        return pix - Math.floor(pix) >= 1.0E-10D?(int)pix + 1:(int)pix;
    }

    /**
     * Stores the copy count checked in printPage and sent by printPageNumber.
     */
    @Override
    public void setTotalQuantityOfPrints(int val){
        this.totalPrintQuantity = val;
    }

    /**
     * Validates the "margin" array in serializeJson and replaces its millimetre values in place
     * with pixel values. When the key is absent, it adds four 18-pixel margins. Invalid input
     * throws error 5376: a length other than four, any negative entry, or margins that leave no
     * room on the page.
     */
    @Override
    @RequiresApi(api = 24)
    public void processMargin(int cuttingPosition, JSONObject serializeJson, double pageWidthMM, double pageHeightMM) throws JSONException {
        boolean availableMargin = true;
        double top;
        // Array order is top, left, bottom, right, as the reads at index 0 to 3 below show.
        if (serializeJson.has("margin")) {
            JSONArray marginJsonArray = serializeJson.getJSONArray("margin");
            if (marginJsonArray.length() != 4) {
                throw new PrinterException(5376);
            }

            for(int i = 0; i < marginJsonArray.length(); ++i) {
                if (marginJsonArray.getDouble(i) < 0.0D) {
                    throw new PrinterException(5376);
                }
            }

            // Trimming is computed from the unswapped page size, before the 90/270 swap below.
            int trimming = BitmapFileUtils.getTrimming(cuttingPosition, mm2Pix(pageWidthMM), mm2Pix(pageHeightMM), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, this.getBitmapWidth());
            // 旋转 90/270 度时宽高互换
            if (cuttingPosition == 90 || cuttingPosition == 270) {
                double tmp = pageWidthMM;
                pageWidthMM = pageHeightMM;
                pageHeightMM = tmp;
            }

            top = marginJsonArray.getDouble(0);
            double bottom = marginJsonArray.getDouble(2);
            double left = marginJsonArray.getDouble(1);
            double right = marginJsonArray.getDouble(3);

            // The comparison is strict, so margins that exactly fill the page are rejected: on a
            // 30 mm tall page, top 15 plus bottom 15 is 30, which is not less than 30.
            if (pageHeightMM <= top + bottom || pageWidthMM <= left + right) {
                availableMargin = false;
            }

            if (!availableMargin) {
                throw new PrinterException(5376);

            }

            // Top and bottom get at least 1.5 mm (18 px). Left and right get at least trimming
            // plus 18 px: with trimming 10 the slot is 28, so a 1 mm left margin (12 px) becomes
            // 28.
            if (trimming > 0) {
                int trimmingSlot = trimming + 18;
                marginJsonArray.put(0, this.mm2Pix(Math.max(marginJsonArray.getInt(0), 1.5)));
                marginJsonArray.put(1, Math.max(this.mm2Pix(marginJsonArray.getInt(1)), trimmingSlot));
                marginJsonArray.put(2, this.mm2Pix(Math.max(marginJsonArray.getInt(2),1.5)));
                marginJsonArray.put(3, Math.max(this.mm2Pix(marginJsonArray.getInt(3)), trimmingSlot));
            } else {
                // The top variable is reused as the loop value. Each margin is floored at 1.5 mm
                // before conversion: 2 mm gives 23.62, which becomes 24 px, and 0.5 mm becomes 18
                // px.
                for(int i = 0; i < marginJsonArray.length(); ++i) {
                    top = marginJsonArray.getDouble(i);
                    marginJsonArray.put(i, this.mm2Pix(top < 1.5D? 1.5D: top));
                }
            }
        } else {
            JSONArray array = new JSONArray();
            // mm2Pix(1.5) is 18, so the default is four 18-pixel margins.
            int tmp = this.mm2Pix((double)1.5F);
            array.put(tmp).put(tmp).put(tmp).put(tmp);
            serializeJson.put("margin", array);
        }

    }

    /**
     * Returns null on every call.
     */
    @Override
    @Deprecated
    public Bitmap getPreview() {
        return null;
    }
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        super.resume(inputStream, outputStream);
        PrintLog.logDebug("P1PrintTask","pause","finishedPrintCount:" + finishedCount);
    }
    /**
     * Ends the job through sendEndJob, ignoring the stream and callback arguments. A
     * PrinterException goes to handleException and the method returns false.
     */
    @Override
    public boolean endJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        try {
            sendEndJob();
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return true;
        }  catch (PrinterException e) {
            handleException(e);
        }
        return false;
    }

    /**
     * Cancels the job depending on its state. A paused job (2) is simply reset to 0. A failed job
     * (4) is only ended. Otherwise the job is marked 3, DataSend's cancel flag is raised, and a
     * cancel task is queued.
     */
    @Override
    public boolean cancelJob(OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                "begin" + "---printState:" + jobState);
        try {

            // Shares the lock with pause, so a pause that is setting state 2 cannot interleave
            // with this check.
            synchronized (lock) {
                if (jobState.get() == 2) {
                    jobState.set(0);
                    return true;
                }
            }
            if (jobState.get() == 4) {
                boolean result = endJob(mOutputStream , mInputStream, callback);
                jobState.set(0);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return result;
            }
            jobState.set(3);
            DataSend.sCancelJob = true;
            AtomicBoolean result = new AtomicBoolean();
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // Runs either on this thread or inside printPage's drain loop. It sets state 1 before
            // waiting for the last progress reply, because waitProgressResponse reads nothing only
            // when the state is 1 and its flag is true. It passes false, so no further poll is
            // queued.
            taskQueue.add(new QueuedTask("cancel_job") {
                @Override
                public void run() {
                    boolean cancelResult = cancelPrint();
                    if (cancelResult) {
                        jobState.set(1);
                        if (pagePrintTask != null &&! pagePrintTask.isFinished()) {
                            try {
                                waitProgressResponse(false);
                            } catch (PrinterException ignored) {
                            }
                        }
                        endJob(mOutputStream, mInputStream,  callback);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        clearState();
                        pagePrintTask = null;
                        taskQueue.clear();
                        jobState.set(0);
                        result.set(true);
                    } else {
                        result.set(false);
                    }
                    countDownLatch.countDown();
                }
            });

            // When the cancel task is the only one queued, there is no pending work ahead of it,
            // and it runs on the caller's thread. Otherwise the method waits up to 5 seconds for
            // the drain loop to reach it. On timeout, result keeps its initial false.
            if (taskQueue.size() == 1) {
                Runnable runnable = taskQueue.poll();
                runnable.run();
            } else {
                try {
                    countDownLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                    "end");
            return result.get();
        } finally {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }
    /**
     * Returns true only when the cancel command reply is 0. Any exception is printed and gives
     * false.
     */
    @Override
    public boolean cancelPrint() {
        boolean cancelResult = false;
        try {
            int state = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
            if (state == 0) {
                cancelResult = true;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return cancelResult;
    }
    /**
     * Pauses the job depending on the queue. With an empty queue, the job is ended at once:
     * directly if it already failed (state 4), otherwise after a cancel command and a final
     * progress read. With queued work, a pause task is appended so printPage's loop runs it
     * between steps. Each successful path saves the finished count, clears the queue and reports
     * onPause(true).
     */
    @Override
    public void pause(InputStream mInputStream, OutputStream mOutputStream) {
        PrintLog.logDebug("P1PrintTask", "pause", "finishedPrintCount:"
                + finishedCount);
        if (taskQueue.isEmpty()) {
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "isEmpty true");
            if (jobState.get() == 4) {
                sendEndJob();
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                saveFinishedCount();
                taskQueue.clear();
                jobState.set(2);
                if (callback != null) {
                    PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "success");
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    callback.onPause(true);
                }
            } else {
                synchronized (lock) {
                    jobState.set(2);
                    try {
                        DataSend.cancelPrintInstructionSend(mOutputStream, mInputStream);
                    } catch (Exception exception) {
                        // Error 0x0500 from the cancel command is handed to handleException and
                        // stops the pause, so no end-job is sent and onPause is not called.
                        if (exception instanceof PrinterException && ((PrinterException) exception).errorCode == 0x0500) {
                            handleException((PrinterException) exception);
                            return;
                        }
                    }
                    if (jobState.get() != 4) {
                        try {
                            waitProgressResponse(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sendEndJob();
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    saveFinishedCount();
                    taskQueue.clear();

                    if (callback != null) {
                        PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "success");
                        callback.onPause(true);
                    }
                }
            }
        } else {
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "isEmpty false");
            // Runs inside printPage's drain loop after the current step. The queue is cleared
            // under the lock, which stops further queued polls once this task has ended the job.
            taskQueue.add(new QueuedTask("print_pause") {
                @Override
                public void run() {
                    boolean result = cancelPrint();
                    if (result) {
                        if (jobState.get() != 4) {
                            try {
                                waitProgressResponse(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        synchronized (lock) {
                            jobState.set(2);
                            sendEndJob();
                            PrintStateManager.getInstance().setHeartbeatEnabled(true);
                            saveFinishedCount();
                            taskQueue.clear();

                            if (callback != null) {
                                PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "success");
                                callback.onPause(true);
                            }
                        }
                    } else {
                        callback.onPause(false);
                        PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "pause", "fail");
                    }
                }
            });
        }
        PrintLog.logDebug("P1PrintTask", "pause", "finishedPrintCount:"
                + finishedCount);
    }

    /**
     * 0 means the end-page reply was accepted. Any other result throws 5638.
     */
    @Override
    public void sendEndPage() {
        int res = DataCheck.checkEndPage(20, outputStream, inputStream, callback);
        PrintLog.logInfo(AbstractNiimbotPrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (res != 0) {
            throw new PrinterException(5638);
        }
    }

    /**
     * Only logs a warning; nothing is sent.
     */
    @Override
    @Deprecated
    public void commitJob(boolean vertical, int row, int col, String hBreakSerial, OutputStream mOutputStream, InputStream mInputStream, PrintCallback callback) {
        LogFileUtils.w("P1PrintTask","call deprecated function:commitJob");
    }

    /**
     * Builds one page and runs it through the task queue: first the job start and page number,
     * then the page commands and line data, then progress polling. The heartbeat is disabled here,
     * and sendEndJob, endJob, pause or cancelJob turn it back on.
     */
    @Override
    public void printPage() {
        DataProcess.setIgnoredErrors(new byte[0]);
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        PrintPage transformPage;
        byte[] printDate = pageData.data;
        topMargin = PageDataBuilder.getTopMargin(printDate, pageData.pageWidth);
        bottomMargin = PageDataBuilder.getBottomMargin(printDate, pageData.pageWidth);
        // Printable height is the page minus both margins. For example, 400 - 20 - 30 gives 350
        // pixels.
        remainingLength = pageData.pageHeight - topMargin - bottomMargin ;
        // A bottom margin equal to the page height means no printed line was found. A single
        // 60-pixel blank line is sent instead, so the length checks below still pass.
        if (pageData.pageHeight == bottomMargin){
            // 空白页：用一段 60 像素的空数据代替
            topMargin = 30;
            remainingLength = 60;
            ArrayList groups = new ArrayList<>();
            ArrayList lines = new ArrayList<>();
            lines.add(PageDataBuilder.createBlankLine(remainingLength, (byte) 0, (byte) 0));
            groups.add(lines);
            transformPage = PageDataBuilder.buildPage(groups);
            transformPage.pageHeight = 60;
            transformPage.pageWidth = 30;
        }else {
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage", "重新组装打印数据开始");
            transformPage = toPageData(printDate , pageData.pageWidth, pageData.pageHeight, true, true);
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage", "重新组装打印数据结束");
        }

        try {
            this.wait(10);
        } catch (Exception ignored) {

        }

        // Checked after building, so a page whose margins exceed its height, or that leaves no
        // printable rows, fails with 6145 before anything is sent.
        if (topMargin > pageData.pageHeight || bottomMargin > pageData.pageHeight || remainingLength <= 0) {
            throw new PrinterException(6145);
        }

        if (totalPrintQuantity <= 0) {
            throw new PrinterException(24737);
        }
        try {
            // A pause that arrived before this point leaves the page unqueued and unsent.
            if (jobState.get() == 2) {
                PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
                return;
            }
            PrintPage finalTransformPage = transformPage;
            taskQueue.add(new QueuedTask("print_start") {
                @Override
                public void run() {
                    PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage",
                            "print_start Queue :" + jobState);
                    sendStartJob();
                    printPageNumber(finishedPageCount, totalPrintQuantity);
                }
            });

            // The command order matters: page start, top margin, size, copy count, line data, then
            // end page. Each step throws on a bad reply, which aborts the rest of the page.
            taskQueue.add(new QueuedTask("print_page") {
                @Override
                public void run() {
                    PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage",
                            "sendPageStart Queue :" + jobState);
                    sendPageStart();
                    printMarginTop(topMargin);
                    sendPageSize(finalTransformPage);
                    printTimes(pagePrintTask.remain);
                    sendPageData(finalTransformPage);
                    sendEndPage();

                }
            });

            // The first progress poll. It re-queues itself until the copies are finished, an error
            // occurs, or the state leaves 1.
            taskQueue.add(new QueuedTask("wait_progress") {
                @Override
                public void run() {
                    PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage",
                            "wait_progress Queue :" + jobState);
                    waitProgressResponse(true);
                }
            });

            // Also runs tasks appended while draining, such as re-queued polls and the pause or
            // cancel tasks added by other threads.
            while (!taskQueue.isEmpty()) {
                PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "printPage",
                        "printState :" + jobState);
                Runnable runnable = taskQueue.poll();
                runnable.run();
            }
        } catch (PrinterException e) {
            jobState.set(4);
            taskQueue.clear();
            handleException(e);
        }
    }

    /**
     * Writes every line of each group. After a group, if at least one full block height remains,
     * it subtracts that block and asks DataCheck for a check reply numbered i, starting at 1. A
     * trailing partial block gets no check. The local copy leaves the remainingLength field
     * unchanged for later use.
     */
    @Override
    public void sendPageData(PrintPage transformPage) {
        int remainingLength = this.remainingLength;
        int i = 1;
        PrintPage.LineGroup[] groupsList = transformPage.lineGroups;
        for (PrintPage.LineGroup lines : groupsList) {
            PrintPage.LineData[] dataList = lines.lines;
            for (PrintPage.LineData data : dataList) {
                writeLine(data);
            }
            if (remainingLength >= AbstractNiimbotPrintTask.blockHeight) {
                remainingLength -= AbstractNiimbotPrintTask.blockHeight;
                boolean returnCode = DataCheck.printCheckData200(outputStream, inputStream, i, jobState.get() == 0);
                if (!returnCode) {
                    jobState.set(4);
                    throw new PrinterException(1539);
                }
                i++;
            }

        }
    }

    /**
     * Skips sending when the state is already 1. On success it sets state 1, which also makes
     * sendStartJob skip its command from then on.
     */
    public void printPageNumber(int finishedPageCount,  int totalPrintQuantity) {
        if (jobState.get() == 1) {
            return;
        }
        int returnCode = DataSend.printPageNumberInstructionSend(finishedPageCount, totalPrintQuantity, outputStream, inputStream, callback);
        if (returnCode != 0) {
            jobState.set(4);
            throw new PrinterException(returnCode);
        }
        jobState.set(1);
    }

    /**
     * Sends the start command only while the state is not 1. A non-zero reply throws 2306 without
     * changing the state.
     */
    @Override
    public void sendStartJob() {

        if (jobState.get() != 1) {
            int returnCode;
            returnCode = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (returnCode != 0) {
                throw new PrinterException(2306);
            }
            LogFileUtils.d("PrintCache", "总开始成功");
        }


    }

    /**
     * Delegates to PageDataBuilder with 200 and this task's fixed bitmap width.
     */
    @Override
    public PrintPage toPageData(byte[] originData, int width, int height, boolean isAdjustArray, boolean isEnableLog) {
        return PageDataBuilder.build(originData, width, height, 200, this.getBitmapWidth(), isAdjustArray, isEnableLog);
    }

    /**
     * Clears the queue whatever the reply, which stops any pending progress polls. A non-zero
     * reply reports onError(5632, 3) and returns false, and the heartbeat is re-enabled in every
     * case.
     */
    @Override
    public boolean sendEndJob() {
        try {
            int res = DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            taskQueue.clear();
            if (res == 0) {
                return true;
            } else {
                if (callback != null) {
                    callback.onError(5632, 3);
                }
            }
        } finally {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
        return false;
    }

    /**
     * Sends remainingLength as the height, not the page's own height; for a blank page that value
     * is 60.
     */
    @Override
    public void sendPageSize(PrintPage transform) {
        int returnCode = DataSend.sendPageSize(remainingLength, transform.pageWidth, outputStream, inputStream, callback);
        if (returnCode != 0) {
            jobState.set(4);
            throw new PrinterException(returnCode);
        }
    }
    /**
     * 等待进度回调
     *
     */
    @Override
    public void waitProgressResponse(boolean isContinue) {
        // Does nothing without a pagePrintTask, or when continuing while the state is not 1.
        // Otherwise it reads one reply. A reply with a valid index updates progress, reports
        // carbonUsed and increments finishedPageCount. Then, unless the copies are finished or the
        // flag is false, it either throws for an abnormal code or queues another poll.
        PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitProgress",
                "begin" + "isContinue" + ":" + isContinue);
        if (null == pagePrintTask) {
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitProgress",
                    "null == pagePrintTask");
            return;
        }
        if (jobState.get() != 1 && isContinue) {
            return;
        }
        ProgressResponse progress = readProgress(isContinue);
        if (progress != null && -1 != progress.index) {
            // Progress is relative to copies finished before this run: an index of 7 with
            // finishedCount 5 sets 2.
            pagePrintTask.setQuantityProgress(progress.index - finishedCount);
            HashMap<String, Object> extras = new HashMap<>(1);
            // 碳粉用量为 remainingLength 换算成的毫米数
            extras.put("carbonUsed", pixelsToMm(remainingLength));
            reportProgressWithExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount(),
                    extras);
            postEmpty(pixelsToMm(remainingLength));
            finishedPageCount++;
            if (pagePrintTask.isFinished()) {
                updateFinishedCount();
            } else {
                if (!isContinue) {
                    return;
                }
                if (progress.abnormalCode != 0) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    // The abnormal code is shifted into the high byte, so code 3 becomes error
                    // 768.
                    throw new PrinterException(progress.abnormalCode << 8);
                } else {
                    taskQueue.add(new QueuedTask("wait_progress") {
                        @Override
                        public void run() {
                            waitProgressResponse(true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Waits for input, then reads every available byte in one go and parses a page index. It also
     * records the highest-numbered abnormal pattern (1 to 8) found in the bytes. With a valid
     * index it returns the progress and its code. Without one, it throws for the lowest matching
     * pattern, or returns null when none match.
     */
    @Override
    public ProgressResponse readProgress(boolean isContinue) {
        try {
            waitPrintQuantityResponse2(0, 0, isContinue);
            byte[] response = new byte[inputStream.available()];
            DataSend.readData(inputStream, response);
            ProgressResponse progress = parsePrintQuantity(response);
            PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitPrintQuantityResponse",
                    "progress is null " + (progress.index == -1));
            for (int i = 1; i <= 8; i++) {
                byte[] data = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(response, data)) {
                    progress.abnormalCode = i;
                }
            }
            if (progress.index != -1) {
                LogFileUtils.d("P1PrintTask","P1S打印进度: " + progress.toString());

                return progress;
            }
            // Reached only without a valid index, so an abnormal reply alone fails the job with
            // code i << 8.
            for (int i = 1; i <= 8; i++) {
                byte[] data = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(response, data)) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    throw new PrinterException(i << 8);
                }
            }
        } catch (IOException e) {
            jobState.set(4);
            throw new PrinterException(5632);

        }
        PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitPrintQuantityResponse",
                "progress return null");
        return null;
    }

    /**
     * 轮询输入流直到有数据，每次间隔 40ms，最多 500 次
     */
    @SneakyThrows
    public void waitPrintQuantityResponse2(int retryCount, int availableLength, boolean isContinue) {
        // Polls available() every 40 ms for up to 500 tries, about 20 seconds. Once data appears,
        // one more 40 ms sleep runs before the loop exits. A timeout throws 5644 only while the
        // state is 1, and otherwise returns quietly. An interrupt marks the job failed, restores
        // the interrupt flag and returns.
        PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        while (availableLength == 0) {
            availableLength = inputStream.available();
            retryCount++;
            try {
                if (retryCount <= 500) {
                    Thread.sleep(40);
                    continue;
                }
                PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitPrintQuantityResponse", "timeout");
                if (jobState.get() == 1) {
                    jobState.set(4);
                    throw new PrinterException(5644);
                }
            } catch (InterruptedException e) {
                jobState.set(4);
                PrintLog.logDebug(PrintTaskV3.class.getSimpleName(), "waitPrintQuantityResponse", "InterruptedException");
                Thread.currentThread().interrupt();
            }
            break;
        }
    }

    /**
     * 消耗的纸张碳粉
     */
    public double pixelsToMm(double consumeHeight) {
        // Divides by 11.81 and rounds up at two decimals: 60 pixels gives 5.0804, which becomes
        // 5.09.
        double rate =  11.81;
        BigDecimal bigDecimal = new BigDecimal(consumeHeight / rate).setScale(2,
                BigDecimal.ROUND_CEILING);
        return bigDecimal.doubleValue();
    }
    /**
     * Finds the page-number reply marker and reads the two bytes at offsets 4 and 5 as a
     * big-endian number, so 0x01 0x02 gives 258. When the marker is absent or too close to the
     * end, the index stays -1. The abnormal code array is always empty here.
     */
    public final ProgressResponse parsePrintQuantity(byte[] printQuantity) {
        int index;
        PrintLog.logInfo("P1PrintTask", "checkPrintQuantity",
                "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(printQuantity));
        int pageNumber = -1;
        if ((index = indexOf(printQuantity , PrinterConstants.pageNumberQueryResponse , 0, printQuantity.length)) != -1 && index + 5 < printQuantity.length) {
            pageNumber = (ByteUtil.byte2int((byte) printQuantity[index + 4]) << 8) + ByteUtil
                    .byte2int((byte) printQuantity[index + 5]);
        }
        PrintLog.logInfo("P1PrintTask", "checkPrintQuantity",
                "SDK-功能测试-解析页码数据-解析完成页码为:" + pageNumber);
        return new ProgressResponse(pageNumber, new byte[0]);
    }

    /**
     * Draws using the pixel size set by the geometry startJob.
     */
    @Override
    public void startPage(Canvas canvas, int pageNumber) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, pageNumber);
    }

    /**
     * Keeps only the latest rendered page in pageBitmaps.
     */
    @Override
    public void endPage(int pageNumber) {
        pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, pageNumber);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }
    /**
     * Resets DataSend's cancel flag and the copy count to 1, raises the top margin to at least 3
     * mm, and stores the page size in pixels: 50 mm wide gives 590.5, which becomes 591.
     */
    @Override
    public void startJob(double widthMM, double heightMM, int orientation, double marginTop, double marginBottom, double marginLeft, double marginRight) {
        DataSend.sCancelJob = false;
        totalPrintQuantity = 1;
        if (marginTop < 3){
            marginTop = 3;
        }
        mm2Pix(marginTop);
        mm2Pix(marginLeft);
        mm2Pix(marginBottom);
        mm2Pix(marginRight);
        pageWidth = mm2Pix(widthMM);
        pageHeight = mm2Pix(heightMM);
    }

    /**
     * After the parent setup, clears any leftover queued tasks and restarts the page count at 0,
     * so the first page-number command starts from zero.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream mInputStream, OutputStream mOutputStream) {
        super.startJob(callback, mInputStream, mOutputStream);
        taskQueue.clear();
        finishedPageCount = 0;
    }
}
