/*
 * Drives one label job on the printer over a pair of streams, shared as a single instance.
 * printPage sends the job and page frames while holding lock, then stays in waitProgressResponse,
 * which polls the printer through waitPageNumber until the page's copies are done or jobState
 * leaves 1. waitPageNumber's timed waits on lock release the monitor, so pause and cancelJob on
 * other threads can take lock, send their frames and change jobState; the polling loop then sees
 * the new state and returns. cancelRequested and pageFinished are the flags these threads share to
 * decide how a page stops.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class B16PrintTask extends AbstractNiimbotPrintTask {
    /**
     * Created lazily by getInstance; every caller of getInstance shares this one task and its
     * flags.
     */
    public static B16PrintTask instance = null;
    /**
     * Set true once the page-end frame is sent, cleared when waiting ends or all copies are done;
     * pause reads it to choose between ending at once and sending a cancel instruction first.
     */
    public boolean pageFinished;
    /**
     * Set by pause and cancelJob so printer exceptions thrown while waiting for progress are
     * swallowed instead of rethrown; cleared by printPage and resume.
     */
    public boolean cancelRequested = false;

    public static B16PrintTask getInstance() {
        if (instance == null) {
            synchronized (B16PrintTask.class) {
                if (instance == null) {
                    instance = new B16PrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(PrintPage pgd) {
        super.sendPageSize(pgd);
    }

    /**
     * The flag is set before taking lock, since lock may stay held by printPage until its next
     * timed wait, and the waiter must already see the flag when the cancel provokes errors. States
     * 2 and 6, which pause sets, get only the end-job check and return early without the heartbeat
     * call below.
     */
    @Override
    public boolean cancelJob(OutputStream outS, InputStream inS, PrintCallback callback) {
        PrintLog.logDebug("B16NewPrintTask", "cancelJob", " begin");
        this.cancelRequested = true;

        synchronized (this.lock) {
            if (jobState.get() == 2 || jobState.get() == 6) {
                DataCheck.checkEndJob(15, outS, inS, callback);
                jobState.set(3);
                return true;
            }
        }

        synchronized (this.lock) {
            if (jobState.get() == 1) {
                DataSend.cancelPrintInstructionSend(outS, inS);
                try {
                    // Waiting 10 ms releases lock briefly so the printing thread can react to the
                    // cancel instruction before the end-job frame follows.
                    this.lock.wait(10L);
                    jobState.set(3);
                } catch (Exception ignored) {
                }
            }
            // Every state other than 2 and 6 reaches this point and is sent an end-job frame
            // before being marked 3.
            sendEndJob();
            jobState.set(3);
        }

        // printPage turns the heartbeat off while a page is in flight; this path turns it back on.
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        PrintLog.logDebug("B16NewPrintTask", "cancelJob", " end");
        return true;
    }


    /**
     * 打印页面
     * 打印已经准备好的页面
     */
    @Override
    public void printPage() {
        PrintLog.logDebug("B16NewPrintTask", "printPage", "begin");
        try {
            // Both flags are reset so a stop left from an earlier page neither makes this page
            // swallow errors nor changes how pause ends it.
            this.cancelRequested = false;
            pageFinished = false;
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            DataProcess.setIgnoredErrors(new byte[]{(byte) 10});//忽略不必要状态
            synchronized (this.lock) {
                // waitPageNumber counts completed copies as the difference from lastPage, so a new
                // job must start it at 0.
                if (jobState.get() == 0) {
                    lastPage = 0;
                    sendStartJob(); //开始打印
                }
                // A separate check rather than else, so a job opened just above goes straight on
                // to the page if the start step leaves the state at 1; the frames must follow in
                // this order.
                if (jobState.get() == 1) {
                    checkPrinterReady();//检查打印机状态
                    sendPageStart();
                    sendPageSize(pageData);
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(pageData);
                    sendEndPage();
                    // Marked before waiting, so a pause during the wait sends a cancel instruction
                    // instead of ending at once.
                    pageFinished = true;
                    waitProgressResponse();
                }
            }
        } catch (JCPrinter.PrinterException exception) {
            // State 4 is what pause checks to take its error path.
            jobState.set(4);
            handleException(exception);
        } finally {
            // Wakes any thread waiting on lock, whether the page ended normally or by exception.
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            PrintLog.logDebug("B16NewPrintTask", "printPage", "end");
        }
    }


    /**
     * 判断打印机是否发剩余页码 等待一下打印机的a5回复，等到a5回复后 再去发下一帧图片数据
     * 并处理错误码
     */
    public boolean waitPageNumber() {
        // Polls up to 300 times and returns true as soon as the reported page count moves, or
        // false if another thread changed jobState. It must run with lock held, as printPage
        // arranges, because lock.wait needs the monitor. A null reply, five all-zero replies in a
        // row, an error frame or 300 polls without progress each set state 4 and throw.
        emptyResponseCount = 0;
        for (int i = 0; i < 300; i++) {
            byte[] progress = DataSend.printWaitPageNumber(this.outputStream, this.inputStream);
            if (progress == null) {
                PrinterConstants.errorOccurred = true;
                this.jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            } else {
                // An all-zero 30-byte array counts as an empty reply and is polled again with no
                // sleep; any other reply resets the count, so only five in a row fail.
                if (Arrays.equals(progress, new byte[30])) {
                    ++emptyResponseCount;
                    if (emptyResponseCount == 5) {
                        PrinterConstants.errorOccurred = true;
                        this.jobState.set(4);
                        throw new JCPrinter.PrinterException(5644);
                    }
                } else {
                    emptyResponseCount = 0;
                    // Pause, cancel or resume happened elsewhere, so the wait stops without an error.
                    if (this.jobState.get() != 1) {
                        return false;
                    }

                    // Error frames are searched before progress frames, so a reply holding both is
                    // handled as an error.
                    int errorIndex = indexOf(progress, PrinterConstants.printErrorFrameHead, 0, progress.length);
                    if (errorIndex != -1) {
                        //如果有dbXX 就当作错误码处理
                        if (progress[errorIndex] == (byte) 85 && progress[errorIndex + 1] == (byte) 85 && progress[errorIndex + 2] == (byte) -37) {
                            PrinterConstants.errorOccurred = true;
                            this.jobState.set(4);
                            // The code is the byte four past the frame head shifted left by 8, so
                            // a byte of 2 gives 512; if that byte lies past the end, 5644 is
                            // thrown instead.
                            if ((errorIndex + 4) < progress.length) {
                                throw new JCPrinter.PrinterException(progress[errorIndex + 4] << 8);
                            }
                            throw new JCPrinter.PrinterException(5644);
                        }
                    } else {
                        int progressIndex = indexOf(progress, PrinterConstants.pageProgressFrameHead, 0, progress.length);
                        // The bounds check keeps index +5 inside the reply before the page count
                        // is read.
                        if (progressIndex != -1 && progressIndex + 5 < progress.length && progress[progressIndex] == (byte) 85 && progress[progressIndex + 1] == (byte) 85 && progress[progressIndex + 2] == (byte) -77) {
                            // The page count is a big-endian 16-bit value: high byte 1 and low
                            // byte 4 give 256 + 4 = 260.
                            int page = progress[progressIndex + 4] << 8;
                            page += ByteUtil.byte2int(progress[progressIndex + 5]);
                            if (page != lastPage) {
                                PrintLog.logInfo("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                int diff = page - lastPage; //计算出完成页数
                                lastPage = page;
                                // One copy is consumed per newly completed page: lastPage 3 and
                                // page 5 give diff 2, two decrements and two progress reports.
                                for (int step = 0; step < diff; step++) {
                                    pagePrintTask.decrementRemain();
                                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                                    if (pagePrintTask.isFinished()) {
                                        pageFinished = false;
                                    }
                                }
                                try {
                                    this.lock.wait(10L);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                    // No page change yet: wait 100 ms, releasing lock so pause or cancel can run,
                    // before polling again.
                    try {
                        this.lock.wait(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only after 300 polls that neither advanced the page nor saw a state change.
        PrinterConstants.errorOccurred = true;
        this.jobState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }


    /**
     * Only -3 and -1 from the readiness query abort with 5632; any other result lets printing go
     * on.
     */
    public void checkPrinterReady() {
        int result = this.allowPrintClear(this.printerModel, this.outputStream, this.inputStream, this.callback);
        if (result == -3 || result == -1) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Each pass handles one page-count change, ending when the copies are done, the task is null
     * or jobState leaves 1. Exceptions are rethrown only when no pause or cancel asked for the
     * stop; otherwise they are swallowed and the state check ends the loop.
     */
    public final void waitProgressResponse() {
        PrintLog.logDebug("B16NewPrintTask", "waitProgressResponse", "begin");
        //这里需要使用循环，不能用递归

        while (this.pagePrintTask != null && !pagePrintTask.isFinished() && this.jobState.get() == 1) {
            try {
                waitPageNumber();
            } catch (JCPrinter.PrinterException exception1) {
                if (!cancelRequested) {
                    pageFinished = false;
                    throw exception1;
                }
            } catch (Exception e2) {
                if (!cancelRequested) {
                    pageFinished = false;
                    throw e2;
                }
            }
        }
        // Cleared on exit so a later pause does not send a cancel instruction for a page no longer
        // printing.
        pageFinished = false;
        PrintLog.logDebug("B16NewPrintTask", "waitProgressResponse", "end");
    }


    /**
     * Sends one encoded line, then sleeps the delay getWaitTime reads from that line's own bytes
     * before the next line is written; a write failure becomes PrinterException 5632.
     */
    @Override
    public void writeLine(PrintPage.LineData ld) {
        try {
            DataSend.writeData(this.outputStream, ld.data);//发送图片数据
            SystemClock.sleep(this.getWaitTime(ld));
        } catch (IOException ioException) {
            LogFileUtils.w("B16NewPrintTask", "exception in LineData "
                    + ioException.getMessage());
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 计算延迟
     *
     * @param ld
     * @return
     */
    public final long getWaitTime(PrintPage.LineData ld) {//等待的时间
        // The count comes from byte 6 when byte 2 equals -124 and from byte 9 otherwise, so
        // ld.data must hold at least 7 or 10 bytes.
        long l;
        if (ld.data[2] == (byte) -124) {
            l = ByteUtil.byte2int(ld.data[6]);
        } else {
            l = ByteUtil.byte2int(ld.data[9]);
        }

        // A count of 1 stays 1 ms; any other is halved and incremented: 6 or 7 gives 4, 0 gives 1.
        if (l == 1) {
            return l;
        }
        return l / 2 + 1;
    }

    /**
     * 暂停打印接口，需要时调用
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // After a printer exception (state 4) only the end-job check is sent; from state 1 the
        // page is stopped; every path that does not return early reports onPause(true) and
        // re-enables the heartbeat.
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "begin, state:" + this.jobState.get());

        if (this.jobState.get() == 4) {

            synchronized (this.lock) {
                try {
                    // State 2 is set before the check so a later cancelJob treats the job as
                    // paused.
                    jobState.set(2);
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e) {
                }
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onPause(true);
        } else {
            synchronized (this.lock) {
                if (jobState.get() == 1) {
                    // Set under lock so the printing thread, which rethrows errors only while this
                    // flag is false, ignores those the stop causes.
                    this.cancelRequested = true;

                    if (!pageFinished) {
                        try {
                            //暂停时缺页，直接发结束
                            PrintLog.logDebug("B16NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                            jobState.set(2);
                            DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                        } catch (Exception exception1) {
                            PrintLog.logInfo("B16NewPrintTask", "pause", "取消异常cancel");
                            // Error 1280 goes to handleException and the method returns without
                            // onPause or re-enabling the heartbeat; other errors are ignored and
                            // the end step still runs.
                            if (exception1 instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) exception1).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) exception1);
                                return;
                            }
                        }

                        try {
                            // Releases lock for 10 ms so the printing thread can see the cancel
                            // before the end-job frame is sent.
                            this.lock.wait(10L);
                        } catch (Exception e) {
                        }

                        try {
                            // State 2 is held only while sendEndJob runs and 6 follows it; the
                            // same 1280 rule applies.
                            jobState.set(2);
                            sendEndJob();
                            jobState.set(6);
                        } catch (Exception exception2) {
                            PrintLog.logInfo("B16NewPrintTask", "pause", "取消异常EndJob");
                            if (exception2 instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) exception2).errorCode == 1280) {
                                handleException((JCPrinter.PrinterException) exception2);
                                return;
                            }
                        }
                    }
                }
                // Reached for every state but 4, even with no page printing, so onPause(true) is
                // reported then too.
                jobState.set(6);
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            this.callback.onPause(true);
            PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "end, state:" + this.jobState.get());
        }
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Clearing the flag first makes the wait loop rethrow printer errors again once printing
        // continues.
        this.cancelRequested = false;
        super.resume(inputStream, outputStream);
    }


    /**
     * printerModel is not used; the result comes straight from the allow-print query.
     */
    public int allowPrintClear(String printerModel, OutputStream output, InputStream input, PrintCallback callBack) {
        return DataSend.allowPrintClearInstructionSend(output, input, callBack);
    }


    @Override
    public int[] getTrimmingBounds(int bitmapWidth, int labelWidth, double mark, double widthMarkOffset) {
        int[] bounds;

        // The trim is computed for both sides against the 96-dot bitmap width; a positive value
        // fills positions 1 and 3 of the bounds, zero or less gives no trimming.
        int trimming = BitmapFileUtils.getTrimming(labelWidth, (int) mark, (int) widthMarkOffset, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());

        if (trimming > 0) {
            bounds = new int[]{0, trimming, 0, trimming};
        } else {
            bounds = new int[]{0, 0, 0, 0};
        }
        return bounds;
    }

    @Override
    public int getBitmapWidth() {
        // Fixed bitmap width that getTrimmingBounds passes to the trim calculation.
        return 96;
    }

    @Override
    public float getDensity() {
        return 8f;
    }
}
