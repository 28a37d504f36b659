/*
 * Adds a page-count polling loop on top of B16PrintTask. waitPageNumber queries the printer over
 * the inherited streams and turns each rise in the reported page number into per-page progress on
 * the shared pagePrintTask. It marks the job failed (errorOccurred set, jobState 4) when the
 * printer reports an error, keeps sending empty replies, or never gives a useful answer.
 * getInstance4 hands out one lazily created shared instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.util.Arrays;

public class B16NewPrintTask extends B16PrintTask {
    public static B16NewPrintTask instance3 = null;

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing callers from each creating one.
     */
    public static B16NewPrintTask getInstance4() {

        if (instance3 == null) {
            synchronized (B16NewPrintTask.class) {
                if (instance3 == null) {
                    instance3 = new B16NewPrintTask();
                }
            }
        }
        return instance3;
    }


    @Override
    public boolean waitPageNumber() {
        // Counts consecutive all-zero replies; it is reset here so empty replies from an earlier
        // call do not count toward the limit of five.
        emptyResponseCount = 0;
        int index = -1;
        int page;
        // At most 300 queries. A non-empty reply without a new page pauses about 100 ms, but empty
        // replies are re-queried with no pause, so the total time depends on the mix of replies.
        for (int i = 0; i < 300; i++) {
            byte[] status = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (status == null) {
                PrinterConstants.errorOccurred = true;
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }
            // The reply matches only if it is exactly 30 bytes and all zero, so zero replies of
            // any other length are handled as normal data.
            byte[] emptyStatus = new byte[30];
            if (Arrays.equals(status, emptyStatus)) {
                if (++emptyResponseCount == 5) {
                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    throw new JCPrinter.PrinterException(5644);
                }
            } else {
                emptyResponseCount = 0;
                //判断作业是否被打断或取消
                if (jobState.get() != 1)
                    return false;
                index = indexOf(status, PrinterConstants.errorResponseHead, 0, status.length);
                if (index != -1) {
                    // A matching head without the 0xDB byte neither throws nor checks for a page
                    // reply; it just waits and polls again.
                    if (status[index] == (byte) 0x55 && status[index + 1] == (byte) 0x55 && status[index + 2] == (byte) 0xDB) {
                        PrinterConstants.errorOccurred = true;
                        jobState.set(4);
                        int len = status.length;
                        // The error byte sits four bytes past the head; if the reply ends before
                        // it, the generic 5644 is thrown instead.
                        index += 4;
                        if (index >= len)
                            throw new JCPrinter.PrinterException(5644);
                        if (status[index] == (byte) 0x11)
                            status[index] = (byte) 0x0F;

                        // The byte becomes the high byte of the thrown code: 0x03 gives 0x0300 =
                        // 768, and a 0x11 rewritten above gives 0x0F00 = 3840.
                        throw new JCPrinter.PrinterException((int) status[index] << 8);
                    }
                } else {
                    index = indexOf(status, PrinterConstants.pageNumberQueryResponse, 0, status.length);
                    if (index != -1 &&
                            status[index] == (byte) 0x55 && status[index + 1] == (byte) 0x55 && status[index + 2] == (byte) 0xB3) {
                        int length = status.length;
                        // The count is read from the two bytes at index + 4 and index + 5, so at
                        // least index + 6 bytes are required.
                        if (length >= index + 6) {
                            //正常
                            page = ((int) status[index + 4] << 8) + ByteUtil.byte2int(status[index + 5]);
                            // page is read big-endian, so bytes 0x01 and 0x2C give 256 + 44 = 300.
                            // An unchanged count falls through to the 100 ms wait and another
                            // query.
                            if (page != lastPage) {
                                PrintLog.logInfo("B16NewPrintTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage);
                                // Several pages can finish between polls: with lastPage 298 and
                                // page 300, realPage is 2 and the loop reports two pages.
                                int realPage = page - lastPage;
                                lastPage = page;
                                for (int j = 0; j < realPage; j++) {
                                    pagePrintTask.decrementRemain();
                                    reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                                    int rotation = pageData.rotation;
                                    // postEmpty receives pageWidth when the page is rotated 90 or
                                    // 270 degrees, and pageHeight otherwise.
                                    postEmpty(rotation == 90 || rotation == 270 ? pageData.pageWidth : pageData.pageHeight);
                                    if (pagePrintTask.isFinished()) {
                                        pageFinished = false;
                                    }
                                }
                                try {
                                    // Object.wait requires the caller to hold lock's monitor, so
                                    // waitPageNumber must run inside a synchronized (lock) block
                                    // or it throws IllegalMonitorStateException.
                                    lock.wait(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }
                    }
                }
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after 300 queries that brought no new page, no error reply and no state change.
        PrinterConstants.errorOccurred = true;
        jobState.set(4);
        throw new JCPrinter.PrinterException(5644);
    }
}
