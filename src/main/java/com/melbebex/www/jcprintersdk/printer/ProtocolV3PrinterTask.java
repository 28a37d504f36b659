/*
 * Runs a page-by-page print job over the task's output and input streams and throttles raster
 * writes against a buffer budget reported by the printer. printPage resets the job state and
 * starts a single-thread executor. That thread sends the job start, asks the data callback for the
 * first page, then polls progress until the job leaves the active states. Each page arrives
 * through sendPage, which queues its PrintProgress in pageTasks and sends page start, size,
 * line-group data and page end before requesting the next page. Progress replies update lastPage,
 * sparePacket and the current pagePrintTask. jobState and stateLock coordinate the feeding thread,
 * the polling thread and pause, resume and cancel, while DataSend.sendDataLock serialises each
 * request/reply exchange.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrintProgress;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

// jobState: 0 初始 1 开始 2 暂停 3 取消 4 异常终止
public abstract class ProtocolV3PrinterTask extends AbstractNiimbotPrintTask {
    /**
     * Copy count announced in the job-start request; it drops by one for each printed page the
     * printer reports, so a restart through resume announces only what is left.
     */
    public int totalQuantity;
    /**
     * Remaining buffer budget, in the same units as packetSize: printPage resets it to maxPacket,
     * each written line group subtracts packetSize, and progress replies overwrite it. It is
     * volatile because the polling thread writes it while the sending thread reads it.
     */
    public volatile int sparePacket;
    /**
     * Line-group size, used both when pages are built in toPageData and as the budget step in
     * sendPageData.
     */
    public int packetSize = 200;
    /**
     * Set from the option argument of setPacketSize; pages taller than this are sent once per
     * copy, and it is also the starting budget.
     */
    public int maxPacket = 0;
    /**
     * Set when a resume completes; handleException waits one second first if an error arrives less
     * than 1000 ms after it.
     */
    public long lastStateTime;
    /**
     * Byte size of each write when chunkMode is 1; a zero value is replaced by 200 before use.
     */
    public int sendChunkSize = 1024;
    /**
     * 模式 1:分包 0: 不分包
     */
    public int chunkMode = 1;
    /**
     * When set, the active-state polling pause grows from 50 ms to 2000 ms.
     */
    public boolean slowMode = false;

    /**
     * Consecutive all-zero 30-byte progress replies; five in a row end the job with 5632, and any
     * other reply resets the count to zero.
     */
    public int emptyCount = 0;
    public NeedDataCallBack dataCallBack;

    /**
     * Polls in state 1 without a page change; a page change resets it, and a value above 200
     * raises 5644. In the polling loop it is incremented both inside the single poll and after it,
     * so each pass adds two.
     */
    public int timeoutCount = 0;
    /**
     * Single-thread pool running job start and progress polling; printPage replaces it, and
     * cancelJob shuts it down with interruption.
     */
    public ThreadPoolExecutor executor;

    /**
     * Tasks sent and not yet reported finished, in send order; when the current task finishes, the
     * head of this list becomes current.
     */
    public ArrayList<PrintProgress> pageTasks = new ArrayList<>();

    /**
     * Last page counter read from the printer; the difference from the new reading gives the
     * number of copies just printed. For example, 3 followed by 5 means two copies.
     */
    public volatile int lastPage = 0;

    /**
     * Called once per page by the data supplier. It queues the task under stateLock, then sends it
     * outside the lock so that pause and cancel can take stateLock during the transfer. It then
     * asks for the next page unless the job stopped in the meantime.
     */
    public void sendPage(PrintProgress task) {
        synchronized (stateLock) {
            // Only the first task after a reset becomes current here; later tasks are promoted by
            // the progress handlers when the current one finishes.
            if (this.pagePrintTask == null) {
                this.pagePrintTask = task;
            }
            if (task == null) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "sendPageData", "无数据");
                return;
            }
            PrintLog.logDebug("ProtocolV3PrinterTask", "sendPageData",
                    "printTask:" + task.toString() + " page_height:" + ((PrintPage) task.owner).pageHeight + "   maxPacket:" + maxPacket);
            // A task that arrives after an error is returned through onError instead of being
            // queued.
            if (jobState.get() == 4) {
                ArrayList<PrintProgress> list = new ArrayList<>();
                list.add(task);
                dataCallBack.onError(new ArrayList<>(list));
                return;
            }
            pageTasks.add(task);
        }
        // Data is sent only in states other than 0, 3 and 4; otherwise the task stays queued with
        // nothing sent.
        if (jobState.get() != 0 && jobState.get() != 3 && jobState.get() != 4) {
            try {
                // A page taller than maxPacket is sent in full once per copy, and each transfer
                // declares quantity 1 in sendPageSize. For example, with maxPacket 300, height 500
                // and quantity 3, it makes three transfers. A shorter page is sent once with its
                // full quantity declared.
                if (((PrintPage) task.owner).pageHeight > maxPacket) {
                    for (int i = 0; i < task.quantity; i++) {
                        if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                            return;
                        }
                        sendPageInfo(task);
                    }
                } else {
                    sendPageInfo(task);
                }
                if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                    return;
                }
                // The next page is requested only after this page's end was acknowledged and only
                // while the job is still active.
                dataCallBack.need();
            } catch (JCPrinter.PrinterException e) {
                handleException(e);
            }
        }
    }

    /**
     * Sends one copy's frame sequence. Page start and size go out under stateLock, line data goes
     * out without it, and page end goes out under the lock again.
     */
    public void sendPageInfo(PrintProgress task) {
        synchronized (stateLock) {
            PrintLog.logDebug("ProtocolV3PrinterTask", "sendPageInfo", "获得printLock锁");
            // Waits out a pause while holding stateLock. The 10 ms wait releases the monitor, so
            // resume, which sets state 1 under the same lock, can get in.
            while (jobState.get() == 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    stateLock.wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + jobState.get());
                return;
            }
            sendPageStart();
            sendPageSize(task);
        }
        // Data is sent outside stateLock because sendPageData can wait a long time for buffer
        // space; pause and cancel can take the lock meanwhile.
        sendPageData((PrintPage) task.owner);
        synchronized (stateLock) {
            // If the job stopped during the data transfer, the page end is not sent.
            if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "sendPageInfo", "state： " + jobState.get());
                return;
            }
            sendEndPage();
        }
    }

    /**
     * Declares height, width and copy count for the page; any non-zero reply result raises 5642.
     */
    public void sendPageSize(PrintProgress pt) {
        PrintPage fixPageData = (PrintPage) pt.owner;

        int result;
        int quantity = pt.quantity;
        // Must agree with the per-copy loop in sendPage: tall pages always declare a single
        // copy here.
        if (fixPageData.pageHeight > maxPacket) {
            quantity = 1;
        }
        synchronized (DataSend.sendDataLock) {
            result = DataSend.sendPageSize(fixPageData.pageHeight, fixPageData.pageWidth, quantity, outputStream, inputStream, callback);
            if (result != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * 取消任务
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug("ProtocolV3PrinterTask", "cancelJob", "call method");
        // The cancel flag and state 3 are set before taking stateLock. This lets a sender stuck in
        // the pause wait leave it, and stops sending loops at their next state check.
        DataSend.sCancelJob = true;
        jobState.set(3);
        synchronized (stateLock) {
            PrintLog.logDebug("ProtocolV3PrinterTask", "cancelJob", "获得printLock锁");
            try {
                // Sends job end, then interrupts the executor thread, then pauses one second. Any
                // exception among these is printed and skipped, so cancel still returns true.
                sendEndJob();
                if (null != executor) {
                    executor.shutdownNow();
                }

                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.logDebug("ProtocolV3PrinterTask", "cancelJob", "end " + jobState);
            // The heartbeat is turned back on without condition, whereas printPage turns it off
            // only when isAutoUnlock() is true.
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            // With no current task, later progress readings advance lastPage without per-copy
            // accounting.
            pagePrintTask = null;
            return true;
        }
    }

    /**
     * 作业结束
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // Clearing the current task lets the first sendPage of a later job adopt its own task.
        pagePrintTask = null;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void printPage() {
        // With no output stream yet, it waits 100 ms once and then continues either way.
        if (null == outputStream) {
            SystemClock.sleep(100);
        }
        try {
            DataProcess.setIgnoredErrors(new byte[0]);
            if (isAutoUnlock()) {
                PrintStateManager.getInstance().setHeartbeatEnabled(false);
            }
            // Progress state is reset under stateLock so that sendPage, which queues under the
            // same lock, cannot add to a half-cleared list.
            synchronized (stateLock) {
                lastPage = 0;
                pageTasks.clear();
                sparePacket = maxPacket;
                // Any earlier executor is stopped, interrupting its thread, before a new one with
                // a unique name takes over polling.
                if (executor != null) {
                    try {
                        executor.shutdownNow();
                        this.executor = null;
                    } catch (Exception e) {
                        // 忽略关闭线程池时的异常
                    }
                }
                executor = ThreadUtil.getSingleThreadPool("CommitDataExecutor-" + UUID.randomUUID());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Order matters here: the job start goes first, then need() asks the
                            // supplier for the first page, and then this thread stays in the
                            // polling loop for the rest of the job.
                            sendStartJob();
                            dataCallBack.need();
                            pollPrintProgress();
                        } catch (JCPrinter.PrinterException e) {
                            // Progress errors such as the 5644 timeout go to handleException;
                            // other exceptions are only logged, and the thread ends.
                            handleException(e);
                        } catch (Exception e) {
                            PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgress", "Exception......... " + e.getMessage());
                        }
                        PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgress", "waitProgress......... end");
                    }
                });
            }
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
        PrintLog.logDebug("ProtocolV3PrinterTask", "printPage", "end state:" + jobState);
    }

    /**
     * 发送页面结束
     */
    @Override
    public void sendEndPage() {
        synchronized (DataSend.sendDataLock) {
            // A non-zero result from the end-of-page check raises 5638.
            int result = DataCheck.checkEndPage(15, outputStream, inputStream, callback);
            PrintLog.logInfo(AbstractNiimbotPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
            if (result != 0) {
                throw new JCPrinter.PrinterException(5638);
            }
        }
    }

    /**
     * 发送页面开始
     */
    @Override
    public void sendPageStart() {
        synchronized (DataSend.sendDataLock) {
            // A non-zero result raises 5637; on success it only logs.
            int result = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
            if (result == 0) {
                PrintLog.logInfo("ProtocolV3PrinterTask", "sendPageStart", "页开始成功");
            } else {
                throw new JCPrinter.PrinterException(5637);
            }
        }
    }

    /**
     * 作业开始
     */
    @Override
    public void sendStartJob() {
        // If the state is already 1, no request is sent and only the state is set. Otherwise
        // totalQuantity is announced, and a non-zero result raises 2306 before the state changes.
        if (jobState.get() != 1) {
            int result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantity);
            if (result != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logInfo("ProtocolV3PrinterTask", "startJob", "设置为PRINT_STATE_START");
        jobState.set(1);
    }

    /**
     * 暂停时同步打印机已打印的页码
     */
    public void waitPageNumber() {
        // Used by pause to account for pages printed before the pause. It decodes the page counter
        // like pollPrintProgress, but it does not read the buffer budget or error bytes, and it
        // does not clear pagePrintTask when the queue empties.
        if (pagePrintTask == null) {
            //无发送
            return;
        }
        synchronized (DataSend.sendDataLock) {
            byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
            int abnormalPosition = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.pageNumberHead);
            if (-1 != abnormalPosition) {
                if (bytes.length >= (abnormalPosition + 6)) {//获取到指定长度 正常页码
                    // The page counter is big-endian, with the high byte at +4 and the low byte at
                    // +5. For example, 0x01 and 0x2C give 256 + 44 = 300.
                    int currentPage = (int) (bytes[abnormalPosition + 4] << 8);
                    currentPage += ByteUtil.byte2int(bytes[abnormalPosition + 5]);
                    if (currentPage != lastPage) {
                        PrintLog.logInfo("ProtocolV3PrinterTask", "暂停waitProgress",
                                "page:" + currentPage + "   lastPage:" + this.lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                        // Each newly printed copy decrements the task's remaining count and
                        // totalQuantity and reports progress. If the counter went backwards, count
                        // is negative, the loop does not run, and lastPage still takes the new
                        // value.
                        int count = currentPage - lastPage;
                        this.lastPage = currentPage;
                        PrintLog.logInfo("ProtocolV3PrinterTask", "暂停waitProgress", "   设置lastPage:" + lastPage);
                        for (int i = 0; i < count; i++) {
                            pagePrintTask.decrementRemain();
                            totalQuantity--;
                            PrintLog.logInfo("ProtocolV3PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                            // A finished task leaves the queue, and the head of the queue becomes
                            // current if one exists.
                            if (pagePrintTask.isFinished()) {
                                pageTasks.remove(pagePrintTask);
                                if (pageTasks.size() > 0) {
                                    pagePrintTask = pageTasks.get(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 轮询打印进度直到任务结束
    public void pollPrintProgress() {
        // Runs on the executor thread until the state becomes 0, 3 or 4. In state 1 each pass adds
        // two to timeoutCount, one inside the poll and one here. So about a hundred passes without
        // a page change, each at least 55 ms, raise 5644 out of the poll and end the thread.
        timeoutCount = 0;
        emptyCount = 0;
        while (jobState.get() != 0 && jobState.get() != 3 && jobState.get() != 4) {
            pollPrintProgress(true);

            if (jobState.get() == 1) {
                timeoutCount++;
            }
            // The pause between polls is 50 ms, 1000 ms while paused, and 2000 ms in slowMode when
            // not paused.
            int sleepTime = 50;
            try {
                if (jobState.get() == 2) {
                    sleepTime = 1000;
                } else {
                    if (slowMode) {
                        sleepTime = 2000;
                    }
                }
                synchronized (stateLock) {
                    stateLock.wait(5);
                }
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeoutCount > 200) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgressAlways", "超时抛出异常：");
                PrinterConstants.errorOccurred = true;
                // State 4 is set before throwing, so the sending loops stop at their next check.
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
        }
    }

    /**
     * In state 4 it syncs the page counter, hands every queued task back through onError, sends
     * job end ignoring failure, re-enables the heartbeat and reports the pause. Otherwise it sets
     * state 2, requests a pause from the printer, syncs printed pages and holds one second before
     * reporting.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug("ProtocolV3PrinterTask", "pause", "begin");
        if (jobState.get() == 4) {
            waitPageNumber();
            // 回调通知错误
            dataCallBack.onError(pageTasks);
            try {
                DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            } catch (Exception e) {
                //无需处理异常状态
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            if (null != callback) {
                callback.onPause(true);
            }
            PrintLog.logDebug("ProtocolV3PrinterTask", "pause", "end, state:" + jobState.get());
        } else {
            synchronized (stateLock) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "pause", "获得printLock锁");
                // State 2 is set before the request so that sendPageInfo and sendPageData stop at
                // their next check instead of writing more data.
                jobState.set(2);
                try {
                    DataSend.sendPauseOrResume(true, outputStream, inputStream, callback);
                    waitPageNumber();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != callback) {
                    callback.onPause(true);
                }
                PrintLog.logDebug("ProtocolV3PrinterTask", "pause", "end, state:" + jobState.get());
            }
        }
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug("ProtocolV3PrinterTask", "resume", "begin");
        // The heartbeat is switched off on both paths, including a restart.
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        // From state 2, state 1 is set in finally even when the resume request throws, and
        // lastStateTime marks the moment. Any other state restarts the job: state 0 makes
        // sendStartJob send a fresh start with the reduced totalQuantity, for example 6 after 4 of
        // 10 copies printed.
        if (jobState.get() == 2) {
            synchronized (stateLock) {
                PrintLog.logDebug("ProtocolV3PrinterTask", "resume", "获得printLock锁");
                try {
                    DataSend.sendPauseOrResume(false, outputStream, inputStream, callback);
                } catch (Exception e) {
                    // 恢复失败时仍切换为打印状态
                } finally {
                    lastStateTime = System.currentTimeMillis();
                    jobState.set(1);
                    PrintLog.logDebug("ProtocolV3PrinterTask", "resume", "end " + jobState);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            jobState.set(0);
            printPage();
        }
    }

    @Override
    public void setTotalQuantityOfPrints(int number) {
        // Should be set before printPage, because the executor's job-start request announces this
        // value.
        this.totalQuantity = number;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        // lastPage is reset before the base startJob so that the printer's page counter for the
        // new job is compared against zero.
        lastPage = 0;
        PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "lastPage =" + this.lastPage);
        super.startJob(callback, inputStream, outputStream);
        PrintLog.logInfo("ProtocolV3PrinterTask", "waitDataCommitNew", "outputStrem4:" + this.inputStream + "   ");
    }

    /**
     * option becomes maxPacket, which is the per-copy threshold and the starting budget;
     * packetSize sets the line-group size and budget step. Both should be set before pages are
     * built and before printPage.
     */
    public void setPacketSize(int option, int packetSize) {
        this.packetSize = packetSize;
        this.maxPacket = option;
    }

    /**
     * For each line group, it waits until the budget allows, writes the group's bytes, deducts
     * packetSize and checks the transfer. Without room, it polls progress to refresh sparePacket,
     * sleeps about 155 ms and retries the same group.
     */
    @Override
    public void sendPageData(PrintPage fixPageData) {
        int height = fixPageData.pageHeight;
        PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "pageHeight is " + height);
        PrintPage.LineGroup[] linkData = fixPageData.lineGroups;
        int packet = 1;
        for (int num = 0, size = linkData.length; num < size; num++) {
            PrintPage.LineGroup line = linkData[num];
            while (true) {
                try {
                    if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                        PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "state： " + jobState.get());
                        return;
                    }
                    // A group is sent when the budget exceeds either packetSize or the page
                    // height. For example, with packetSize 200, height 150 and budget 180, it
                    // sends; with height 500 and budget 180, it waits.
                    if (sparePacket > packetSize || sparePacket > fixPageData.pageHeight) { //根据硬件缓存
                        while (jobState.get() == 2) {
                            try {
                                Thread.sleep(100);
                                synchronized (stateLock) {
                                    stateLock.wait(5);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "暂停等待中： " + jobState.get());
                        }
                        if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                            PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "state： " + jobState.get());
                            return;
                        }
                        synchronized (DataSend.sendDataLock) {
                            try {
                                PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据前： ");
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                for (PrintPage.LineData key : line.lines) {
                                    stream.write(key.data);
                                }
                                PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "生成包数据后： ");

                                byte[] allData = stream.toByteArray();
                                PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData",
                                        "    allData length:" + allData.length + "     "
                                                + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));

                                // Mode 0 writes the whole group at once. Otherwise the group is
                                // split into chunks: 2500 bytes at 1024 per chunk gives ceil(2.44)
                                // = 3 writes of 0–1024, 1024–2048 and 2048–2500, with 1 ms between
                                // writes.
                                if (chunkMode == 0) {
                                    outputStream.write(allData);
                                } else {
                                    if (sendChunkSize == 0) {
                                        sendChunkSize = 200;
                                    }

                                    int chunk = (int) Math.ceil((float) allData.length / sendChunkSize);

                                    for (int i = 0; i < chunk; i++) {
                                        int start = i * sendChunkSize;
                                        int end = (i + 1) * sendChunkSize;
                                        if (end > allData.length) {
                                            end = allData.length;
                                        }
                                        byte[] sendData = Arrays.copyOfRange(allData, start, end);
                                        PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData",
                                                "start:" + start + "  end:" + end + "    sendData. length:" + sendData.length + "     "
                                                        + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                                        outputStream.write(sendData);
                                        SystemClock.sleep(1);
                                    }

                                }
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // height holds the rows still unsent; the check reports the cumulative
                            // row count. For a 500-row page at packetSize 200 it reports 200, then
                            // 400, then 500 once fewer than 200 rows remain.
                            int sendHeight = height < packetSize ? fixPageData.pageHeight : packetSize * packet;

                            // The budget is deducted before the check and may go negative; the
                            // next progress reply replaces it with the printer's figure.
                            sparePacket = sparePacket - packetSize;
                            PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData",
                                    "sparePacket is " + sparePacket + " packetsize:" + this.packetSize + "   maxPacket:" + this.maxPacket);
                            //校验数据
                            int result = sendPacketWithResend(sendHeight, line);
                            // sendPacketWithResend returns only 1 or throws, so this branch runs
                            // for every group that passes the check.
                            if (result == 1) {
                                height -= packetSize;
                            }
                            packet = packet + 1;
                            break;
                        }
                    }
                    // While paused and waiting for room, it spins without polling progress.
                    if (jobState.get() == 2) {
                        Thread.sleep(100);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                        continue;
                    }
                    if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                        PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "state： " + jobState.get());
                        return;
                    }
                    PrintLog.logDebug("ProtocolV3PrinterTask", "sendPrintData", "空间不足 " + sparePacket);
                    // false keeps time spent waiting for buffer space out of the 200-poll timeout.
                    pollPrintProgress(false);

                    //等待 根据硬件缓存情况
                    Thread.sleep(100);
                    synchronized (stateLock) {
                        stateLock.wait(5);
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public PrintPage toPageData(byte[] data, int offset, int count, boolean isFirst, boolean isLast) {
        // Pages are built with the current packetSize, the same step sendPageData deducts per
        // group.
        return PageDataBuilder.build(data, offset, count, packetSize, getBitmapWidth(), isFirst, isLast);
    }

    /**
     * Makes up to ten checks. Result 1 succeeds, result 3 rewrites the same group bytes before the
     * next check, and any other result simply checks again. Ten checks without a 1 raise 1539; the
     * last argument is true only in state 0.
     */
    public int sendPacketWithResend(int height, PrintPage.LineGroup line) {
        for (int retry = 0; retry < 10; retry++) {
            int result = DataCheck.printCheckDataDataResend(outputStream, inputStream, height, jobState.get() == 0);
            PrintLog.logInfo("ProtocolV3PrinterTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            }
            if (result == 3) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    for (PrintPage.LineData key : line.lines) {
                        stream.write(key.data);
                    }
                    byte[] allData = stream.toByteArray();
                    PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData",
                            "    allData length:" + allData.length + "     "
                                    + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));

                    if (chunkMode == 0) {
                        outputStream.write(allData);
                    } else {
                        if (sendChunkSize == 0) {
                            sendChunkSize = 200;
                        }

                        int chunk = (int) Math.ceil((float) allData.length / sendChunkSize);

                        for (int i = 0; i < chunk; i++) {
                            int start = i * sendChunkSize;
                            int end = (i + 1) * sendChunkSize;
                            if (end > allData.length) {
                                end = allData.length;
                            }
                            byte[] sendData = Arrays.copyOfRange(allData, start, end);

                            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData",
                                    "    sendData length:" + sendData.length + "     "
                                            + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(1);
                        }

                    }
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * Synchronized on the task object, so its two callers (the polling thread and the buffer wait
     * in sendPageData) take turns. It returns true when the job is already stopped or an error was
     * handled, and false otherwise.
     */
    public synchronized boolean pollPrintProgress(boolean increase) { //是否增加超时计数
        if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
            return true;
        }
        PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgress", "开始发送数据a3");
        byte[] bytes = DataSend.printWaitPageNumber(outputStream, inputStream);
        if (null == bytes) {
            PrinterConstants.errorOccurred = true;
            handleException(new JCPrinter.PrinterException(5632));
        } else if (Arrays.equals(bytes, new byte[30])) {
            emptyCount += 1;
            PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
            if (emptyCount >= 5) {
                PrinterConstants.errorOccurred = true;
                handleException(new JCPrinter.PrinterException(5632));
                return true;
            }
        } else {
            emptyCount = 0;
        }
        // A cancel or reset during the request drops the reply; state 4 still parses it.
        if (jobState.get() == 0 || jobState.get() == 3) {
            return false;
        }
        int abnormalPosition = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.pageNumberHead);
        // A header match counts only if its first three bytes equal the fixed values checked here.
        if (-1 != abnormalPosition && bytes[abnormalPosition] == (byte) 0x55
                && bytes[abnormalPosition + 1] == (byte) 0x55
                && bytes[abnormalPosition + 2] == (byte) 0xB3) {
            // When long enough, the reply carries the budget big-endian at +8 and +9; 0x01 and
            // 0x2C set sparePacket to 300.
            if (bytes.length > (abnormalPosition + 9)) {
                sparePacket = bytes[abnormalPosition + 8] << 8;
                sparePacket += ByteUtil.byte2int(bytes[abnormalPosition + 9]);
                PrintLog.logDebug("ProtocolV3PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
            }
            if (bytes.length >= (abnormalPosition + 6)) {//获取到指定长度 正常页码
                int currentPage = (bytes[abnormalPosition + 4] << 8) + ByteUtil.byte2int(bytes[abnormalPosition + 5]);
                if (currentPage != lastPage) {
                    timeoutCount = 0;
                    PrintLog.logInfo("ProtocolV3PrinterTask", "waitProgress",
                            "page:" + currentPage + "   lastPage:" + this.lastPage + " byte：" + ByteUtil.toHexLog(bytes));
                    int count = currentPage - lastPage;
                    this.lastPage = currentPage;
                    PrintLog.logInfo("ProtocolV3PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                    // Without a current task, lastPage still advances, but no copies are
                    // accounted.
                    if (pagePrintTask != null) {
                        for (int i = 0; i < count; i++) {
                            pagePrintTask.decrementRemain();
                            totalQuantity--;
                            PrintLog.logInfo("ProtocolV3PrinterTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                            if (pagePrintTask.isFinished()) {
                                pageTasks.remove(pagePrintTask);
                                if (pageTasks.size() > 0) {
                                    pagePrintTask = pageTasks.get(0);
                                } else {
                                    // With the queue empty, the current task is cleared under
                                    // stateLock. The recheck inside the lock picks up a task that
                                    // sendPage queued after the size check.
                                    synchronized (stateLock) {
                                        if (pagePrintTask != null) {
                                            pagePrintTask = null;
                                        }
                                        if (pageTasks.size() > 0) {
                                            pagePrintTask = pageTasks.get(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //增加保护 异常返回结束任务
            if (bytes.length > (abnormalPosition + 10) && bytes[abnormalPosition + 10] > 0) {
                handleException(new JCPrinter.PrinterException((bytes[abnormalPosition + 10]) << 8));
                return true;
            }
        }
        // A second header carries an error value at +4; it is passed shifted left by 8 after the
        // same three-byte check.
        int abnormalPositionD7 = DataResloveUtil.getByteIndexOf(bytes, PrinterConstants.errorHead);
        if (-1 != abnormalPositionD7) {
            if (bytes[abnormalPositionD7] == (byte) 0x55
                    && bytes[abnormalPositionD7 + 1] == (byte) 0x55
                    && bytes[abnormalPositionD7 + 2] == (byte) 0xDB) {
                handleException(new JCPrinter.PrinterException(((bytes[abnormalPositionD7 + 4]) << 8)));
                return true;
            }
        }
        // Counts only in state 1 with increase true; passing 200 throws 5644 without changing
        // state, so the caller handles it.
        if (jobState.get() == 1 && increase) {
            timeoutCount++;
        }

        if (timeoutCount > 200) {
            PrinterConstants.errorOccurred = true;
            throw new JCPrinter.PrinterException(5644);
        }
        return false;
    }

    public void setChunkOption(int chunkSize, int mode) {
        // A zero chunk size becomes 200; mode 0 writes each group in one write.
        sendChunkSize = chunkSize == 0 ? 200 : chunkSize;
        chunkMode = mode;
    }

    @Override
    public void handleException(JCPrinter.PrinterException t) {
        // An error within one second of resume waits one second first.
        if (System.currentTimeMillis() - lastStateTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Errors after a cancel are dropped. Otherwise errorOccurred is set, and only the first
        // error before state 4 reaches the base handler; later ones return early.
        if (jobState.get() == 3) {
            PrintLog.logInfo("ProtocolV3PrinterTask", "handleException", "取消后抛异常return:");
            return;
        }
        PrinterConstants.errorOccurred = true;
        if (jobState.get() == 4) {
            return;
        }
        jobState.set(4);
        super.handleException(t);
    }

    public void setDataCallBack(@NonNull NeedDataCallBack dataCallBack) {
        // Must be set before printPage, because the executor calls need() right after the job
        // start.
        this.dataCallBack = dataCallBack;
    }
}
