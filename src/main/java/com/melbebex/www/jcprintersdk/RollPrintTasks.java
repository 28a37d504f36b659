/*
 * Runs one print job on a roll printer over a pair of byte streams. printPage sends the start-job,
 * optional RFID, page size, copy count, bitmap and end-page requests, then polls for progress
 * frames until the page's copies are done. The job state is an integer in jobState, guarded by
 * lock, and pause, cancelJob and endJob read it to decide whether to cancel on the printer, drain
 * the last progress reply, or send end-job. Progress frames become ProgressResponse values, offset
 * by finishedCount so counts carry across a pause, and are reported with the label length and any
 * RFID string. An error frame seen in any reply ends the job by raising PrinterException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

public class RollPrintTasks extends AbstractNiimbotPrintTask {

    /**
     * Created lazily in getInstance; volatile so the double-checked lock hands other threads a
     * fully built object.
     */
    public static volatile RollPrintTasks instance;
    /**
     * Page tasks whose printed count is already folded into finishedCount; the set lets
     * updateFinishedCount add each task at most once, even when both the progress handler and
     * waitProgressResponse see it finish.
     */
    public final HashSet<com.melbebex.www.jcprintersdk.PrintProgress> countedJobs = new HashSet<>();
    /**
     * Cleared by cancelJob, and by printPage when the state has changed before page data could be
     * sent.
     */
    public LinkedBlockingDeque<QueuedTask> taskQueue =
            new LinkedBlockingDeque<>();
    /**
     * Offset subtracted from the printer's progress index. It grows as tasks complete, goes
     * negative after a pause (see saveFinishedCount), and is reset to 0 by startJob, cancelJob and
     * clearState.
     */
    public int finishedCount = 0;

    public static RollPrintTasks getInstance() {
        if (instance == null) {
            synchronized (RollPrintTasks.class) {
                if (instance == null) {
                    instance = new RollPrintTasks();
                }
            }
        }
        return instance;
    }

    /**
     * Handles a progress frame that arrives among another request's replies and does the same work
     * as one pass of waitProgressResponse. For example, index 7 with finishedCount 5 passes 2 to
     * setQuantityProgress. A finished page folds its count in and sets state 5.
     */
    public final void handleProgressPacket(DataFrame pkt) {
        ProgressResponse progressResponse = parseProgress(pkt.toBytes());
        if (progressResponse != null) {
            int remain = progressResponse.index - finishedCount;
            pagePrintTask.setQuantityProgress(remain);
            // This is the label length along the feed: at 90 or 270 degrees of rotation the width
            // runs along the paper, so the width is used instead of the height.
            double length =
                    pageData.rotation == 90 || pageData.rotation == 270 ? pageData.labelWidth : pageData.labelHeight;
            postEmpty(length);
            HashMap<String, Object> params = new HashMap<>(1);
            if (!TextUtils.isEmpty(progressResponse.rfid)) {
                params.put("rfid", progressResponse.rfid);
            }
            params.put("carbonUsed", length);
            reportProgressWithExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount(), params);
            if (pagePrintTask.isFinished()) {
                updateFinishedCount();
                jobState.set(5);
            }
        }
    }

    public final void sendPageSize(int height, int pixelWidth) {
        int code = DataSend.sendPageSize(pixelWidth,
                height,
                outputStream,
                inputStream, callback);
        // A -3 reply is mapped to its own error code; any other non-zero code is raised unchanged.
        if (code == -3) {
            throw new JCPrinter.PrinterException(6144);
        } else if (code != 0) {
            throw new JCPrinter.PrinterException(code);
        }
    }

    /**
     * Used only for printer types 2050 and 2052. A failed write does not stop the job: a non-zero
     * reply or an IOException only logs "fail", and only -3 raises.
     */
    public final void sendRfidWrite(byte[] rfidValue) {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "sendWriteRFID",
                ByteUtil.toHexLog(rfidValue));
        try {
            int code = DataSend.sendWriteRFID(rfidValue, outputStream, inputStream, callback);
            if (code == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (code == 0) {
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "sendWriteRFID", "success");
                return;
            }
        } catch (IOException e) {
        }
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "sendWriteRFID", "fail");
        LogFileUtils.d("B32PrintTask", "write RFID fail");
    }


    /**
     * 取消打印单前任务
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, com.melbebex.www.jcprintersdk.callback.PrintCallback callback) {
        // Under the lock, a running job (state 1) gets a cancel request and moves to state 3
        // (PRINT_STATE_CANCEL). The state read there then picks the cleanup path below, outside
        // the lock.
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                "begin");

        int curState;
        synchronized (lock) {
            PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                    "synchronized begin");
            curState = jobState.get();
            if (curState == 1) {
                // 调用取消打印
                cancelPrint();
                jobState.set(3);
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                        "set state:PRINT_STATE_CANCEL");
            }
            PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                    "synchronized end");
        }
        // After a pause (state 6) end-job was already sent, so the state is just reset to 0.
        // States 4 and 5 send end-job directly. State 3 first drains one last progress reply,
        // ignoring its errors, so the final count is reported before end-job.
        if (curState == 6) {
            jobState.set(0);
        } else if (jobState.get() == 4
                || jobState.get() == 5) {
            endJob(outputStream, inputStream, callback);
            jobState.set(0);
        } else if (jobState.get() == 3) {
            if (pagePrintTask != null && !pagePrintTask.isFinished()) {
                try {
                    waitProgressResponse(false);
                } catch (JCPrinter.PrinterException ignored) {
                }
            }
            endJob(outputStream, inputStream, callback);
            jobState.set(0);
        }
        // This runs for every state, including 0 and 2, which match none of the branches above.
        clearState();
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        taskQueue.clear();
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "cancelJob",
                "end");
        return true;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, com.melbebex.www.jcprintersdk.callback.PrintCallback callback) {
        // Returns at once when the state is already 0, so a second call sends nothing. Otherwise
        // the state goes to 0 whenever sendEndJob does not throw, even if it returned false, and
        // the heartbeat is turned back on in every case.
        synchronized (lock) {
            if (jobState.get() == 0) {
                return true;
            }
        }
        try {
            sendEndJob();
            jobState.set(0);
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
            return false;
        } finally {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
        return true;
    }

    @Override
    public void printPage() {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "printPage",
                "method begin");
        DataProcess.setIgnoredErrors(new byte[]{});
        // The heartbeat stays off from here until endJob, pause or cancelJob turns it back on.
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        // A pause requested before the job started (state 2) makes this call do nothing.
        if (jobState.get() == 2) {
            PrintLog.logDebug(com.melbebex.www.jcprintersdk.PrintTaskV3.class.getSimpleName(), "printPage", "开始任务之前点击了暂停");
            return;
        }
        try {
            synchronized (lock) {
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "printPage", "start print begin");
                int printState = this.jobState.get();
                // Only an idle job (0) or one whose last page finished (5) may start. printedCount
                // resets only from 0, so a continued job keeps counting.
                if (printState == 0 || printState == 5) {
                    if (this.jobState.get() == 0) {
                        printedCount = 0;
                    }
                    this.jobState.set(1);
                    PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "printPage", "send page data begin");
                    int sState = this.jobState.get();
                    if (sState == 1) {
                        // The whole sequence (start job, RFID, page size, copy count, bitmap, end
                        // page) is sent while holding the lock, so pause and cancel cannot slip
                        // their own requests in between. sendEndPage returns once the printer
                        // accepts the page or its retries run out.
                        sendStartJob();
                        if (pagePrintTask.payload != null && pagePrintTask.payload.length > 0) {
                            switch (JCPrinter.printerType) {
                                case 2050:
                                case 2052:
                                    //写入rfid
                                    sendRfidWrite(pagePrintTask.payload);
                                    break;
                            }
                        }
                        sendPageSize(pageData.pageHeight, pageData.pageWidth);
                        sendPrintTimes(pagePrintTask.remain);
                        sendPageData(pageData);
                        sendEndPage();
                        try {
                            // wait releases the lock for up to 10 ms, which lets a thread blocked
                            // in pause or cancel get in.
                            lock.wait(10);  // 发送数据完毕之后等待一段时间
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "printPage",
                                "send page data end");
                    } else {
                        PrintLog.logError(RollPrintTasks.class.getSimpleName(), "printPage",
                                "failed to send page data cause of wrong state:" + sState);
                        taskQueue.clear();
                    }
                } else {
                    PrintLog.logError(RollPrintTasks.class.getSimpleName(), "printPage",
                            "failed to start print cause of wrong state:" + printState);
                    return;
                }
            }
            // Polling happens outside the lock, so pause and cancel can change the state while
            // progress is awaited.
            if (jobState.get() == 1) {
                waitProgressResponse(true);
            }
        } catch (JCPrinter.PrinterException e) {
            // Any printer error marks the job failed (state 4) before it is reported through
            // handleException.
            jobState.set(4);
            handleException(e);
        }
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "printPage", "end");
    }

    /**
     * 确认是否结束任务
     */
    @Override
    public boolean sendEndJob() {
        // Sends the print-finish request up to 20 times. A command -12 frame whose first payload
        // byte is 1 ends the loop with true; a first byte of 0 sleeps 500 ms and retries. Error
        // and progress frames in the same reply are handled along the way. An empty reply or an
        // IOException raises 5632, and running out of tries returns false.
        boolean isFinishedInstruction;
        for (int j = 0; j < 20; j++) {
            try {
                isFinishedInstruction = false; //没有收到打结是否完毕指令
                DataFrame[] resp = DataSend.sendRequest(10, outputStream, inputStream,
                        PrinterConstants.printFinishInstruction);
                if (resp.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                for (DataFrame packet : resp) {
                    if (packet.command == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.command == -32) {
                        handleProgressPacket(packet);
                    }
                    if (packet.command == -12) {
                        byte[] data = packet.payload;
                        if (data != null) {
                            if (data[0] == 1) {
                                isFinishedInstruction = true; //收到打印是否完成指令，即已经发完打指令
                            } else if (data[0] == 0) {
                                SystemClock.sleep(500);
                                // Leaves the frame loop, so later frames in this reply are never
                                // examined.
                                break;
                            }
                        }
                    }
                }
                if (isFinishedInstruction) {
                    return true;
                }

            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    /**
     * 确认是否打印完一页图纸
     */
    @Override
    public void sendEndPage() {
        // Uses the same retry pattern as sendEndJob, with the page-finish request, up to 10 tries,
        // and command -28. If no try succeeds it returns without error, and printPage goes on to
        // poll for progress.
        boolean ifSentIntOver;
        for (int j = 0; j < 10; j++) {
            try {
                ifSentIntOver = false; //没有收到打结是否完毕指令
                DataFrame[] resp = DataSend.sendRequest(10, outputStream, inputStream,
                        PrinterConstants.pageFinishInstruction);
                if (resp.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                for (DataFrame packet : resp) {
                    if (packet.command == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.command == -32) {
                        handleProgressPacket(packet);
                    }
                    if (packet.command == -28) {
                        byte[] data = packet.payload;
                        if (data != null) {
                            if (data[0] == 1) {
                                ifSentIntOver = true; //收到可以发打印指令，即已经发完当前页图
                            } else if (data[0] == 0) {
                                SystemClock.sleep(500);
                                break;
                            }
                        }
                    }
                }
                if (ifSentIntOver) {
                    return;
                }

            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
    }

    /**
     * Uses the same pattern with the cancel request and command -48: true on a first byte of 1,
     * false after 10 tries. The callers shown ignore the result.
     */
    public boolean cancelPrint() {
        PrintLog.logInfo(RollPrintTasks.class.getSimpleName(), "cancelPrint", "call method");
        for (int j = 0; j < 10; j++) {
            try {
                boolean isPrintFinish = false; //没有收到打结是否完毕指令
                DataFrame[] resp = DataSend.sendRequest(10, outputStream, inputStream,
                        PrinterConstants.printCancelInstruction);
                if (resp.length == 0) {
                    throw new JCPrinter.PrinterException(5632);
                }
                for (DataFrame packet : resp) {
                    if (packet.command == -37) {
                        checkAbnormalResponse(packet.toBytes());
                    }
                    if (packet.command == -32) {
                        handleProgressPacket(packet);
                    }
                    if (packet.command == -48) {
                        byte[] data = packet.payload;
                        if (data != null) {
                            if (data[0] == 1) {
                                isPrintFinish = true; //收到打印是否完成指令，即已经发完打印指令
                            } else if (data[0] == 0) {
                                SystemClock.sleep(500);
                                break;
                            }
                        }
                    }
                }
                if (isPrintFinish) {
                    return true;
                }
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    /**
     * Drops the page task, so any later waitProgressResponse returns at once.
     */
    public void clearState() {
        countedJobs.clear();
        finishedCount = 0;
        pagePrintTask = null;
    }

    public void saveFinishedCount() {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "saveFinishedCount",
                "begin");
        // Called by pause. A page stopped partway stores minus its printed count: 3 of 10 printed
        // gives -3, so a later progress index of 2 yields 2 - (-3) = 5. A finished or missing task
        // leaves 0.
        countedJobs.clear();
        finishedCount = 0;
        if (pagePrintTask != null && !pagePrintTask.isFinished()) {
            finishedCount = -pagePrintTask.getPrintedCount();
        }
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "saveFinishedCount",
                "finishedPrintCount is" + finishedCount);
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "saveFinishedCount",
                "end");
    }

    public void updateFinishedCount() {
        // Set.add returns false for a task already counted, which keeps a finished page from being
        // added twice.
        if (pagePrintTask != null && countedJobs.add(pagePrintTask)) {
            finishedCount += pagePrintTask.getPrintedCount();
        }
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "updateFinishedCount",
                "finishedPrintCount: " + finishedCount);
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // A running job is cancelled on the printer and set to 2 under the lock; the state read
        // afterwards picks the path below.
        synchronized (lock) {
            if (jobState.get() == 1) {
                cancelPrint();
                jobState.set(2);
            }
        }
        int curState = jobState.get();
        // An idle job (0) counts as a successful pause and moves to 2. A job already paused (6) or
        // cancelled (3) reports failure through onPause(false).
        if (curState == 6 || curState == 3 || curState == 0) {
            if (curState == 0) {
                if (callback != null) {
                    callback.onPause(true);
                }
                jobState.set(2);
            } else {
                if (callback != null) {
                    callback.onPause(false);
                }
                PrintLog.logError(RollPrintTasks.class.getSimpleName(), "pause",
                        "fail to pause cause of wrong state: state" + curState);
            }
        } else {
            // States 2, 4 and 5 reach this path. For state 2, one last progress reply is drained,
            // with its errors ignored, before end-job is sent.
            if (curState == 2) {
                if (pagePrintTask != null && !pagePrintTask.isFinished()) {
                    try {
                        waitProgressResponse(false);
                    } catch (JCPrinter.PrinterException ignored) {
                    }
                }
            }
            PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "pause",
                    "send endJob state: state " + curState);
            synchronized (lock) {
                //等待进度回复
                if (curState == 1) {
                    waitProgressResponse(false);
                }
                endJob(outputStream, inputStream, callback);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                // saveFinishedCount must run while pagePrintTask still holds the partial count.
                // State 6 then makes cancelJob skip end-job and makes printPage refuse to start.
                saveFinishedCount();
                jobState.set(6);
                if (callback != null) {
                    callback.onPause(true);
                }
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "pause",
                        "end");
            }
        }
    }

    @Override
    public void startJob(
            @NonNull com.melbebex.www.jcprintersdk.callback.PrintCallback callback, InputStream inputStream,
            OutputStream outputStream) {
        super.startJob(callback, inputStream, outputStream);
        // The counting offset is reset after the parent's start, so a new job's progress index is
        // used as is.
        countedJobs.clear();
        finishedCount = 0;
    }

    /**
     * Reads and reports one progress reply, allowing up to 3 empty reads, and stops early once the
     * state is 3 or 4. With hasNext it calls itself again while the state stays 1, so polling
     * continues until the task finishes (state 5), fails or is cancelled.
     */
    public void waitProgressResponse(boolean hasNext) {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(),
                "waitProgressResponse", "begin isContinue:" + hasNext);
        if (pagePrintTask == null) {
            return;
        }
        // A finished task folds its count into finishedCount and sets state 5, which ends the
        // recursion because the state is no longer 1.
        if (pagePrintTask.isFinished()) {
            updateFinishedCount();
            synchronized (lock) {
                jobState.set(5);
                return;
            }
        } else {
            int retry = 0;
            while (retry < 3 &&
                    jobState.get() != 3 &&
                    jobState.get() != 4) {
                ProgressResponse resp = readProgress(hasNext);
                if (resp == null) {
                    retry++;
                    continue;
                }
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "waitProgressResponse",
                        "progress:" + resp.toString());
                // For example, index 4 with finishedCount 0 passes 4, and index 2 after a pause at
                // -3 passes 5.
                pagePrintTask.setQuantityProgress(resp.index - finishedCount);
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "waitProgressResponse",
                        "progress response:" + resp.index + ", " + "task remain quantity:" +
                                pagePrintTask.remain);
                double length = pageData.rotation == 90 || pageData.rotation == 270 ? pageData.labelWidth
                        : pageData.labelHeight;
                postEmpty(length);
                HashMap<String, Object> params = new HashMap<>(1);
                if (!TextUtils.isEmpty(resp.rfid)) {
                    params.put("rfid", resp.rfid);
                }
                params.put("carbonUsed", length);
                reportProgressWithExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount(),
                        params);
                break;
            }
        }
        if (hasNext && jobState.get() == 1) {
            waitProgressResponse(true);
        }
    }

    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // No error codes are ignored for this printer; printPage also clears the byte-level ignore
        // list.
        return new HashSet<>();
    }

    /**
     * Blocks in waitPrintQuantityResponse until bytes arrive or the wait gives up, then reads
     * everything available and raises on any error frame before parsing. Returns null when nothing
     * arrived or no frame carried progress.
     */
    public ProgressResponse readProgress(boolean wait) {
        try {
            waitPrintQuantityResponse(0, 0, wait);
            if (inputStream.available() > 0) {
                byte[] resp = new byte[inputStream.available()];
                DataSend.readData(inputStream, resp);
                checkAbnormalResponse(resp);
                return parseProgress(resp);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new JCPrinter.PrinterException(5632);
        }

    }

    /**
     * Polls available() about every 50 ms, giving up after 150 polls (about 7.5 s); giving up
     * raises 5644 only while the state is still 1. With isContinue set and the state at 2, 3 or 4,
     * it stops after 50 polls (about 2.5 s). A non-zero available argument skips waiting
     * altogether.
     */
    public void waitPrintQuantityResponse(int waitTimes, int available, boolean isContinue)
            throws IOException {
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "waitPrintQuantityResponse",
                "wait begin, printState: " + jobState);
        while (available == 0) {
            int printState = this.jobState.get();
            if ((printState == 2 ||
                    printState == 3 ||
                    printState == 4)
                    && isContinue && waitTimes >= 50) {
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "waitPrintQuantityResponse",
                        "wait interrupt, printState: " + this.jobState);
                break;
            }
            available = inputStream.available();
            waitTimes++;
            if (waitTimes > 150) {
                if (this.jobState.get() == 1) {
                    PrintLog.logDebug(RollPrintTasks.class.getSimpleName(),
                            "waitPrintQuantityResponse", "wait timeout");
                    throw new JCPrinter.PrinterException(5644);
                }
                break;
            } else {
                synchronized (lock) {
                    try {
                        // Waiting on lock instead of sleeping releases it, so pause or cancel can
                        // take the lock in the meantime.
                        lock.wait(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "waitPrintQuantityResponse",
                "wait end, printState: " + jobState);
    }

    public final void checkAbnormalResponse(byte[] response) {
        // Abnormal patterns 1 to 8 map to error i << 8, so pattern 3 raises 768, and only this
        // range sets errorOccurred. Patterns 10, 14 and 15 have fixed codes. The first match wins,
        // and every match sets state 4.
        for (int i = 1; i <= 8; i++) {
            if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(i))) {
                jobState.set(4);                          //任务已是异常状态
                PrinterConstants.errorOccurred = true;
                throw new JCPrinter.PrinterException(i << 8);
            }
        }
        if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(10))) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(5120);
        }
        if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(14))) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(3328);
        }
        if (DataCheck.isContainData(response, DataGenerator.generateAbnormalResponse(15))) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(3072);
        }
    }

    public final ProgressResponse parseProgress(byte[] data) {
        // Returns on the first progress frame (command -32). The index is big-endian from the
        // first two payload bytes, so 0x01 0x02 gives 258. A 14-byte payload also carries 12 RFID
        // bytes. A 2-byte frame returns null at once when this page writes RFID on type 2050 or
        // 2052, so those jobs count only progress frames that carry RFID.
        DataFrame[] frames = DataFrame.parseFrames(data);
        for (DataFrame frame : frames) {
            if (frame.command == -32) {
                if (frame.payload.length == 2) {
                    if (pagePrintTask.payload != null && pagePrintTask.payload.length > 0) {
                        if (JCPrinter.printerType == 2050 || JCPrinter.printerType == 2052) {
                            return null;
                        }
                    }
                    return new ProgressResponse(
                            (ByteUtil.byte2int(frame.payload[0]) << 8) + ByteUtil
                                    .byte2int(frame.payload[1]),
                            new byte[0]);
                } else if (frame.payload.length == 14) {
                    return new ProgressResponse(
                            (ByteUtil.byte2int(frame.payload[0]) << 8) + ByteUtil
                                    .byte2int(frame.payload[1]), Arrays.copyOfRange(frame.payload, 2, 14));
                }
            } else if (frame.command == -58) {
                // A command -58 frame is only logged and changes nothing.
                PrintLog.logDebug(RollPrintTasks.class.getSimpleName(), "byteToProgress", "reset timeout");
            }
        }
        return null;
    }

    @Override
    public int[] getTrimmingBounds(int direction, int returnCode, double length, double width) {
        int padding3 = BitmapFileUtils
                .getTrimming(returnCode, (int) length, (int) width,
                        BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        // When getTrimming reports a positive amount, the second and fourth bounds both get it.
        // The third bound is always the crop offset for the direction, converted to pixels.
        return padding3 > 0 ? new int[]{0, padding3, mm2Pix(
                getCropOffset(direction)),
                padding3} : new int[]{0, 0, mm2Pix(getCropOffset(direction)), 0};
    }

    @Override
    public PrintPage toPageData(byte[] bitmapData, int imgWidth, int imgHeight,
                                   boolean canTrimming, boolean hasPadding) {
        // Trimming and padding are forced off, whatever the caller passes.
        return super.toPageData(bitmapData, imgWidth, imgHeight, false, false);
    }

    @Override
    public int getBitmapWidth() {
        // This fixed bitmap width is also passed to getTrimming in getTrimmingBounds.
        return 856;
    }

    @Override
    public float getDensity() {
        return 11.81F;
    }

    public static abstract class QueuedTask implements Runnable {

        public QueuedTask(String tag) {

        }
    }

    /**
     * Holds one parsed progress frame. rfid is the string form of the RFID bytes, built from an
     * empty array when the frame carried none.
     */
    public static class ProgressResponse {

        public String rfid;
        public int retryCount = 0;
        public int index;
        /**
         * Printer error code that came with the progress, 0 for none.
         */
        public int abnormalCode;

        public ProgressResponse(int index, byte[] rfid) {
            this.index = index;
            this.rfid = ByteUtil.convertRFIDBytesToString(rfid);
        }

        @NonNull
        @Override
        public String toString() {
            return "index:" + index + "rfid:" + rfid;
        }
    }
}
