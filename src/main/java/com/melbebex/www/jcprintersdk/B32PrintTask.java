/*
 * Runs one print job over the stream pair from the base task. printPage holds stateLock while it
 * sends the job and page commands in order, then polls the printer for progress until every copy
 * is counted. Each wait inside that loop calls stateLock.wait, which releases the lock so pause
 * and cancelJob on another thread can take it and change jobState. pause and cancelJob set
 * cancelRequested so the polling loop swallows the errors their cancel instruction causes, and the
 * loop ends once jobState is no longer 1. jobState 3 is set on cancel, 4 on an error, and 2 and
 * then 6 during a pause.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.AbstractNiimbotPrintTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * B32 打印任务
 */
public class B32PrintTask extends AbstractNiimbotPrintTask {

    private static final String TAG = "B32NewPrintTask";

    public boolean cancelRequested = false;

    public boolean waitingForProgress = false;

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to threads that read it outside the lock.
     */
    public static volatile B32PrintTask instance;

    public static B32PrintTask getInstance() {

        if (instance == null) {
            synchronized (B32PrintTask.class) {
                if (instance == null) {
                    instance = new B32PrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Returns normally on a 0 result, on any other result except -3, and on IOException, only
     * logging the outcome. A -3 result throws PrinterException(5120): printPage turns it into
     * state 4, and waitProgressResponse rethrows it unless a cancel was requested.
     */
    public final void writeRfid(byte[] bytes) {
        PrintLog.logDebug(TAG, "sendWriteRFID", ByteUtil.toHexLog(bytes));
        try {
            int ret = DataSend.sendWriteRFID(bytes, outputStream, inputStream, callback);
            if (ret == -3) {
                throw new JCPrinter.PrinterException(5120);
            } else if (ret == 0) {
                PrintLog.logDebug(TAG, "sendWriteRFID", "success");
                return;
            }
        } catch (IOException e) {
            // ignore
        }

        PrintLog.logDebug(TAG, "sendWriteRFID", "fail");
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(TAG, "cancelJob", " begin");
        // Set before taking stateLock, so a printing thread polling in waitProgressResponse
        // swallows the error caused by the cancel instead of rethrowing it.
        cancelRequested = true;

        synchronized (stateLock) {
            // States 2 and 6 come from pause. Here only the end-job check runs, and the method
            // returns without calling sendEndJob or re-enabling the heartbeat.
            if (jobState.get() == 2 || jobState.get() == 6) {
                try {
                    DataCheck.checkEndJob(15, outputStream, inputStream, callback);
                } catch (Exception e1) {
                    // ignore
                }
                return true;
            }
        }
        // Every other state, including 0 and 4, gets sendEndJob and ends in state 3.
        synchronized (stateLock) {
            // 提前取消任务
            if (jobState.get() == 1) {
                DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                try {
                    // The 10 ms wait releases stateLock, so the printing thread can run before the
                    // end of the job is sent.
                    stateLock.wait(10L);
                    jobState.set(3);
                } catch (Exception e) {
                    // ignore
                }
            }
            sendEndJob();
            jobState.set(3);
        }
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        PrintLog.logDebug(TAG, "cancelJob", " end");
        return true;
    }

    @Override
    public void printPage() {
        PrintLog.logDebug(TAG, "printPage", "method begin");
        // Clears errors ignored by an earlier job and turns the heartbeat off while printing; in
        // this class only cancelJob and pause turn it back on.
        DataProcess.setIgnoredErrors(new byte[0]);
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        // Flags left by a previous pause or cancel are reset, so errors during this page are
        // rethrown.
        cancelRequested = false;
        waitingForProgress = false;
        try {
            synchronized (stateLock) {
                PrintLog.logDebug(TAG, "printPage", "start print begin");
                // printedCount is reset only when a job starts, so the printer's running copy
                // count carries across later pages of the same job.
                if (jobState.get() == 0) {
                    printedCount = 0;
                    sendStartJob();
                }

                // If the job is not in state 1 after the start step, nothing is sent and only an
                // error is logged.
                if (jobState.get() == 1) {
                    sendPageStart();
                    // 写入RFID信息
                    if (pagePrintTask.payload != null && pagePrintTask.payload.length > 0) {
                        if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
                            writeRfid(pagePrintTask.payload);
                        }
                    }
                    sendPageSize(pageData);
                    // Sends the number of copies still left, so the printer repeats this page
                    // pagePrintTask.remain times.
                    sendPrintTimes(pagePrintTask.remain);

                    sendPageData(pageData);

                    sendEndPage();
                    try {
                        // Set before the short wait, so a pause that arrives while the lock is
                        // released sends a cancel instruction first.
                        waitingForProgress = true;
                        stateLock.wait(10L);
                    } catch (Exception e) {
                        // ignore
                    }

                    waitProgressResponse();
                } else {
                    PrintLog.logError(TAG, "printPage", "failed to send page data cause of wrong state:" + jobState.get());
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // Any PrinterException from the sends or from polling ends the job in state 4 and goes
            // to handleException; other runtime exceptions leave this method.
            jobState.set(4);
            handleException(e);
        }
        PrintLog.logDebug(TAG, "printPage", "end");
    }

    /**
     * Returns true after the first packet that advances the copy count and false once the state
     * leaves 1. It throws PrinterException on timeout, a null reply or a device error frame, in
     * each case after setting state 4. The caller must hold stateLock, because each wait releases
     * and reacquires it.
     */
    public boolean waitPageNumber() {
        waitingForProgress = true;
        int waitTimes = 0;
        // At most 300 polls, each followed by a 100 ms wait, so a silent printer fails with 5644
        // after about 30 seconds.
        int waitLimitTimes = 300;

        do {
            waitTimes++;

            if (waitTimes > waitLimitTimes) {
                PrinterConstants.errorOccurred = true;
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            }

            byte[] retPacket;
            retPacket = DataSend.printWaitPageNumber(outputStream, inputStream);
            if (retPacket == null) {
                jobState.set(4);
                throw new JCPrinter.PrinterException(5644);
            } else if (jobState.get() != 1) {
                return false;
            }

            // The packet is searched for a page-number frame only when no error header is found.
            // An error header whose following bytes don't match falls through to the 100 ms wait.
            int pos = indexOf(retPacket, PrinterConstants.errorFrameHead, 0, retPacket.length);
            if (pos != -1) {
                if (retPacket[pos] == 85
                        && retPacket[pos + 1] == 85
                        && retPacket[pos + 2] == -37) {

                    PrinterConstants.errorOccurred = true;
                    jobState.set(4);
                    int index = pos + 4;
                    if (index < retPacket.length) {
                        // 将设备错误码转换为 SDK 错误码
                        switch (retPacket[index]) {
                            case 14:
                                retPacket[index] = 13;
                                break;
                            case 15:
                                retPacket[index] = 12;
                                break;
                            case 10:
                                retPacket[index] = 20;
                                break;
                        }
                        // Example: device byte 14 is mapped to 13 and becomes 13 << 8 = 3328.
                        // Unmapped bytes are shifted unchanged, so 3 becomes 768.
                        int errorCode = retPacket[index] << 8;
                        throw new JCPrinter.PrinterException(errorCode);
                    } else {
                        throw new JCPrinter.PrinterException(5644);
                    }
                }

            } else {
                pos = indexOf(retPacket, PrinterConstants.pageNumberFrameHead, 0, retPacket.length);
                if (pos != -1) {
                    // Requires six bytes from the header, so the two count bytes at pos+4 and
                    // pos+5 exist.
                    if (retPacket.length >= pos + 6
                            && retPacket[pos] == 85
                            && retPacket[pos + 1] == 85
                            && retPacket[pos + 2] == -77) {

                        // 输出打印进度
                        int progress = (retPacket[pos + 4] << 8) + ByteUtil.byte2int(retPacket[pos + 5]);
                        // Example: with a decoded progress of 5 and printedCount 3, diff is 2, so
                        // remain is decremented and progress reported twice. A lower count gives a
                        // negative diff, so no copies are reported but printedCount still drops.
                        if (progress != printedCount) {
                            int diff = progress - printedCount;
                            String log = "page:" + progress + "   lastPage:" + printedCount;
                            PrintLog.logInfo(TAG, "waitProgress", log);
                            printedCount = progress;
                            for (int i = 0; i < diff; i++) {
                                pagePrintTask.decrementRemain();
                                reportProgress(pagePrintTask.getPageIndex(), pagePrintTask.getPrintedCount());
                                // Rotation 90 or 270 selects the rotated RFID data and any other
                                // rotation the plain data; one write happens per newly counted
                                // copy.
                                int rotatedOrientation = pageData.rotation;
                                // Only a page that carries RFID data has any to write.
                                if (rotatedOrientation != 90 && rotatedOrientation != 270) {
                                    if (pageData.rfidData != null) {
                                        writeRfid(pageData.rfidData);
                                    }
                                } else if (pageData.rotatedRfidData != null) {
                                    writeRfid(pageData.rotatedRfidData);
                                }
                            }
                            try {
                                stateLock.wait(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Hands control back to waitProgressResponse, which checks isFinished
                            // before polling again.
                            break;
                        }
                    }
                }
            }


            try {
                // With no progress, waits 100 ms with stateLock released, then polls again.
                stateLock.wait(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        return true;
    }

    /**
     * Polls until every copy is done, pagePrintTask is null, or the job leaves state 1. Errors are
     * swallowed only after a cancel or pause has set cancelRequested.
     */
    public final void waitProgressResponse() {
        PrintLog.logDebug(TAG, "waitProgressResponse", "begin");

        // If the swallowed error came from a timeout, a null reply or an error frame, state 4 is
        // already set, so the state check ends the loop on the next pass.
        do {
            if (pagePrintTask == null) {
                break;
            }

            if (pagePrintTask.isFinished()) {
                break;
            }

            if (jobState.get() != 1) {
                break;
            }

            try {
                waitPageNumber();
            } catch (JCPrinter.PrinterException e) {
                String log = "error:" + e.errorCode;
                PrintLog.logDebug(TAG, "waitProgressResponse", log);
                // Cleared before rethrowing, so a later pause does not send a cancel instruction
                // for a wait that has ended.
                waitingForProgress = false;
                if (!cancelRequested) {
                    throw e;
                }
            } catch (Exception e) {
                waitingForProgress = false;
                String log = "error:" + e.getMessage();
                PrintLog.logDebug(TAG, "waitProgressResponse", log);
                if (!cancelRequested) {
                    throw e;
                }
            }
        } while (true);

        waitingForProgress = false;
        PrintLog.logDebug(TAG, "waitProgressResponse", "end");
    }

    @Override
    public void pause(InputStream input, OutputStream output) {
        // Parameters arrive as input then output, the reverse of cancelJob; each call below passes
        // them in its own order.
        PrintLog.logDebug(TAG, "pause", "begin, state:" + jobState.get());
        if (jobState.get() == 4) {
            synchronized (stateLock) {
                try {
                    jobState.set(2);
                    DataCheck.checkEndJob(15, output, input, callback);
                } catch (Exception e) {
                    // ignore
                }
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onPause(true);
            return;
        }
        synchronized (stateLock) {
            if (jobState.get() == 1) {
                // A cancel instruction is sent only while printPage is polling. cancelRequested
                // makes that poll swallow the resulting error rather than rethrow it.
                if (waitingForProgress) {
                    try {
                        cancelRequested = true;
                        DataSend.cancelPrintInstructionSend(output, input);
                    } catch (Exception e) {
                        PrintLog.logInfo(TAG, "pause", "取消异常cancel");
                        // Error 1280 goes to handleException and returns without re-enabling the
                        // heartbeat or calling onPause; other failures are logged and the pause
                        // continues.
                        if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                            handleException(((JCPrinter.PrinterException) e));
                            return;
                        }
                    }

                    try {
                        // Releases stateLock for 10 ms, so the printing thread can react to the
                        // cancel before the end of the job is sent.
                        stateLock.wait(10L);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                try {
                    jobState.set(2);
                    sendEndJob();
                    jobState.set(6);
                } catch (Exception e) {
                    PrintLog.logInfo(TAG, "pause", "取消异常EndJob");
                    if (e instanceof JCPrinter.PrinterException && ((JCPrinter.PrinterException) e).errorCode == 1280) {
                        handleException(((JCPrinter.PrinterException) e));
                        return;
                    }
                }
            }
            // Every path that reaches here, including states other than 1, leaves the job in state
            // 6.
            jobState.set(6);
        }
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        callback.onPause(true);
        PrintLog.logDebug(TAG, "pause", "end, state:" + jobState.get());
    }

    @Override
    public int[] getTrimmingBounds(int scaleType, int position, double offsetHorizontal, double offsetVertical) {
        // Trims for a both-sides cut position within the 864-dot width, with offsets truncated to
        // int. A positive trim t gives {0, t, w, t} and anything else gives {0, 0, w, 0}, where w
        // is mm2Pix of getScale.
        int trimming_bounds = BitmapFileUtils.getTrimming(position, (int) offsetHorizontal, (int) offsetVertical, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());
        if (trimming_bounds > 0) {
            return new int[]{0, trimming_bounds, mm2Pix(getScale(scaleType)), trimming_bounds};
        } else {
            return new int[]{0, 0, mm2Pix(getScale(scaleType)), 0};
        }
    }

    @Override
    public PrintPage toPageData(byte[] data, int width, int height, boolean isRotate, boolean isReverse) {
        // The rotate and reverse flags passed in are ignored; the base conversion always runs with
        // both false.
        return super.toPageData(data, width, height, false, false);
    }

    public double getScale(int mode) {
        // Example: mode 2 gives 1.0, and every other mode gives 0.0, which getTrimmingBounds then
        // passes to mm2Pix.
        double printScale = 0.0;
        if (mode == 2) {
            printScale = 1.0;
        }
        return printScale;
    }

    @Override
    public float getDensity() {
        return 11.81f;
    }

    /**
     * 可打印内容最大点数
     */
    @Override
    public int getBitmapWidth() {
        return 864;
    }

}
