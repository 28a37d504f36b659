/*
 * Runs a print job page by page and tracks the copies the printer reports back. printPage sends a
 * fixed sequence of page commands, then polls the input stream for page-count replies. Each
 * positive reply decrements the shared printProgress and is passed to reportProgress. The job
 * phase lives in state (0 idle, 1 printing, 2 paused, 3 cancelling, 4 error). printPage, pause and
 * cancelJob coordinate through lock2, and its 10 ms waits release the lock so another thread can
 * step in. A reply that contains one of eight abnormal patterns sets the error flag, moves state
 * to 4 and throws PrinterException with the pattern number shifted left by 8.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class D110PrintTask extends PrintTask2 {


    /**
     * Creates the shared task lazily on first call; the second null check inside the lock stops
     * two racing threads from each building one.
     */
    public static PrintTask2 getInstance() {
        if (instance == null) {
            synchronized (D110PrintTask.class) {
                if (instance == null) {
                    instance = new D110PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Drains replies still due after a pause: each positive count decrements remain and is
     * reported, and the first call that yields no count ends the loop. A PrinterException,
     * including an abnormal-reply error, ends the wait silently so pause can go on to send its
     * cancel command.
     */
    private void waitLastProgressResponse2() {
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "begin");
        try {
            while (printProgress != null && !printProgress.isFinished()) {
                synchronized (lock2) {
                    int pageQuantity = waitPrintQuantity(inputStream);
                    if (pageQuantity > 0) {
                        printProgress.decrementRemain();
                        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "onProgress:" + printProgress.getPrintedCount());
                        reportProgress(printProgress.getPageIndex(), printProgress.getPrintedCount());
                        try {
                            lock2.wait(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {

        }
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitLastProgressResponse", "end");
    }

    /**
     * Keeps reading page counts while copies remain and state stays 1, so a pause or cancel ends
     * it at the next check. Unlike the drain above, a read that gives no count does not stop the
     * loop; it waits 10 ms and tries again. Each count is also stored in currentPage.
     */
    private void waitProgressResponse2() {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "begin");
        while (printProgress != null && !printProgress.isFinished() && state.get() == 1) {
            synchronized (lock2) {
                int pageQuantity = readPrintQuantity(inputStream);
                if (pageQuantity > 0) {
                    currentPage = pageQuantity;
                    PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitProgressResponse", "收到页码后，剩余张数：" + printProgress.remain);
                    printProgress.decrementRemain();
                    PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "onProgress:" + printProgress.getPrintedCount());
                    reportProgress(printProgress.getPageIndex(), printProgress.getPrintedCount());
                }
                try {
                    lock2.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Reads printProgress.remain after the loop only while printProgress is still set.
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "剩余张数：" + (printProgress != null ? printProgress.remain : "null") + "  当前份数:" + currentCopy + " 当前页数:" + currentPageIndex);
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "waitProgressResponse", "end");
    }

    /**
     * Blocks in waitForStreamData until bytes arrive, the state turns 4, or a pause leaves the
     * stream empty. It then reads everything available and scans it for abnormal replies before
     * parsing a page count. Error codes run from 1 << 8 = 256 to 8 << 8 = 2048.
     */
    @Override
    public int readPrintQuantity(InputStream inputStream) {
        int expectTime = 0;
        int totalTime = 0;
        try {
            waitForStreamData(inputStream, totalTime, expectTime);
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            for (int abnormal = 1; abnormal <= 8; ++abnormal) {
                if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(abnormal))) {
                    //标识当前打印机发生异常
                    PrinterConstants.errorOccurred = true;
                    state.set(4);
                    throw new JCPrinter.PrinterException(abnormal << 8);
                }
            }
            return parsePageCount(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public int waitPrintQuantity(InputStream inputStream) {
        try {
            return waitPrintQuantityResponse(inputStream, 0, 0);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Holds lock2 so it cannot interleave with a page send or a pause drain. The result is
     * whatever waitEndPrint reports, and any failure there becomes PrinterException 5632. The
     * outer finally runs on both paths, so ignored errors, printProgress, the heartbeat and both
     * page counters are reset even when ending the job fails.
     */
    @Override
    public boolean cancelJob(OutputStream printOutputStream, InputStream printerInputStream, PrintCallback callback) {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "cancelJob", "begin");
        try {
            synchronized (lock2) {
                state.set(3);//标识一下已经发起了取消打印任务的动作
                DataSend.sCancelJob = true;
                boolean result = false;
                try {
                    result = waitEndPrint(printOutputStream, printerInputStream);
                } catch (Exception e) {
                    PrintLog.logDebug("D110PrintTask", "cancelJob", "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    throw new JCPrinter.PrinterException(5632);
                } finally {
                    lock2.notify();
                }
                state.set(0);
                pausePage = 0;
                currentPage = 0;
                return result;
            }
        } finally {
            DataProcess.setIgnoredErrors(new byte[]{});
            printProgress = null;//置空
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            pausePage = 0;
            currentPage = 0;
            PrintLog.logDebug(PrintTask2.class.getSimpleName(), "cancelJob", "end");
        }
    }

    /**
     * Sends one page. The heartbeat is off and error byte 0x0a is ignored for the duration, and a
     * job is started if state is still 0. The page commands then go out in fixed order, ending
     * with the wait for page-count replies. printProgress must already be set, because its remain
     * is sent as the copy count.
     */
    @Override
    public void printPage() {
        PrintLog.logDebug(PrintTask2.class.getSimpleName(), "printPage", "begin");
        try {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);//标识打印机现在正在打印
            //当前忽略的错误
            DataProcess.setIgnoredErrors(new byte[]{(byte) 0x0a});
            if (state.get() == 0) {
                startJob();
            }

            if (state.get() == 1) {
                synchronized (lock2) {
                    checkPrintReady();
                    sendPageStart();
                    sendPageSize(pageInfo);
                    setPrintRemain(printProgress.remain);//发送剩余张数
                    sendPageInfo(pageInfo);
                    //发送打印结束指令
                    sendEndPage();
                    //等待打印结束页码返回
                    waitProgressResponse2();
                    // A pause or cancel that ended the reply wait gets one more 10 ms slot on
                    // lock2 before this thread leaves the block.
                    if (state.get() == 2 || state.get() == 3) {
                        try {
                            lock2.wait(10);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Leaving state at 4 makes a later pause take its error-state branch.
            state.set(4);//标识异常
            handleException(e);
        } finally {
            synchronized (lock2) {
                lock2.notifyAll();
            }
            PrintLog.logDebug(PrintTask2.class.getSimpleName(), "printPage", "end");
        }

    }

    /**
     * Pauses the job and reports the outcome through callback.onPause. From the error state it
     * only switches to paused and re-enables the heartbeat, with no printer traffic. Otherwise,
     * setting state 2 stops waitProgressResponse2 at its next check and lets waitForStreamData
     * give up on an empty stream, so printPage releases lock2. Pause then drains the remaining
     * replies, sends the cancel command, and reports true only if that send succeeds and
     * isPrintingPaused confirms it.
     */
    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "pause", "begin");

        if (state.get() == 4) {
            state.set(2);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onPause(true);
        } else {
            // Recorded before the already-paused check, so a repeated pause still moves pausePage
            // to the latest page; that repeated call returns without invoking the callback.
            pausePage = currentPage;//标记暂停的页码
            if (state.get() == 2) {
                return;
            }
            state.set(2);
            synchronized (lock2) {
                waitLastProgressResponse2();
                if (!sendCancelPrint()) {
                    callback.onPause(false);
                } else if (isPrintingPaused()) {
                    callback.onPause(true);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else {
                    callback.onPause(false);
                }
            }
        }
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "pause", "end");
    }


    /**
     * Polls available() every 10 ms, working on copies of totalTime and expectTime so the caller's
     * values are untouched. It stops when bytes are present, when state is 4, or when the stream
     * is empty while paused. It throws PrinterException 5644 on the 1001st poll, after about 10
     * seconds.
     */
    private void waitForStreamData(InputStream inputStream, int totalTime, int expectTime)
            throws IOException {

        //等待数据
        while (expectTime == 0) {
            int currentState = state.get();
            if (currentState == 4) {
                break;
            }
            expectTime = inputStream.available();
            if (expectTime == 0 && currentState == 2) {
                break;
            }
            totalTime++;
            try {
                if (totalTime > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Waits for the next page count, polling every 100 ms and throwing PrinterException 5644 after
     * 100 polls, about 10 seconds. Once currentPage has moved past pausePage it returns -1 at
     * once. For example, with pausePage 3 a reply of 4 is returned and stored in currentPage, and
     * the following call returns -1, which ends the pause drain.
     */
    private int waitPrintQuantityResponse(InputStream inputStream, int totalTime, int expectTime)
            throws IOException {
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "begin");
        while (expectTime == 0) {//没有数据需要处理
            if (state.get() != 4) {
                PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "currentPage:" + currentPage + "  pausePage:" + pausePage);

                if (currentPage > 0) {
                    if (currentPage > pausePage) {//证明已近暂停了
                        return -1;
                    }
                }
                expectTime = inputStream.available();
            } else {//当前打印机正在发生异常
                break;
            }
            totalTime++;
            try {
                if (totalTime > 100) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(100L);
                // Reads even when available() returned 0; a negative result resets expectTime so
                // the loop keeps polling.
                int printQuantity = readPrintQuantity2(inputStream);
                if (printQuantity < 0) {
                    expectTime = 0;
                    continue;
                }
                currentPage = printQuantity;//接受到页码后
                PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "end");
                return printQuantity;

            } catch (InterruptedException e) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        PrintLog.logDebug(D110PrintTask.class.getSimpleName(), "waitPrintQuantityResponse", "end");
        return -1;
    }

    /**
     * Runs the same abnormal-reply scan as readPrintQuantity, but reads only what is already
     * buffered, with no waiting of its own.
     */
    private int readPrintQuantity2(InputStream inputStream) {
        try {
            byte[] data = new byte[inputStream.available()];
            DataSend.readData(inputStream, data);
            for (int abnormal = 1; abnormal <= 8; ++abnormal) {
                if (DataCheck.isContainData(data, DataGenerator.generateAbnormalResponse(abnormal))) {
                    //标识当前打印机发生异常
                    PrinterConstants.errorOccurred = true;
                    state.set(4);
                    throw new JCPrinter.PrinterException(abnormal << 8);
                }
            }
            return parsePageCount(data);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }
}
