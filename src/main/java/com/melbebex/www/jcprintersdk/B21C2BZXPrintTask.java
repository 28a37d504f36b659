/*
 * Drives one print job for a printer whose bitmaps are 384 pixels wide, sending each page as line
 * groups while polling the printer for free buffer space and finished page counts. sendPage queues
 * a PrintProgress and calls sendPageInfo, which sends page start, page size, the line-group data
 * and page end in that order. sendPageData holds back each group until sparePacket shows room, and
 * pollPrintProgress refreshes sparePacket, advances lastPage and pagePrintTask, and raises printer
 * errors. The sending loops read the shared jobState (2 pauses them; 0, 3 and 4 stop them) and
 * synchronize on stateLock, so pause, resume and cancelJob can run from another thread while data
 * is going out.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.printer.PageDataBuilder;
import com.melbebex.www.jcprintersdk.printer.ProtocolV3PrinterTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * B21、C2外壳内芯的打印处理流程
 */

public class B21C2BZXPrintTask extends ProtocolV3PrinterTask {
    public static B21C2BZXPrintTask instance;

    /**
     * Lazily creates the shared instance with double-checked locking; each later call returns that
     * same object.
     */
    public static B21C2BZXPrintTask getInstance() {
        if (instance == null) {
            synchronized (B21C2BZXPrintTask.class) {
                if (instance == null) {
                    instance = new B21C2BZXPrintTask();
                }
            }
        }
        return instance;
    }


    /**
     * The millimetre shifts are truncated to whole millimetres before trimming, so 1.9 becomes 1.
     * The result holds the trim at indices 1 and 3 and mm2Pix(getPageScale(row_num)) at index 2,
     * so a row_num of 2 puts mm2Pix(1.0) there and any other row count puts mm2Pix(0). A trim that
     * is not positive collapses to zero on both sides.
     */
    @Override
    public int[] getTrimmingBounds(int row_num, int per_page_width, double left_shift_mm, double right_shift_mm) {
        int begin = BitmapFileUtils.getTrimming(per_page_width, (int) left_shift_mm, (int) right_shift_mm, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        if (begin > 0) {
            return new int[]{0, begin, mm2Pix(getPageScale(row_num)), begin};
        } else {
            return new int[]{0, 0, mm2Pix(getPageScale(row_num)), 0};
        }
    }

    /**
     * The start and size commands are sent while holding stateLock, so a pause or cancel cannot
     * fall between them. The image data goes out without the lock, which lets pause and cancelJob
     * take it meanwhile. The end-page command is skipped if the job was stopped during the data.
     */
    @Override
    public void sendPageInfo(PrintProgress task) {
        synchronized (stateLock) {
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "获得printLock锁");
            // While paused, the thread sleeps and then waits briefly on the lock, which releases
            // it so resume can get in. An interrupt is only printed, and the loop keeps checking.
            while (jobState.get() == 2) {
                // 处于暂停的状态进入等待
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    stateLock.wait(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // States 0, 3 and 4 abandon the page before any command is sent.
            if (jobState.get() == 0
                    || jobState.get() == 3
                    || jobState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "state： " + jobState.get());
                return;
            }

            // 发送打印开始指令
            sendPageStart();

            // 发送发送包数
            sendPageSize(task);
        }
        // 发送图片数据
        sendPageData((PrintPage) task.owner);
        synchronized (stateLock) {
            if (jobState.get() == 0
                    || jobState.get() == 3
                    || jobState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageInfo", "state： " + jobState.get());
                return;
            }

            // 发送结束打印指令
            sendEndPage();
        }
    }

    /**
     * A page taller than maxPacket is sent once per copy, so the size command announces 1.
     * Otherwise it announces printTask.quantity copies and the page data is sent once. Sending
     * holds DataSend.sendDataLock, and a non-zero result throws PrinterException 5642.
     */
    @Override
    public void sendPageSize(PrintProgress printTask) {
        PrintPage owner1 = (PrintPage) printTask.owner;
        int pack_num = owner1.pageHeight > maxPacket ? 1 : printTask.quantity;
        synchronized (DataSend.sendDataLock) {
            int result2 = DataSend.sendPageSize(owner1.pageHeight, owner1.pageWidth, pack_num, outputStream, inputStream, callback);
            if (result2 != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    /**
     * The cancel flag and state 3 are set before taking stateLock, so the sending loops see the
     * stop and give up the lock. It then sends end-of-job, calls shutdownNow on the executor and
     * waits one second. An exception there is only printed, and the method still re-enables the
     * heartbeat, clears pagePrintTask and returns true.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "call method");
        DataSend.sCancelJob = true;
        jobState.set(3);
        synchronized (stateLock) {
            PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "获得printLock锁");
            try {
                sendEndJob();
                if (executor != null) {
                    executor.shutdownNow();
                }

                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrintLog.logDebug("B21C2BZXPrintTask", "cancelJob", "end " + jobState);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            this.pagePrintTask = null;
            return true;
        }
    }

    /**
     * The start-of-job command, which carries totalQuantity, is skipped when the state is already
     * 1. A failed send throws 2306 before the state changes.
     */
    @Override
    public void sendStartJob() {
        if (jobState.get() != 1) {
            int send_result = DataSend.printStartInstructionSendV3(outputStream, inputStream, totalQuantity);
            if (send_result != 0) {
                throw new JCPrinter.PrinterException(2306);
            }
        }

        PrintLog.logInfo("B21C2BZXPrintTask", "sendPrintStart", "设置为PRINT_STATE_START");
        jobState.set(1);
    }

    /**
     * Only a two-row layout yields 1; every other row count yields 0, which sets index 2 of the
     * trimming bounds to mm2Pix(0).
     */
    public double getPageScale(int row_num) {
        if (row_num == 2) {
            return 1D;
        }
        return 0;
    }

    /**
     * This bitmap width feeds both getTrimmingBounds and toPageData.
     */
    @Override
    public int getBitmapWidth() {
        return 384;
    }

    @Override
    public float getDensity() {
        return 8.0F;
    }

    /**
     * State 4 takes a separate path. After waitPageNumber, it passes the queued pageTasks to
     * dataCallBack.onError and tries an end-job check, ignoring any failure. It then turns the
     * heartbeat back on and reports the pause. Otherwise it sets state 2 under stateLock so the
     * sending loops stall, sends the pause command, waits for the page number plus one more
     * second, and reports onPause(true) even if those steps threw.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug("B21C2BZXPrintTask", "pause", "begin");

        if (jobState.get() == 4) {
            waitPageNumber();
            dataCallBack.onError(pageTasks);
            try {
                DataCheck.checkEndJob(15, outputStream, inputStream, callback);
            } catch (Exception e) {
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            if (callback != null) {
                callback.onPause(true);
            }

            PrintLog.logDebug("B21C2BZXPrintTask", "pause", "end, state:" + jobState.get());
        } else {
            synchronized (stateLock) {
                PrintLog.logDebug("B21C2BZXPrintTask", "pause", "获得printLock锁");
                jobState.set(2);

                try {
                    DataSend.sendPauseOrResume(true, outputStream, inputStream, callback);
                    waitPageNumber();
                    // 等待1000ms
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onPause(true);
                }

                PrintLog.logDebug("B21C2BZXPrintTask", "pause", "end, state:" + jobState.get());
            }
        }
    }

    /**
     * The heartbeat is turned off first in both branches. If the job is not paused, the state is
     * reset to 0 and printPage() runs instead of a resume command. From a pause, the resume
     * command is sent under stateLock and state 1 is set in finally, so sending restarts even if
     * the command failed. The one-second sleep comes after the lock is released.
     */
    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug("B21C2BZXPrintTask", "resume", "begin");
        // 以恢复打印为操作，清楚打印作业的状态
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        if (jobState.get() != 2) {
            jobState.set(0);
            printPage();
            return;
        }
        synchronized (stateLock) {
            PrintLog.logDebug("B21C2BZXPrintTask", "resume", "获得printLock锁");
            try {
                DataSend.sendPauseOrResume(false, outputStream, inputStream, callback);
            } catch (Exception ignored) {
            } finally {
                jobState.set(1);
                PrintLog.logDebug("B21C2BZXPrintTask", "resume", "end " + jobState);
            }
        }
        // 等待1000ms
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendPage(PrintProgress printTask) {
        /**
         * 取消或暂停指令发出时，一定不允许发送数据
         */
        synchronized (stateLock) {
            // The first task seen becomes the one whose progress pollPrintProgress tracks; later
            // tasks are only queued in pageTasks.
            if (pagePrintTask == null) {
                pagePrintTask = printTask;
            }
            if (printTask == null) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPageData", "无数据");
                return;
            }
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPageData", "printTask:" + printTask.toString() + " page_height:" + ((PrintPage) printTask.owner).pageHeight + "   maxPacket:" + maxPacket);
            // In state 4 the task is not queued; it is returned at once through onError as a
            // one-element list.
            if (jobState.get() == 4) {
                ArrayList<PrintProgress> errorPrintList = new ArrayList<>();
                errorPrintList.add(printTask);
                dataCallBack.onError(new ArrayList<>(errorPrintList));
                return;
            }
            pageTasks.add(printTask);
        }

        // The state is read again outside the lock, so a stop that arrived after queueing sends
        // nothing and skips need().
        if (jobState.get() != 0
                && jobState.get() != 3
                && jobState.get() != 4) {
            try {
                /**
                 * 如果多份数据超出一页的范围
                 */
                if (((PrintPage) printTask.owner).pageHeight > maxPacket) {
                    for (int i = 0; i < printTask.quantity; i++) {
                        if (jobState.get() == 0
                                || jobState.get() == 3
                                || jobState.get() == 4) {
                            return;
                        }
                        sendPageInfo(printTask);
                    }
                } else {
                    sendPageInfo(printTask);
                }
                // dataCallBack.need() asks for the next page only while the job is still running.
                if (jobState.get() == 0
                        || jobState.get() == 3
                        || jobState.get() == 4) {
                } else {
                    dataCallBack.need();
                }
            } catch (JCPrinter.PrinterException e) {
                // Printer errors raised while sending are handled here and do not propagate to the
                // caller.
                handleException(e);
            }
        }
    }

    /**
     * send_high is the cumulative row count confirmed up to the current group. With packetSize 100
     * and pageHeight 250, the first two groups send 100 and 200 while real_height drops from 250
     * to 150 to 50. The last group sees 50 < 100 and sends the full 250.
     */
    @Override
    public void sendPageData(PrintPage page) {
        int real_height = page.pageHeight;
        int add_height = 1;
        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + real_height);
        for (PrintPage.LineGroup group : page.lineGroups) {
            PrintPage.LineData[] lines = group.lines;
            int send_high = 0;
            Sending:
            while (true) {
                try {
                    if (jobState.get() == 0
                            || jobState.get() == 3
                            || jobState.get() == 4) {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                        return;
                    }

                    // The wait ends once sparePacket exceeds packetSize or the page height.
                    // Otherwise it polls progress without counting toward the timeout, which
                    // updates sparePacket, and retries after roughly 155 ms. While paused, it only
                    // waits and does not poll.
                    if (sparePacket > packetSize || sparePacket > page.pageHeight) {
                        break Sending;
                    }
                    if (jobState.get() == 2) {
                        Thread.sleep(100L);
                        synchronized (stateLock) {
                            stateLock.wait(5L);
                        }
                    } else {
                        if (jobState.get() == 0
                                || jobState.get() == 3
                                || jobState.get() == 4) {
                            PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                            return;
                        }
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                        pollPrintProgress(false);
                        Thread.sleep(100L);
                        synchronized (stateLock) {
                            stateLock.wait(5L);
                        }
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
            // After room is found, a pause still holds the group back, and a stop abandons the
            // rest of the page.
            while (true) {
                if (jobState.get() == 2) {
                    try {
                        Thread.sleep(100L);
                        synchronized (stateLock) {
                            stateLock.wait(5L);
                        }
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + jobState.get());
                } else {
                    if (jobState.get() != 0
                            && jobState.get() != 3
                            && jobState.get() != 4) {
                        break;
                    }
                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                    return;
                }
            }

            for (PrintPage.LineData lineData : lines) {
                writeLine(lineData);
            }

            if (real_height < packetSize) {
                send_high = page.pageHeight;
            } else {
                send_high = packetSize * add_height;
            }

            // The free packet count is lowered locally by one packet until the next poll reports
            // the printer's own value.
            sparePacket -= packetSize;

            PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacket);
            // real_height only shrinks after a confirmed packet; sendPacketWithResend otherwise
            // throws.
            if (sendPacketWithResend(send_high, group) == 1) {
                real_height -= packetSize;
            }
            add_height++;
        }
    }

    @Override
    public PrintPage toPageData(byte[] pixels, int width, int per_width, boolean needReverse, boolean firstPage) {
        // The builder receives this task's packetSize and the 384-pixel bitmap width.
        return PageDataBuilder.build(pixels, width, per_width, this.packetSize, this.getBitmapWidth(), needReverse, firstPage);
    }

    /**
     * Asks the printer up to ten times, under sendDataLock, to confirm rows up to pheight. Result
     * 1 returns success, and result 3 rewrites the group's lines before the next check; any other
     * result just checks again. After ten tries it throws 1539. The last argument is true only in
     * state 0.
     */
    @Override
    public int sendPacketWithResend(int pheight, PrintPage.LineGroup group) {
        for (int counter = 0; counter < 10; ++counter) {
            int result = 0;
            synchronized (DataSend.sendDataLock) {
                result = DataCheck.printCheckDataDataResend(outputStream, inputStream, pheight, jobState.get() == 0);
            }

            PrintLog.logInfo("B21C2BZXPrintTask", "sendPrintData", "result:" + result);
            if (result == 1) {
                return 1;
            }
            if (result == 3) {
                PrintPage.LineData[] lines = group.lines;

                for (PrintPage.LineData lineData : lines) {
                    writeLine(lineData);
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    /**
     * This method is synchronized, so callers never read a progress reply at the same time. It
     * returns true when the job is already in state 0, 3 or 4, or when an error was handled, and
     * false while printing should go on.
     */
    @Override
    public synchronized boolean pollPrintProgress(boolean block) {
        if (jobState.get() != 0
                && jobState.get() != 3
                && jobState.get() != 4) {
            PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "开始发送数据a3");
            byte[] data = DataSend.printWaitPageNumber(outputStream, inputStream);
            // A null reply raises error 5632. A reply of 30 zero bytes counts as empty, and five
            // empty replies in a row raise the same error; any other reply resets the count.
            if (data == null) {
                PrinterConstants.errorOccurred = true;
                handleException(new JCPrinter.PrinterException(5632));
            } else if (Arrays.equals(data, new byte[30])) {
                ++this.emptyCount;
                PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "emptyCount:" + this.emptyCount);
                if (this.emptyCount >= 5) {
                    PrinterConstants.errorOccurred = true;
                    handleException(new JCPrinter.PrinterException(5632));
                    return true;
                }
            } else {
                this.emptyCount = 0;
            }

            // 获取打印数据信息命令
            if (jobState.get() == 0
                    || jobState.get() == 3) {
                return false;
            }

            int index = DataResloveUtil.getByteIndexOf(data, PrinterConstants.PRINT_PROGRESS_RESPONSE_HEAD);
            int page = 0;
            // Only a block starting with 85, 85, -77 is parsed as progress.
            if (index != -1 && data[index] == 85
                    && data[index + 1] == 85
                    && data[index + 2] == -77) {
                if (data.length >= index + 8) {
                    // 打印时，剩余包数
                    sparePacket = (data[index + 8]) << 8;
                    sparePacket += ByteUtil.byte2int(data[index + 9]);
                    PrintLog.logDebug("B21C2BZXPrintTask", "waitProgress", "sparePacket is " + sparePacket);
                }
                if (data.length >= index + 6) {
                    // 完成的页码数
                    page = data[index + 4] << 8;
                    page += ByteUtil.byte2int(data[index + 5]);

                    if (page != lastPage) {
                        // 重设超时次数
                        timeoutCount = 0;
                        PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));
                        // Each newly finished page decrements the current task and totalQuantity
                        // and reports progress. With lastPage 3 and page 5, gap is 2, so the loop
                        // body runs twice.
                        int gap = page - lastPage;
                        lastPage = page;
                        PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "   设置lastPage:" + lastPage);
                        if (pagePrintTask != null) {
                            int i = 0;
                            while (i < gap) {
                                pagePrintTask.decrementRemain();
                                totalQuantity--;
                                PrintLog.logInfo("B21C2BZXPrintTask", "waitProgress", "pagePrintTask:" + pagePrintTask.toString());
                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e3) {
                                    e3.printStackTrace();
                                }

                                reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                                // A finished task is removed and the next queued task, if any,
                                // becomes current. Otherwise pagePrintTask is cleared under
                                // stateLock, so a concurrent sendPage can set it again.
                                if (pagePrintTask.isFinished()) {
                                    pageTasks.remove(pagePrintTask);
                                    if (pageTasks.size() > 0) {
                                        pagePrintTask = pageTasks.get(0);
                                    } else {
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
                                ++i;
                            }
                        }
                    }
                }

                // 打印机上报的错误码
                if (data.length >= index + 10 && data[index + 10] > 0) {
                    int code = data[index + 10] << 8;
                    handleException(new JCPrinter.PrinterException(code));
                    return true;
                }
            }

            index = DataResloveUtil.getByteIndexOf(data, PrinterConstants.PRINT_ERROR_RESPONSE_HEAD);
            // A block starting with 85, 85, -37 carries an error code in byte 4, shifted into the
            // high byte in the same way.
            if (index != -1 && data[index] == 85 && data[index + 1] == 85 && data[index + 2] == -37) {
                int code = data[index + 4] << 8;
                handleException(new JCPrinter.PrinterException(code));
                return true;
            } else {
                // Only blocking polls in state 1 count toward the timeout, and more than 200 of
                // them without a page change throw 5644.
                if (jobState.get() == 1 && block) {
                    ++this.timeoutCount;
                }

                if (this.timeoutCount > 200) {
                    PrinterConstants.errorOccurred = true;
                    throw new JCPrinter.PrinterException(5644);
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }
}
