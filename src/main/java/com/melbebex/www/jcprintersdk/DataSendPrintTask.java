/*
 * Streams a page to the printer one line group at a time, with each group sent as one packet. For
 * each group it waits for free packet space and for any pause to end, writes the bytes, and then
 * confirms the packet with DataCheck, resending when asked. It shares jobState, sparePacket,
 * packetSize, chunkMode, sendChunkSize and stateLock with the B21C2BZXPrintTask base. Writes
 * happen under DataSend.sendDataLock. States 0, 3 and 4 end the send early.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DataSendPrintTask extends B21C2BZXPrintTask {
    public static DataSendPrintTask instance;

    public static DataSendPrintTask getInstance() {
        if (instance == null) {
            synchronized (DataSendPrintTask.class) {
                if (instance == null) {
                    instance = new DataSendPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 1 as soon as the printer confirms the packet. State 3 rewrites the whole group and
     * then checks again, and any other state simply checks again. After ten failed checks it
     * throws error 1539, so it never returns anything but 1.
     */
    @Override
    public int sendPacketWithResend(int packetPosition, PrintPage.LineGroup lineGroup) {
        // The post-decrement test runs the loop body exactly ten times.
        int resend = 10;
        while (resend-- > 0) {
            // The last argument is true only when jobState is 0.
            int state = DataCheck.printCheckDataDataResend(outputStream, inputStream, packetPosition, jobState.get() == 0);
            PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "result:" + state);
            if (state == 1) {
                return 1;
            }
            if (state == 3) {//需要重新发
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (PrintPage.LineData lineData : lineGroup.lines) {
                        baos.write(lineData.data);
                    }
                    byte[] command = baos.toByteArray();
                    PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + command.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(command)));
                    // Chunk mode 0 writes the group in one call. Any other mode splits it into
                    // sendChunkSize pieces, and an unset size of 0 is replaced by 200 and kept in
                    // the field.
                    if (chunkMode == 0) {
                        outputStream.write(command);
                    } else {
                        if (sendChunkSize == 0) {
                            sendChunkSize = 200;
                        }
                        int count = (int) Math.ceil((float) command.length / sendChunkSize);
                        for (int i = 0; i < count; ) {
                            // Arguments are evaluated left to right, so the start uses the old i
                            // and the end uses the incremented i. For 450 bytes at size 200 the
                            // slices are 0-200, 200-400 and 400-450.
                            byte[] sendData = Arrays.copyOfRange(command, i * sendChunkSize, (++i) * sendChunkSize > command.length ? command.length : (i * sendChunkSize));
                            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    sendData length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            // A 1 ms pause separates chunks so they are not written back to back.
                            SystemClock.sleep(1L);
                        }
                    }
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        throw new JCPrinter.PrinterException(1539);
    }

    @Override
    public void sendPageData(PrintPage page) {
        int pageHeight = page.pageHeight;
        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "pageHeight is " + pageHeight);

        // Packet positions count from 1, one per group, and feed the position reported to the
        // printer.
        int packetPosition = 1;
        PrintPage.LineGroup[] lineGroups = page.lineGroups;
        int groupCount = lineGroups.length;

        for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
            PrintPage.LineGroup lineGroup = lineGroups[groupIndex];

            // Waits until sparePacket exceeds packetSize or the page height. While paused (state
            // 2) it only sleeps; otherwise it polls progress and sleeps about 150 ms before
            // testing again.
            while (true) {
                try {
                    if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                        return;
                    }
                    if (sparePacket > this.packetSize || sparePacket > page.pageHeight) {
                        break;
                    }

                    if (jobState.get() == 2) {//当前状态为暂停
                        Thread.sleep(100L);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                        continue;
                    } else if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                        PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                        return;
                    }
                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "空间不足 " + sparePacket);
                    // Nothing inside this loop changes sparePacket, so leaving the loop depends on
                    // this poll or another thread raising it.
                    pollPrintProgress(false);
                    Thread.sleep(100L);
                    synchronized (stateLock) {
                        stateLock.wait(5);
                    }
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The job may have been paused after space became free, so sending is held again until
            // the state leaves 2.
            boolean flag = true;
            while (flag) {
                if (jobState.get() == 2) {
                    try {
                        Thread.sleep(100L);
                        synchronized (stateLock) {
                            stateLock.wait(5);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "暂停等待中： " + jobState.get());
                } else {
                    flag = false;
                }
            }
            // A stop state set during either wait is honored here, before any bytes go out.
            if (jobState.get() == 0 || jobState.get() == 3 || jobState.get() == 4) {
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "state： " + jobState.get());
                return;
            }

            // Holding DataSend.sendDataLock keeps the write and its confirmation from interleaving
            // with other DataSend traffic on the same streams.
            synchronized (DataSend.sendDataLock) {
                try {
                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "生成包数据前： ");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintPage.LineData[] lines = lineGroup.lines;
                    int lineCount = lines.length;

                    for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                        PrintPage.LineData lineData = lines[lineIndex];
                        baos.write(lineData.data);
                    }

                    PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "生成包数据后： ");
                    byte[] allData = baos.toByteArray();
                    PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));
                    if (chunkMode == 0) {
                        outputStream.write(allData);
                    } else {
                        if (sendChunkSize == 0) {
                            sendChunkSize = 200;
                        }
                        int count = (int) Math.ceil((float) allData.length / sendChunkSize);
                        for (int i = 0; i < count; ) {
                            int start = i * sendChunkSize;
                            i++;
                            int end = sendChunkSize * i;
                            if (end > allData.length) {
                                end = allData.length;
                            }
                            byte[] sendData = Arrays.copyOfRange(allData, start, end);
                            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));
                            outputStream.write(sendData);
                            SystemClock.sleep(1L);
                        }
                    }
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int pos;
                // Example: page height 250 with packetSize 100 reports 100, then 200, and then 250
                // once fewer than 100 rows remain, since the last packet reports the full page
                // height.
                if (pageHeight < this.packetSize) {
                    pos = page.pageHeight;
                } else {
                    pos = this.packetSize * packetPosition;
                }
                // Space is reserved before confirmation, so a resend does not decrement it a
                // second time.
                this.sparePacket -= this.packetSize;
                PrintLog.logDebug("B21C2BZXPrintTask", "sendPrintData", "sparePacket is " + this.sparePacket + " packetsize:" + this.packetSize + "   maxPacket:" + this.maxPacket);

                // sendPacketWithResend either returns 1 or throws, so on a normal return
                // pageHeight always drops by one packet.
                if (this.sendPacketWithResend(pos, lineGroup) == 1) {
                    pageHeight -= this.packetSize;
                }
                ++packetPosition;
            }
        }
    }
}
