/*
 * Runs print jobs on a 672-wide print bitmap. It converts label margins and page bitmaps into
 * rows, sends each page as a fixed sequence of instructions, and then polls the printer for
 * page-number replies that drive the progress callbacks. printPage holds stateLock for the whole
 * send-and-wait cycle. The timed waits inside that cycle release the monitor, and those waits are
 * the only window in which cancelJob or pause on another thread can get in and change jobState.
 * The threads coordinate through jobState, cancelled and waitingResponse, which decide when
 * polling stops and which end instructions are sent.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PageDataBuilder;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintCache extends AbstractNiimbotPrintTask {
    /**
     * Blank rows above the content, read from the page bitmap in printPage and sent as the page's
     * top margin.
     */
    public int topMargin;
    /**
     * Blank rows below the content; when this equals the page height, the page is treated as
     * blank.
     */
    public int bottomMargin;
    /**
     * Rows actually sent: page height minus both margins, or 60 for a blank page. It is used for
     * the size instruction, the block checks and the carbonUsed value.
     */
    public int carbonLength;
    /**
     * True from the moment a page's data is sent until its last copy is confirmed. pause and
     * cancelJob use it to decide whether a cancel instruction must go out first.
     */
    public boolean waitingResponse;
    /**
     * Copies confirmed in this job. startJob resets it, waitPageNumber adds one per confirmed
     * copy, and printPage sends it as the current page number.
     */
    public int printedCount = 0;
    /**
     * Set by cancelJob and pause so that waitProgressResponse swallows the errors raised by
     * interrupted polling; printPage clears it at the start of every page.
     */
    public boolean cancelled = false;
    /**
     * Total copies for the job, set by setTotalQuantityOfPrints; printPage refuses to run when it
     * is zero or less.
     */
    public int totalQuantity;

    public static PrintCache instance;

    /**
     * Creates the shared instance on the first call, checking again under the class lock so only
     * one thread constructs it; later calls return the same object.
     */
    public static PrintCache getInstance() {
        if (instance == null) {
            synchronized (PrintCache.class) {
                if (instance == null) {
                    instance = new PrintCache();
                }
            }
        }
        return instance;
    }

    /**
     * cancelled is set before stateLock is taken, because the printing thread holds the lock and
     * only lets go during its timed waits. Mid-page, a cancel instruction goes out first. After
     * that, the end-job instruction and state 3 follow in every case except the early return, and
     * state 3 makes the printing thread's next poll stop.
     */
    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback) {
        // 标记用户取消, 直接发送退出总打印结束指令
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " begin");
        cancelled = true;
        synchronized (stateLock) {
            // States 2 and 6 are set by pause, which has already stopped the page, so only the
            // end-job instruction with 0x0F is sent.
            if (jobState.get() == 2 || jobState.get() == 6) {
                // 如果当前本身处于停止状态或者在暂停中的状态，就不用多取消发送了
                DataCheck.checkEndJob(0x0F, os, is, callback);
                return true;
            }
        }

        synchronized (stateLock) {
            if (jobState.get() == 1 && waitingResponse) {//打印中
                DataSend.cancelPrintInstructionSend(os, is);
                try {
                    stateLock.wait(10);
                    jobState.set(3);
                } catch (Exception ignored) {

                }
            }

            sendEndJob();
            jobState.set(3);
        }
        // Turns back on the heartbeat that printPage switched off.
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        PrintLog.logDebug("P1NewPrintTask", "cancelJob", " end");
        return true;
    }

    /**
     * Resets the copy counter after the base class starts the job, so the next job's page numbers
     * start from 0.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream is, OutputStream os) {
        super.startJob(callback, is, os);
        printedCount = 0;
    }

    /**
     * Converts rows back to millimetres with the 11.81 factor, rounded up to two decimals; for
     * example, 672 gives 56.9009… and so 56.91.
     */
    public double pix2Mm(double dotWidth) {
        BigDecimal mmWidth = new BigDecimal(dotWidth / 11.81);
        return mmWidth.setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
    }

    /**
     * Rounds any real fraction up: 1.5 mm is 17.715 and becomes 18, and 2 mm is 23.62 and becomes
     * 24. Fractions below 1e-10 are dropped, so products that are whole apart from rounding error
     * stay whole.
     */
    @Override
    public int mm2Pix(double mmWidth) {
        double dot = mmWidth * 11.81;
        if (dot - Math.floor(dot) >= 1e-10) {
            return (int) dot + 1;
        }
        return (int) dot;
    }

    /**
     * 调节标签外外边距数据
     *
     * @param rotation    旋转角度
     * @param printData   标签数据
     * @param rotateWidth 标签旋转图片宽度
     * @throws JSONException JSONEXCEPTION
     */
    @Override
    public void processMargin(int rotation, JSONObject printData, double rotateWidth, double mRotateHeight) throws JSONException {
        // The margin array holds millimetres on entry and is overwritten in place with rows.
        // Entries 0 and 2 are checked against the height, and entries 1 and 3 against the width.
        if (printData.has("margin")) {
            JSONArray margins = printData.getJSONArray("margin");
            // An array without exactly four entries, or with any negative entry, is rejected with
            // 5376 before anything is changed.
            if (margins.length() != 4) {
                throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < margins.length(); i++) {
                double marginSize = margins.getDouble(i);
                if (marginSize < 0) {
                    throw new JCPrinter.PrinterException(5376);
                }
            }

            // Trimming is computed from the rotated size in rows and the 672 bitmap width; a
            // positive result widens the side entries below.
            int trimming = BitmapFileUtils.getTrimming(rotation, mm2Pix(rotateWidth), mm2Pix(mRotateHeight), BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
            // A quarter turn swaps the axes. With rotation 90, width 50 and height 30, the checks
            // use width 30 and height 50, so margins of 10 at entries 0 and 2 pass (50 > 20).
            double originPrintWidth = rotation == 90 || rotation == 270 ? mRotateHeight : rotateWidth;
            double originPrintHeight = rotation == 90 || rotation == 270 ? rotateWidth : mRotateHeight;

            // Each pair of opposite margins must leave some printable space; an exact equality
            // already throws 5376.
            if (originPrintHeight <= margins.getDouble(0) + margins.getDouble(2)
                    || originPrintWidth <= margins.getDouble(1) + margins.getDouble(3)) {
                throw new JCPrinter.PrinterException(5376);
            }

            // Without trimming, every margin is raised to at least 1.5 mm and then converted, so
            // 0.5 mm and 3 mm become 18 and 36 rows.
            if (trimming <= 0) {
                for (int i = 0; i < margins.length(); i++) {
                    double marginSize = margins.getDouble(i);
                    if (marginSize < 1.5) {
                        marginSize = 1.5;
                    }
                    margins.put(i, mm2Pix(marginSize));
                }
            } else {
                // Entries 0 and 2 get the 1.5 mm floor. Entries 1 and 3 are converted first and
                // then raised to at least trimming plus 18 rows; with trimming 40, a 2 mm side (24
                // rows) becomes 58.
                margins.put(0, mm2Pix(Math.max(margins.getInt(0), 1.5)))
                        .put(1, Math.max(mm2Pix(margins.getInt(1)), trimming + 18))
                        .put(2, mm2Pix(Math.max(margins.getInt(2), 1.5)))
                        .put(3, Math.max(mm2Pix(margins.getInt(3)), trimming + 18));
            }

        } else {
            // A label without margins gets four defaults of 18 rows, which is mm2Pix(1.5).
            JSONArray margins = new JSONArray();
            int marginSize = mm2Pix(1.5);
            margins.put(marginSize).put(marginSize).put(marginSize).put(marginSize);
            printData.put("margin", margins);
        }

    }

    /**
     * Builds row data at the 672 bitmap width, passing 200 and both flags straight through to
     * PageDataBuilder.
     */
    @Override
    public PrintPage toPageData(byte[] bitmapArr, int width, int height, boolean isTransparent, boolean isShowBlack) {
        return PageDataBuilder.build(bitmapArr, width, height, 200, getBitmapWidth(), isTransparent, isShowBlack);
    }

    /**
     * 返回画板打印宽
     */
    @Override
    public int getBitmapWidth() {
        // 打印宽
        return 672;
    }

    /**
     * Same factor used by mm2Pix and pix2Mm, so values reported to callers match the conversions
     * in this class.
     */
    @Override
    public float getDensity() {
        return 11.81f;
    }

    @Override
    public void setTotalQuantityOfPrints(int total) {
        totalQuantity = total;
    }

    /**
     * Sends the current pageData and blocks until every copy is confirmed, an error occurs, or
     * another thread changes jobState. setTotalQuantityOfPrints must have been called with a
     * positive count first.
     */
    @Override
    public void printPage() {
        // Per-page flags and ignored errors are cleared and the heartbeat is switched off;
        // cancelJob and pause switch it back on.
        cancelled = false;
        waitingResponse = false;
        DataProcess.setIgnoredErrors(new byte[]{});
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        PrintPage srcPrintPage = pageData;
        // 获取顶部间距
        byte[] printData = srcPrintPage.data;
        topMargin = PageDataBuilder.getTopMargin(printData, srcPrintPage.pageWidth);
        // 获取底部间距
        bottomMargin = PageDataBuilder.getBottomMargin(printData, pageData.pageWidth);
        // 从包含间距的高度中减去顶部和底部间距,就是真正的打印高
        carbonLength = pageData.pageHeight - topMargin - bottomMargin;
        PrintPage printPage = null;
        if (pageData.pageHeight == bottomMargin) {
            // 底部和总高一样就不打印,只走走纸
            // 获得需要走纸的长度
            ArrayList<ArrayList<byte[]>> onGroupRow = new ArrayList<>();
            // The blank page is a single 60-row run of zero bytes, 30 wide, sent after a top
            // margin of 30. Setting carbonLength to 60 lets it pass the check below.
            carbonLength = 60;
            byte[] bytes = PageDataBuilder.createBlankLine(carbonLength, (byte) 0, (byte) 0);
            ArrayList<byte[]> lineDataList = new ArrayList<>();
            lineDataList.add(bytes);
            onGroupRow.add(lineDataList);
            printPage = PageDataBuilder.buildPage(onGroupRow);
            printPage.pageHeight = 60;
            printPage.pageWidth = 30;
            topMargin = 30;
        } else {
            // 组成行数据
            printPage = toPageData(printData, srcPrintPage.pageWidth, pageData.pageHeight, true, true);
        }
        // Margins larger than the page, or nothing left to print, give 6145. For example, a
        // 100-row page with margins 30 and 70 has carbonLength 0 and fails.
        if (topMargin > pageData.pageHeight || bottomMargin > pageData.pageHeight || carbonLength <= 0) {
            throw new JCPrinter.PrinterException(6145);
        }
        if (totalQuantity <= 0) {
            throw new JCPrinter.PrinterException(24737);
        }

        try {
            // The lock is held for the whole exchange; the timed waits here and in waitPageNumber
            // release it, and that is the only window for pause and cancelJob.
            synchronized (stateLock) {
                PrintLog.logDebug(PrintCache.class.getSimpleName(), "printPage", "sendPageStart Queue :" + jobState);
                // In state 0 the job start and page number are sent first. sendPageNumber moves
                // the state to 1 on success, so the check below passes in the same call.
                if (jobState.get() == 0) {
                    sendStartJob();
                    sendPageNumber(printedCount, totalQuantity);
                }
                if (jobState.get() == 1) {
                    // The instructions go out in this order: page start, top margin, size, copies
                    // still remaining, row data, end of page.
                    sendPageStart();
                    sendMarginTop(topMargin);
                    sendPageSize(printPage);
                    sendPrintTimes(pagePrintTask.remain);
                    sendPageData(printPage);
                    sendEndPage();
                    try {
                        // Set before the 10 ms wait, so a pause arriving in that window sends a
                        // cancel instead of ending the job directly.
                        waitingResponse = true;
                        stateLock.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    waitProgressResponse();
                } else {
                    PrintLog.logError(B32PrintTask.class.getSimpleName(), "printPage", "failed to send page data cause of wrong state:" + jobState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any printer error from the sequence or the polling sets state 4 and is reported
            // through handleException instead of propagating.
            jobState.set(4);
            handleException(e);
        }
    }


    @Override
    public HashSet<Integer> getIgnoredErrors() {
        // Returns a new empty set on each call, so no device error is ignored for this printer.
        return new HashSet<>();
    }

    /**
     * Loops while copies remain and the state stays 1. Errors are rethrown unless cancelled is
     * set. Every error that waitPageNumber throws itself also sets state 4, so even a swallowed
     * error ends the loop.
     */
    public final void waitProgressResponse() {
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "begin");
        while (pagePrintTask != null && !pagePrintTask.isFinished() && jobState.get() == 1) {
            try {
                waitPageNumber();
            } catch (JCPrinter.PrinterException e) {
                if (!cancelled) {
                    throw e;
                }
            } catch (Exception e) {
                if (!cancelled) {
                    throw e;
                }
            }
        }
        PrintLog.logDebug("P1NewPrintTask", "waitProgressResponse", "end");
    }

    /**
     * The height sent is carbonLength, not the page height, so the margins are not counted. A
     * nonzero reply sets state 4 and is thrown with the reply as its code.
     */
    @Override
    public void sendPageSize(PrintPage printPage) {
        int pageSizeResult = DataSend.sendPageSize(carbonLength, printPage.pageWidth, outputStream, inputStream,
                callback);
        if (pageSizeResult != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(pageSizeResult);
        }
    }

    /**
     * Uses the same trimming as processMargin, but from sizes cut to whole numbers; entries 1 and
     * 3 carry it, and a zero or negative result gives all zeros.
     */
    @Override
    public int[] getTrimmingBounds(int feedRollLabelType, int labelRotation,
                               double rotateBitmapWidth, double rotateBitmapHeight) {
        int trimming = BitmapFileUtils.getTrimming(labelRotation, (int) rotateBitmapWidth, (int) rotateBitmapHeight,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        if (trimming <= 0) {
            trimming = 0;
        }
        return new int[]{0, trimming, 0, trimming};
    }

    /**
     * 发送打印份数
     *
     * @param times 打印总份数
     */
    public void sendPrintTimes(int times) {
        // printPage passes pagePrintTask.remain, which waitPageNumber lowers for every confirmed
        // copy.
        int sendPrintTimesResult = DataSend
                .printTimesInstructionSend(times, outputStream, inputStream,
                                           callback);

        if (sendPrintTimesResult != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(sendPrintTimesResult);
        }
    }

    /**
     * 发送总打印开始
     */
    @Override
    public void sendStartJob() {
        // Skipped in state 1. Any nonzero reply becomes code 2306, and jobState is left as it was.
        if (jobState.get() != 1) {
            int printStartResult = DataSend.printStartInstructionSend(outputStream, inputStream);
            if (printStartResult != 0) {
                throw new JCPrinter.PrinterException(2306);
            }

            LogFileUtils.d("PrintCache", "总开始成功");
        }
    }

    /**
     * 发送页编号
     *
     * @param currentPage 当前打印页
     * @param total       打印总页数
     */
    public void sendPageNumber(int currentPage, int total) {
        // Also skipped in state 1; success is the step that moves the job into state 1, which
        // printPage requires before sending a page.
        if (jobState.get() != 1) {
            int printPageNumberResult = DataSend
                    .printPageNumberInstructionSend(currentPage, total,
                            outputStream, inputStream, callback
                    );
            if (printPageNumberResult != 0) {
                jobState.set(4);
                throw new JCPrinter.PrinterException(printPageNumberResult);
            }
            jobState.set(1);
        }
    }

    /**
     * 发送页上边距
     *
     * @param topMargin 页顶部间距
     */
    public void sendMarginTop(int topMargin) {
        int sendMarginTopResult = DataSend.printMarginTopInstructionSend(topMargin, outputStream,
                inputStream, callback);
        if (sendMarginTopResult != 0) {
            jobState.set(4);
            throw new JCPrinter.PrinterException(sendMarginTopResult);
        }
    }

    /**
     * 发送图片数据
     *
     * @param printPage 页数据
     */
    @Override
    public void sendPageData(PrintPage printPage) {
        // Writes every row of each line group. After each group, it sends a numbered check while
        // at least one full block of carbonLength remains unchecked. With carbonLength of 2.5
        // blocks, checks 1 and 2 follow the first two groups, and the last half block gets none.
        PrintPage.LineGroup[] lineGroupArr = printPage.lineGroups;
        int checkBlock = 1;
        int remainHeight = carbonLength;
        for (PrintPage.LineGroup lineGroup : lineGroupArr) {
            PrintPage.LineData[] lineArr = lineGroup.lines;
            for (PrintPage.LineData aLineArr : lineArr) {
                writeLine(aLineArr);
            }
            // 每满一个数据块高度校验一次
            if (remainHeight >= AbstractNiimbotPrintTask.blockHeight) {
                // The last argument is true only in state 0, which does not hold here because
                // printPage sends data in state 1. A failed check gives state 4 and code 1539.
                if (!DataCheck.printCheckData200(outputStream, inputStream, checkBlock++, jobState.get() == 0)) {
                    jobState.set(4);
                    throw new JCPrinter.PrinterException(1539);
                }
                remainHeight = remainHeight - AbstractNiimbotPrintTask.blockHeight;
            }
        }
    }

    /**
     * 等待页打印完成
     *
     * @return 是否跳出循环
     */
    public boolean waitPageNumber() {
        // A poll that brings nothing new waits 100 ms, so after 300 such polls the timeout code
        // 5644 is thrown with errorOccurred set.
        for (int i = 0; i < 300; i++) {
            byte[] data;
            data = DataSend.printWaitPageNumber(outputStream, inputStream);
            // A missing reply ends the job with state 4 and code 5644.
            if (data == null) {
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // A pause, cancel or resume from another thread (the state is no longer 1) ends
            // polling without an error.
            if (jobState.get() != 1) {
                return false;
            }

            // 获取报错信息
            int errorIndex = indexOf(data, PrinterConstants.errorResponseHead, 0, data.length);
            if (errorIndex != -1) {
                if (data[errorIndex] == 85 && data[errorIndex + 1] == 85 && data[errorIndex + 2] == -37) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    // The error code byte sits four bytes after the head; a reply too short to
                    // hold it gives 5644.
                    int errorPreIndex = errorIndex + 4;
                    if (errorPreIndex >= data.length) {
                        waitingResponse = false;
                        throw new JCPrinter.PrinterException(5644);
                    }
                    // Three device codes are remapped before being shifted into the high byte; for
                    // example, 0x0E becomes 0x0D, and the thrown code is 0x0D00, which is 3328.
                    if ((int) data[errorPreIndex] == 0x0E) {
                        data[errorPreIndex] = (byte) 0x0D;
                    } else if ((int) data[errorPreIndex] == 0x0F) {
                        data[errorPreIndex] = (byte) 0x0C;
                    } else if ((int) data[errorPreIndex] == 0x0A) {
                        data[errorPreIndex] = (byte) 0x14;
                    }

                    waitingResponse = false;
                    throw new JCPrinter.PrinterException(data[errorPreIndex] << 8);
                }
            } else {
                // 页码回执
                errorIndex = indexOf(data, PrinterConstants.pageNumberQueryResponse, 0, data.length);
                if (errorIndex != -1 && data[errorIndex] == 85 && data[errorIndex + 1] == 85 && data[errorIndex + 2] == -77) {
                    if (data.length >= errorIndex + 6) {
                        int hight = data[errorIndex + 4];
                        int low = ByteUtil.byte2int(data[errorIndex + 5]);
                        int page = hight * 256 + low;
                        if (page != lastPage) {
                            PrintLog.logInfo("P1NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                            // The difference from lastPage is the number of newly finished copies.
                            // Going from 3 to 5 reports two copies, each with carbonLength in
                            // millimetres as carbonUsed. An unchanged count falls through to the
                            // 100 ms wait.
                            int progress = page - lastPage;
                            lastPage = page;
                            for (int s = 0; s < progress; s++) {
                                printedCount++;
                                pagePrintTask.decrementRemain();
                                HashMap<String, Object> data1 = new HashMap<>(1);
                                data1.put("carbonUsed", pix2Mm(carbonLength));
                                reportProgressWithExtras(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount(), data1);
                                postEmpty(pix2Mm(carbonLength));
                            }

                            // After the last copy, waitingResponse goes false, so a later pause
                            // ends the job directly instead of sending a cancel.
                            if (pagePrintTask.isFinished()) {
                                waitingResponse = false;
                            }
                            try {
                                // This wait needs the caller to hold stateLock, as printPage does,
                                // and it briefly hands the monitor to other threads.
                                stateLock.wait(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }


            }
            try {
                // Re-entering stateLock is allowed because the printing thread already owns it;
                // wait releases the monitor fully for 100 ms.
                synchronized (stateLock) {
                    stateLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PrinterConstants.errorOccurred = true;
        jobState.set(4);
        throw new JCPrinter.PrinterException(5644);

    }

    /**
     * 发送结页指令
     */
    @Override
    public void sendEndPage() {
        // A nonzero reply to the end-of-page instruction is thrown as 5638 without changing
        // jobState.
        int printEndResult = DataCheck.checkEndPage(0x14, outputStream, inputStream, callback);
        PrintLog.logInfo(AbstractNiimbotPrintTask.class.getCanonicalName(), "sendEndPage", "receive response");
        if (printEndResult != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * 暂停打印
     *
     * @param is
     * @param os
     */
    @Override
    public void pause(InputStream is, OutputStream os) {
        // In state 4 the state becomes 2, the end-job instruction is sent with errors ignored, and
        // onPause(true) is reported, skipping the steps below.
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "begin, state:" + jobState.get());
        if (jobState.get() == 4) {
            // 遇到设备错误，直接发送总结束指令
            synchronized (stateLock) {
                try {
                    jobState.set(2);
                    DataCheck.checkEndJob(0x0F, os, is, callback);
                } catch (Exception ignored) {

                }
            }

            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onPause(true);
            return;
        }
        synchronized (stateLock) {
            // cancelled is set so the printing thread's poll swallows the errors this pause
            // causes. Before the page is sent, or after its last copy, ending the job directly is
            // enough; otherwise a cancel instruction goes first.
            if (jobState.get() == 1) { // 打印中
                cancelled = true;
                if (!waitingResponse) {
                    try {
                        PrintLog.logDebug("P1NewPrintTask", "pause", "未等页码时点暂停直接发总结束");
                        jobState.set(2);
                        DataCheck.checkEndJob(0x0F, os, is, callback);
                    } catch (Exception ignored) {

                    }
                } else {
                    try {
                        DataSend.cancelPrintInstructionSend(os, is);
                    } catch (Exception e) {
                        PrintLog.logInfo("P1NewPrintTask", "pause", "取消异常cancel");
                        // Only error 1280 aborts the pause, through handleException, and then
                        // onPause is not called; other errors are logged and the pause continues.
                        if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                            handleException((JCPrinter.PrinterException) e);
                            return;
                        }
                    }

                    try {
                        // The short wait hands stateLock to the printing thread before the end-job
                        // instruction.
                        stateLock.wait(10);
                    } catch (Exception ignored) {

                    }

                    try {
                        // State 2 is held while the end-job instruction is sent, and state 6 once
                        // it is done; error 1280 is handled as for the cancel.
                        jobState.set(2);
                        sendEndJob();
                        jobState.set(6);
                    } catch (Exception e) {
                        PrintLog.logInfo("P1NewPrintTask", "pause", "取消异常EndJob");
                        if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                            handleException((JCPrinter.PrinterException) e);
                            return;
                        }
                    }
                }
            }
            // 设置成暂停状态，比如处于准备中的时候也发送了暂停操作
            jobState.set(6);
        }


        // Every path reaching this line leaves the state at 6, including a pause requested before
        // the page started.
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        callback.onPause(true);
        PrintLog.logDebug(AbstractNiimbotPrintTask.class.getSimpleName(), "pause", "end, state:" + jobState.get());
    }
}
