/*
 * Runs blocking request/response exchanges with a printer over an output stream and input stream
 * that the caller supplies. The frames built here are laid out as 0x55 0x55, a command byte, a
 * length byte, the payload, an XOR check byte and 0xAA 0xAA. Other frames come ready-made from
 * PrinterConstants or DataGenerator. Each public method hands its frame to one of several retry
 * loops, which clear stale input, write through writeData, poll available() through waitResponse,
 * read through readData and classify the reply with DataCheck and DataProcess. The result is an
 * int code or the raw bytes, or a PrinterException is thrown. All fields are static: the retry
 * count, the sendDataLock object and the shared flags, plus the class-level lock that writeData
 * and readData take.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import support.common.callback.notifier.CallbackNotifier;

import com.melbebex.www.jcprintersdk.DataFrame;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Every member is static and there are no instance fields, so all callers share the retry count,
 * the locks and the flags below.
 */
public class DataSend {

    public static final String TAG = "DataSend";
    /**
     * Attempt count for most retry loops in this class. It is public and mutable, so changing it
     * changes every such loop at once. The 15-attempt info loop, the 30-attempt long Wi-Fi poll
     * and the one-shot heartbeat and page-number calls do not use it.
     */
    public static int sRepeatRequestCounts = 10;
    /**
     * Number of 10 ms polls in waitResponse and in the frame-scanning loop, which gives each
     * attempt a wait of roughly 500 ms for a first byte.
     */
    public static final int TIME_OUT = 50;
    public static OnProgressCallback progressCallback;
    /**
     * Held by the V3 start, print-end, heartbeat, page-number wait, density setter and
     * pause/resume paths. The other methods here do not take it. It is a separate lock from the
     * class monitor that writeData and readData use.
     */
    public static final Object sendDataLock = new Object(); // 发送数据锁

    // 共享取消标志
    public static volatile boolean sCancelJob = false;

    /**
     * Writes data up to sRepeatRequestCounts times, pausing 10 ms before each write, and returns
     * receive_data holding the first non-empty read. The content of the reply is not checked. When
     * every attempt times out or reads nothing, the same buffer comes back zero-filled.
     */
    public static byte[] repeatRequest(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                // Zeroing before the read stops bytes from a longer earlier reply from trailing
                // after a shorter one, because readData leaves the unread tail of the buffer as it
                // was.
                resetBytes(receive_data);
                int len = readData(inputStream, receive_data);
                if (len > 0) {
                    return receive_data;
                }
            }
        }
        // After exhaustion the caller gets zeros, which it has to tell apart from a real reply by
        // content.
        resetBytes(receive_data);
        return receive_data;
    }

    /**
     * 启动打印任务
     *
     * @return 启动打印任务是否成功
     */
    public static int printStartInstructionSend(OutputStream outputStream, InputStream inputStream) {
        // The buffer is 30 bytes, so one read takes at most 30 bytes of the reply. Anything longer
        // stays in the stream until the next clearStream drains it.
        byte[] receive_data = new byte[30];
        try {
            return sendPrintStart(outputStream, inputStream, receive_data, PrinterConstants.printStartInstruction, PrinterConstants.printStartSuccess, PrinterConstants.printStartError);
        } catch (IOException e) {
            // A stream failure becomes an unchecked PrinterException with code 5888, so the
            // method's int return is 0 or the call throws.
            throw new JCPrinter.PrinterException(5888);
        }
    }

    /**
     * 发送总开始指令，收到忙碌或一直未成功时抛出异常
     */
    public static int sendPrintStart(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data, byte[] successData, byte[] errorData) throws IOException {
        // max records the longest read over all attempts. It separates a printer that never
        // answered (5635) from one that answered but never with success (2306).
        int max = 0;
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            // Clearing first drops a stale reply from an earlier command so that it is not taken
            // as the answer to this write.
            clearStream(inputStream, receive_data);
            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                int read = readData(inputStream, receive_data);
                max = Math.max(max, read);
                // Errors are parsed before the success pattern is checked, so a buffer holding
                // both ends the call with an exception.
                int exception = DataProcess.parseException(receive_data);
                if (exception != 0) {
                    throw new JCPrinter.PrinterException(exception);
                }
                if (DataCheck.isContainData(receive_data, successData)) {
                    return 0;
                }
                // A busy reply fails at once with 2306 instead of using up the remaining attempts.
                if (DataCheck.isContainData(receive_data, PrinterConstants.printInBusy)) {
                    throw new JCPrinter.PrinterException(2306);
                }
            }
        }
        // Nothing was read in any attempt, so the printer is treated as silent rather than busy.
        if (max == 0) {
            throw new JCPrinter.PrinterException(5635);
        }
        // Replies arrived but none held successData. The last buffer is logged and the same 2306
        // used for busy is thrown.
        PrintLog.logDebug(TAG, "sendPrintStart", CallbackNotifier.builder("发送总开始读取到数据-进入忙碌-读取到的数据：").append(ByteUtil.toHexLog(receive_data)).toString());
        throw new JCPrinter.PrinterException(2306);
    }

    /**
     * 启动打印任务
     *
     * @return 启动打印任务是否成功
     */
    public static int printStartInstructionSendV3(OutputStream outputStream, InputStream inputStream, int length) {
        // Building the frame and the whole exchange run under sendDataLock, so another path
        // holding that lock cannot slip a command in between this write and its reply.
        synchronized (sendDataLock) { // 加锁保护发送过程
            byte[] receive_data = new byte[30];
            try {
                // The frame is 9 bytes: header 0x55 0x55, command 0x01, payload length 0x02, two
                // length bytes, the XOR check, then trailer 0xAA 0xAA.
                byte[] sendCommand = new byte[9];
                int checkCode = 0;
                sendCommand[0] = 0x55;
                sendCommand[1] = 0x55;
                sendCommand[2] = 0x01;
                sendCommand[3] = 0x02;
                // length is split high byte first, so only values 0 to 65535 fit. Example: 300
                // gives 0x01 then 0x2C.
                sendCommand[4] = (byte) (length / 256);
                sendCommand[5] = (byte) (length % 256);//高位在前，低位在后
                // contentCommand is the same array as sendCommand, not a copy, so the check loop
                // reads the bytes just written.
                byte[] contentCommand = sendCommand;

                // The check XORs indices 2 through 5: the command, the length byte and both
                // payload bytes. For length 300 this is 0x01^0x02^0x01^0x2C = 0x2E.
                for (int i = 0; i < 4; i++) {
                    checkCode ^= contentCommand[i + 2];
                }
                sendCommand[6] = (byte) checkCode;
                sendCommand[7] = (byte) 0xaa;
                sendCommand[8] = (byte) 0xaa;

                // Shares the retry, busy and exception rules of sendPrintStart. Only the frame
                // differs from printStartInstructionSend.
                return sendPrintStart(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printStartSuccess, PrinterConstants.printStartError);
            } catch (IOException e) {
                throw new JCPrinter.PrinterException(5888);
            }
        }
    }

    /**
     * 发送页开始指令
     *
     * @return 页开始指令是否成功
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // The result is 0 on success, -3 on an interruption reply, or 5637 (the page-start form of
        // 5632 from appendErrorState) when the attempts run out. Device errors leave as
        // PrinterException.
        int errorCode = 0;
        byte[] receive_data = new byte[30];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, printCallback, receive_data, PrinterConstants.pageStartInstruction, PrinterConstants.pageStartSuccess, PrinterConstants.pageStartError);
        } catch (IOException e) {
            // A stream failure gives the plain 5632, not the 5637 that exhaustion produces.
            errorCode = 5632;
        }
        return errorCode;
    }

    /**
     * 发送页开始指令，区分需要单独返回的错误码
     *
     * @return 页开始指令是否成功
     */
    public static int printPageStartInstructionSendDivideError(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = 0;
        byte[] receive_data = new byte[30];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, printCallback, receive_data, PrinterConstants.pageStartInstruction, PrinterConstants.pageStartSuccess, PrinterConstants.pageStartError);
        } catch (JCPrinter.PrinterException e) {
            int exceptionCode = e.errorCode;
            if (exceptionCode == 2048) {
                errorCode = exceptionCode;
            } else {
                errorCode = 5632;
            }
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    /**
     * 发送打印结束指令，并返回详细状态。
     *
     * @param inputStream  输入流，用于从打印机读取响应。
     * @param outputStream 输出流，用于向打印机发送指令。
     * @param times        重复次数，用于确保指令发送成功。
     * @return 最后一条指令返回的详细状态码。
     */
    public static int printEndInstructionSend(int times, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        byte[] receive_data = new byte[30]; // 用于存储接收到的数据
        byte[] tempBuffer = new byte[100]; // 用于清理流的缓冲区
        try {
            synchronized (sendDataLock) { // 加锁防止多线程并发写入
                clearStream(inputStream, tempBuffer); // 清理输入流
                // times comes from the caller rather than sRepeatRequestCounts. Exhaustion gives
                // 5640, the print-end form from appendErrorState.
                return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(times, outputStream, inputStream, printCallback, receive_data, PrinterConstants.printFinishInstruction, PrinterConstants.printFinishSuccess, PrinterConstants.printFinishError);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.logDebug(TAG, "printEndInstructionSend", "IOException:" + e.getMessage() + "返回通讯异常");
            // A stream failure gives the plain 5632 after logging. Device errors still leave as
            // PrinterException.
            return 5632;
        }
    }

    /**
     * 发送单页完成指令
     */
    public static int printPageEndInstructionSend(int times, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // The value starts at -1, so a stream failure returns -1. Otherwise the loop's code
        // replaces it: 0, -3, or 5638 after times attempts.
        int errorCode = -1;
        byte[] receive_data = new byte[30];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(times, outputStream, inputStream, printCallback, receive_data, PrinterConstants.pageFinishInstruction, PrinterConstants.pageFinishSuccess, PrinterConstants.pageFinishError);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送打印数量指令
     */
    public static int printTimesInstructionSend(int times, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = -1;
        byte[] receive_data = new byte[30];
        try {
            // DataGenerator builds the quantity frame. The reply counts only when it holds
            // printNumberSuccess.
            byte[] printNumbers = DataGenerator.generateSendPrintQuantity(times);
            // Gives 0, -3 or 5632 after exhaustion. A stream failure leaves -1.
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, printNumbers, PrinterConstants.printNumberSuccess);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送图片宽度
     */
    public static int printPageWidthInstructionSend(int width, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = -1;
        byte[] receive_data = new byte[30];
        try {
            // width is split high byte first, so values above 65535 lose their upper bits.
            // Example: 384 gives 0x01 and 0x80.
            byte byte1 = (byte) (width / 256);
            byte byte2 = (byte) (width % 256);
            // 0x15 is the XOR of command 0x17 and length 0x02, so the check covers the whole body.
            // For width 384: 0x01^0x80^0x15 = 0x94.
            int checkCode = 0x15;
            byte[] sendCommand = {0x55, 0x55, 0x17, 0x02, byte1, byte2, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[6] = (byte) (byte1 ^ byte2 ^ checkCode);
            // Goes through sendCommand, which writes to the stream directly and waits up to 500 ms
            // per attempt by wall clock, instead of using writeData and waitResponse.
            errorCode = sendCommand(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageWidthSuccess);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * @param height      图片高度
     * @param outputStream 输出流，用于向打印机发送指令。
     * @param inputStream  输入流，用于从打印机读取响应。
     * @param printCallback
     * @return  errorCode
     */
    public static int printPageHeightInstructionSend(int height, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // The value starts at 5632, so only a completed call to the helper changes it.
        int errorCode = 5632;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (height / 256);
            byte byte2 = (byte) (height % 256);
            // 0x11 is command 0x13 XOR length 0x02. Example: height 240 gives bytes 0x00 and 0xF0
            // and check 0xF0^0x11 = 0xE1.
            int checkCode = 0x11;
            byte[] sendCommand = {0x55, 0x55, 0x13, 0x02, byte1, byte2, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[6] = (byte) (byte1 ^ byte2 ^ checkCode);
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageHeightSuccess);
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    /**
     * 发送图片页数指令
     */
    public static int printPageNumberInstructionSend(int index, int pageNum, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = -1;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (index / 256);
            byte byte2 = (byte) (index % 256);
            byte byte3 = (byte) (pageNum / 256);
            byte byte4 = (byte) (pageNum % 256);
            // 0x01 is command 0x05 XOR length 0x04. The check also folds in the big-endian index
            // and pageNum. For index 1 and pageNum 3: 0x00^0x01^0x01^0x00^0x03 = 0x03.
            int checkCode = 0x01;
            byte[] sendCommand = {0x55, 0x55, 0x05, 0x04, byte1, byte2, byte3, byte4, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[8] = (byte) (byte1 ^ byte2 ^ checkCode ^ byte3 ^ byte4);
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageNumberSuccess);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 打印前设置上边距
     */
    public static int printMarginTopInstructionSend(int marginPX, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = -1;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (marginPX / 256);
            byte byte2 = (byte) (marginPX % 256);
            // 0x1c is command 0x1e XOR length 0x02. marginPX travels as two bytes, high byte
            // first.
            int checkCode = 0x1c;
            byte[] sendCommand = {0x55, 0x55, 0x1e, 0x02, byte1, byte2, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[6] = (byte) (byte1 ^ byte2 ^ checkCode);
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageTopMarginSuccess);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送允许打印清除指令
     */
    public static int allowPrintClearInstructionSend(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // A 20-byte buffer suffices because only the allowPrintClearSuccess pattern is looked for.
        // The result is 0, -3, 5632 on exhaustion or -1 on a stream failure.
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, PrinterConstants.allowPrintClearCommand, PrinterConstants.allowPrintClearSuccess);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 发送固件更新数据
     *
     * @param data 固件数据
     * @return 打印机的响应
     */
    public static byte[] updateDeviceSoftwareVersionInstructionSend(byte[] data, OutputStream outputStream, InputStream inputStream) {
        // Sends the caller's chunk unchanged and returns the first reply in a 20-byte buffer
        // without checking it. The caller has to inspect the bytes itself.
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    // ===============history================================================================
    public static byte[] printerPrintingHistorySend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // The value starts as an empty array, so a stream failure returns zero length rather than
        // null.
        byte[] receive_data = new byte[0];
        try {
            receive_data = repeatRequestAndTimeoutProcessingHistory(outputStream, inputStream, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * Collects the history reply packet by packet. Each request carries a one-byte packet number
     * starting at 1, and the packets are joined once the last-packet marker arrives. Interruption
     * and busy replies are returned as they are. Two no-data replies without a more-packets reply
     * between them end the loop and return an empty array, dropping anything collected.
     */
    public static byte[] repeatRequestAndTimeoutProcessingHistory(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) throws IOException {
        List<byte[]> allBytes = new ArrayList<>();
        byte[] receive_data = new byte[0];
        //未收到数据时的空响应
        byte[] noDataReceive = new byte[10];
        //连续未收到数据的次数
        int repeatIndex = 0;
        //请求的包序号
        int pack = 1;
        int lengthData = 0;
        while (repeatIndex < 2) {
            // The request frame is command 0x52, length 0x01, the packet number and the check
            // pack^0x52^0x01. Example: packet 2 gives check 0x51. (byte) pack wraps after 255.
            byte[] data = repeatRequestAndTimeoutSingleStripProcessingHistory(outputStream, inputStream, new byte[]{0x55, 0x55, 0x52, 0x01, (byte) pack, (byte) (pack ^ 0x52 ^ 0x01), (byte) 0xaa, (byte) 0xaa}, callback, isElectricity);
            if (DataCheck.isContainData(data, PrinterConstants.processInterruption)) {
                return data;
            }
            if (DataCheck.isContainData(data, PrinterConstants.printInBusy)) {
                return data;
            }
            // lengthData sizes the final array and counts every reply that reaches this line.
            lengthData += data.length;
            //还有后续包，存储后请求下一包
            if (DataCheck.isContainVariableData(data, PrinterConstants.historyMorePackets)) {
                allBytes.add(data);
                pack++;
                repeatIndex = 0;
                continue;
            }
            // A reply that is neither a more-packets nor a last-packet frame is kept, and the same
            // packet number is asked for again because pack does not advance.
            if (!DataCheck.isContainData(data, PrinterConstants.historyLastPacket)) {
                if (DataCheck.isContainData(data, noDataReceive)) {
                    repeatIndex++;
                    continue;
                }
                allBytes.add(data);
                continue;
            }
            //最后一包数据，将存储的数据一次性拼接到 receive_data 中
            allBytes.add(data);
            // Copies the stored packets in arrival order, with offset advancing by each packet's
            // length.
            receive_data = new byte[lengthData];
            int offset = 0;
            for (int i = 0; i < allBytes.size(); i++) {
                byte[] bytes = allBytes.get(i);
                System.arraycopy(allBytes.get(i), 0, receive_data, offset, bytes.length);
                //                              赋值的长度累加
                offset += bytes.length;
            }
            break;
        }
        return receive_data;
    }

    /**
     * Writes data without clearing input first, then reads everything that arrives as one block.
     * It returns those bytes, or a zero-filled 20-byte array after sRepeatRequestCounts silent
     * attempts.
     */
    public static byte[] repeatRequestAndTimeoutSingleStripProcessingHistory(OutputStream outputStream, InputStream inputStream, byte[] data, Callback callback, boolean isElectricity) throws IOException {
        byte[] receive_data = new byte[20];
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            //不清理输入流，直接发送
            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                //                    数据量大时不清理流，用available判断是否读取完成
                int length = 0;
                int size = 0;
                // The loop ends once available() has stayed the same for six 10 ms polls in a row
                // (size runs from 0 to 6), about 60 ms of quiet, and any change resets the count.
                // Example: 8, then 20 seven times, ends with length 20.
                do {
                    if (length == inputStream.available()) {
                        size++;
                    } else {
                        length = inputStream.available();
                        size = 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //                        可用长度连续多次不变则认为读取完成
                } while (size <= 5);
                // A single read may return fewer than length bytes. The unfilled tail of read
                // stays zero and is returned as it is.
                byte[] read = new byte[length];
                inputStream.read(read);
                PrintLog.logInfo(TAG, "repeatRequestAndTimeoutSingleStripProcessingHistory", "read:" + ByteUtil.toHexLog(read));
                // The battery update is fed the raw block before it is returned, so the callback
                // fires even for a reply the caller later rejects.
                if (isElectricity) {
                    DataProcess.electricityChangeProcess(read, callback);
                }
                return read;
            }
        }
        return receive_data;
    }

    /**
     * Logs the received buffer only when the command sent was page-end, print-end or page-start.
     * No other command logs anything here.
     */
    public static void logReceiveData(byte[] receiveData, byte[] response) {
        if (DataCheck.isContainData(response, PrinterConstants.pageFinishInstruction)) {
            PrintLog.logInfo(TAG, "logReceiveData", CallbackNotifier.builder("SDK-功能测试-清除缓存-页结束收到指令:").append(ByteUtil.toHexLog(receiveData)).toString());
        }
        if (DataCheck.isContainData(response, PrinterConstants.printFinishInstruction)) {
            PrintLog.logInfo(TAG, "logReceiveData", CallbackNotifier.builder("SDK-功能测试--清除缓存-总结束收到指令:").append(ByteUtil.toHexLog(receiveData)).toString());
        }
        if (DataCheck.isContainData(response, PrinterConstants.pageStartInstruction)) {
            PrintLog.logInfo(TAG, "logReceiveData", CallbackNotifier.builder("SDK-功能测试-清除缓存-页开始收到指令:").append(ByteUtil.toHexLog(receiveData)).toString());
        }
    }

    /**
     * Core exchange for print-flow commands. Each of up to times attempts first handles a reply
     * already waiting, then clears input, writes data and waits about 500 ms. Device errors throw
     * PrinterException with a command-specific code, an interruption returns -3 and successData
     * returns 0. failData causes a 500 ms pause; any other reply starts extra polling. Exhaustion
     * returns appendErrorState(5632, data).
     */
    public static int repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(int times, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback, byte[] receive_data, byte[] data, byte[] successData, byte[] failData) throws IOException {
        for (int i = 0; i < times; i++) {
            //先处理流中已有的响应
            if (inputStream.available() > 0) {
                readData(inputStream, receive_data);
                logReceiveData(receive_data, data);
                // Errors are parsed before success is checked, so an error reply wins even if the
                // buffer also matches successData.
                int exception = DataProcess.parseException(receive_data);
                if (exception != 0) {
                    int errorCode = appendErrorState(exception, data);
                    throw new JCPrinter.PrinterException(errorCode);
                }

                if (DataCheck.isContainVariableData(receive_data, PrinterConstants.processInterruption)) {
                    return -3;
                }

                if (DataCheck.isContainData(receive_data, successData)) {
                    return 0;
                }
            }

            // Any bytes left after the pre-check are drained so that the reply to this write is
            // read on its own.
            clearStream(inputStream, receive_data);

            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                readData(inputStream, receive_data);
                logReceiveData(receive_data, data);
                int exception = DataProcess.parseException(receive_data);
                if (exception != 0) {
                    int errorCode = appendErrorState(exception, data);
                    throw new JCPrinter.PrinterException(errorCode);
                }

                if (DataCheck.isContainVariableData(receive_data, PrinterConstants.processInterruption)) {
                    return -3;
                }
                boolean successFlow = DataCheck.isContainData(receive_data, successData);
                PrintLog.logInfo(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", CallbackNotifier.builder("SDK-功能测试-比对数据：\n收到的数据：").append(ByteUtil.toHexLog(receive_data)).append("\n比对数据：").append(ByteUtil.toHexLog(successData)).append("\n是否通过：").append(successFlow).toString());
                if (successFlow) {
                    return 0;
                }

                // A fail reply is cleared and followed by a 500 ms pause before the next attempt
                // writes again.
                if (DataCheck.isContainData(receive_data, failData)) {
                    resetBytes(receive_data);
                    //   收到失败响应后短暂延时再重发
                    SystemClock.sleep(500);
                } else {
                    resetBytes(receive_data);
                    //    继续等待后续响应
                    for (int i1 = 0; i1 < 50; i1++) {
                        // Any other reply is not taken as an answer. Up to 50 polls of 10 ms
                        // (about 500 ms) keep reading the stream with the same checks before the
                        // next attempt writes again.
                        if (inputStream.available() > 0) {
                            readData(inputStream, receive_data);
                            logReceiveData(receive_data, data);
                            int exception1 = DataProcess.parseException(receive_data);
                            if (exception1 != 0) {
                                int errorCode = appendErrorState(exception1, data);
                                throw new JCPrinter.PrinterException(errorCode);
                            }

                            if (DataCheck.isContainVariableData(receive_data, PrinterConstants.processInterruption)) {
                                return -3;
                            }
                            boolean successFlow1 = DataCheck.isContainData(receive_data, successData);
                            PrintLog.logInfo(TAG, "repeatRequestAndTimeoutWithRefuseAndExceptionProcessing", CallbackNotifier.builder("SDK-功能测试-比对数据：\n收到的数据：").append(ByteUtil.toHexLog(receive_data)).append("\n比对数据：").append(ByteUtil.toHexLog(successData)).append("\n是否通过：").append(successFlow1).toString());
                            if (successFlow1) {
                                return 0;
                            }
                        } else {
                            SystemClock.sleep(10);
                        }

                    }
                }
            }
        }

        // With pageStartInstruction this gives 5637. A command not in appendErrorState's list
        // keeps 5632.
        return appendErrorState(5632, data);
    }

    /**
     * 按发送的指令细分异常错误码
     *
     * @param data 指令数据
     * @param res  原本的错误码
     * @return 异常错误码
     */
    public static int appendErrorState(int res, byte[] data) {
        // Commands are matched with Arrays.equals, that is by byte content, so any array holding
        // the same bytes as a PrinterConstants frame maps the same way.
        if (res == 1536) {
            if (Arrays.equals(data, PrinterConstants.printCancelInstruction)) {
                return 1542;
            }
            if (Arrays.equals(data, PrinterConstants.pageStartInstruction)) {
                return 1543;
            }
            if (Arrays.equals(data, PrinterConstants.pageFinishInstruction)) {
                return 1544;
            }
            if (Arrays.equals(data, PrinterConstants.printFinishInstruction)) {
                return 1545;
            }
        }
        // Codes other than 1536 and 5632, and commands not listed, come back unchanged. Example:
        // 5632 with printFinishInstruction gives 5640, and 1536 with pageFinishInstruction gives
        // 1544.
        if (res == 5632) {
            if (Arrays.equals(data, PrinterConstants.printCancelInstruction)) {
                return 5641;
            }
            if (Arrays.equals(data, PrinterConstants.pageStartInstruction)) {
                return 5637;
            }
            if (Arrays.equals(data, PrinterConstants.pageFinishInstruction)) {
                return 5638;
            }
            if (Arrays.equals(data, PrinterConstants.printFinishInstruction)) {
                res = 5640;
            }
        }
        return res;
    }

    /**
     * 发送取消打印指令并异常处理
     */
    public static int cancelPrintInstructionSendAndExceptionProcessing(OutputStream outputStream, InputStream inputStream) {
        // Success needs printCanceledSuccessfully. printCancelInProgress is the fail reply, so it
        // causes a 500 ms pause before the cancel is written again.
        byte[] receive_data = new byte[30];
        int errorCode = -1;
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, receive_data, PrinterConstants.printCancelInstruction, PrinterConstants.printCanceledSuccessfully, PrinterConstants.printCancelInProgress);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }


    /**
     * 发送取消打印指令
     */
    public static int cancelPrintInstructionSend(OutputStream outputStream, InputStream inputStream) {
        byte[] receive_data = new byte[30];

        int errorCode = -1;
        try {
            // Returns -1 only on a stream failure. Exhaustion gives 5641 through appendErrorState,
            // and device errors throw.
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, null, receive_data, PrinterConstants.printCancelInstruction, PrinterConstants.printCanceledSuccessfully, PrinterConstants.printCancelInProgress);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }


    /**
     * Drains at most data.length bytes from the stream, in one read, before a write. If that read
     * holds both a 0x55 0x55 header and a 0xAA 0xAA trailer, the bytes stay in data; otherwise
     * data is zeroed. A null stream returns at once with data untouched, and bytes beyond the
     * buffer size stay in the stream.
     */
    public static void clearStream(InputStream inputStream, byte[] data) throws IOException {
        int length = data.length;
        if (inputStream == null) {
            return;
        }
        if (inputStream.available() > 0) {
            readData(inputStream, data);
            // The two patterns are checked separately, so the header and trailer may come from
            // different frames.
            byte[] temp = {(byte) 0x55, (byte) 0x55};
            byte[] temp1 = {(byte) 0xaa, (byte) 0xaa};
            //读到完整帧时保留数据
            if (DataCheck.isContainData(data, temp) && DataCheck.isContainData(data, temp1)) {
                return;
            }
            for (int i = 0; i < length; i++) {
                data[i] = 0;
            }

        } else {
            for (int i = 0; i < length; i++) {
                data[i] = 0;
            }
        }
    }

    /**
     * Here data is the receive buffer and receive_data is the frame that is written. Returns 0 for
     * success, -1 for refuse, -3 for interruption, -2 for busy and -4 when the attempts run out.
     */
    public static int printRepeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] receive_data, byte[] success, byte[] refuse, Callback callback, boolean isElectricity) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);

            writeData(outputStream, receive_data);
            LogFileUtils.d("DataSend", "SDK-功能测试-发送打印机指令：" + ByteUtil.toHexLog(receive_data));
            if (waitResponse(inputStream)) {
                // The buffer is reallocated to the bytes available at this moment, so one read
                // takes the whole reply seen so far. Bytes that arrive later are drained by the
                // next clearStream.
                data = new byte[inputStream.available()];
                readData(inputStream, data);

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(data, callback);
                }

                // The checks run in order: success, refuse, interruption, busy. A buffer matching
                // more than one takes the first.
                if (DataCheck.isContainData(data, success)) {
                    return 0;
                }

                if (DataCheck.isContainData(data, refuse)) {
                    return -1;
                }

                if (DataCheck.isContainData(data, PrinterConstants.processInterruption)) {
                    return -3;
                }

                if (DataCheck.isContainData(data, PrinterConstants.printInBusy)) {
                    return -2;
                }

                resetBytes(data);
            }
        }
        // -4 marks exhaustion and keeps it apart from a refusal's -1, unlike
        // repeatRequestAndTimeoutWithRefuseProcessing.
        return -4;
    }

    /**
     * 获取蓝牙盒子mac地址
     *
     * @return mac地址
     */
    public static byte[] getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        // The 20-byte buffer is replaced by the helper's own array when a reply arrives.
        // index_main is passed on as the position at which data must match.
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(13), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 获取打印方式
     */
    public static byte[] getPrinterPrintMode(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(14), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送连接指令
     *
     * @return 连接是否成功
     */
    public static int printerConnectInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // Stays -1 on a stream failure. Otherwise the result is 0 for connected, -2 for busy or -1
        // for refused or no answer.
        int errorCode = -1;
        byte[] receive_data = new byte[20];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseProcessingForConnect(outputStream, inputStream, receive_data, PrinterConstants.connectCommand, PrinterConstants.connectSuccess, PrinterConstants.connectRefuse, PrinterConstants.printInBusy, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送连接指令并返回原始响应
     */
    public static byte[] getConnectData(OutputStream outputStream, InputStream inputStream) {
        // Returns the first raw reply unchecked. A stream failure becomes PrinterException 5632
        // rather than a return value.
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, PrinterConstants.connectCommand);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * Three success patterns are accepted at once: success, connectSuccess_H10 and
     * connectSuccess_B1. connectSuccess_H1 also returns 0, but only after the busy and refuse
     * checks fail. Busy gives -2; refuse and exhaustion both give -1.
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessingForConnect(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data, byte[] success, byte[] refuse, byte[] busy, Callback callback, boolean isElectricity) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, receive_data);

            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                // The buffer is resized to the bytes available now, so the 20-byte array passed in
                // serves only for clearing.
                receive_data = new byte[inputStream.available()];
                readData(inputStream, receive_data);

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(receive_data, callback);
                }
                boolean connectResult = DataCheck.isContainData(receive_data, success);//连接结果
                if (!connectResult) {
                    connectResult = DataCheck.isContainData(receive_data, PrinterConstants.connectSuccess_H10);
                }
                if (!connectResult) {
                    connectResult = DataCheck.isContainData(receive_data, PrinterConstants.connectSuccess_B1);
                }

                if (connectResult) {
                    return 0;
                }

                if (DataCheck.isContainData(receive_data, busy)) {
                    return -2;
                }

                if (DataCheck.isContainData(receive_data, refuse)) {
                    return -1;
                }

                if (DataCheck.isContainData(receive_data, PrinterConstants.connectSuccess_H1)) {
                    return 0;
                }

                resetBytes(receive_data);

            }
        }
        return -1;
    }

    /**
     * printInBusy is passed to the helper as the refuse pattern, so both a busy reply and
     * exhaustion come back as -1 and are reported here as -2. Idle gives 0, interruption -3 and a
     * stream failure 5632.
     */
    public static int queryPrinterIsBusyInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        int errorCode = -1;
        byte[] receive_data = new byte[20];
        try {
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, PrinterConstants.printQueryCommand, PrinterConstants.printQueryIdle, PrinterConstants.printInBusy, callback, isElectricity);
            if (-1 == errorCode) {
                errorCode = -2;
            }

        } catch (IOException e) {
            return 5632;
        }

        return errorCode;
    }

    /**
     * @param data          接收缓冲
     * @param receive_data  需要发送的数据
     * @param successData   成功状态的数据
     * @param refuse        拒绝时的数据
     * @param isElectricity 是否处理电量变化
     * @return 响应码
     * @throws IOException
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] receive_data, byte[] successData, byte[] refuse, Callback callback, boolean isElectricity) throws IOException {
        // Returns 0 for successData, -1 for refuse or once the attempts run out, and -3 for
        // interruption. Unlike the refuse-processing loops, it has no separate busy case.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);
            writeData(outputStream, receive_data);
            if (waitResponse(inputStream)) {
                // data is reallocated to the bytes available now, so the array the caller passed
                // is never filled with the reply.
                data = new byte[inputStream.available()];
                readData(inputStream, data);

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(data, callback);
                }
                if (DataCheck.isContainData(data, successData)) {
                    return 0;
                }

                if (DataCheck.isContainData(data, refuse)) {
                    return -1;
                }

                if (DataCheck.isContainData(data, PrinterConstants.processInterruption)) {
                    return -3;
                }

                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * Polls available() up to TIME_OUT times with 10 ms sleeps, about 500 ms in all. It returns
     * true as soon as one byte is waiting, which may be only part of a frame.
     */
    public static boolean waitResponse(InputStream inputStream) throws IOException {
        for (int i = 0; i < TIME_OUT; i++) {
            if (inputStream.available() > 0) {
                return true;
            } else {
                SystemClock.sleep(10);
            }
        }
        return false;
    }

    /**
     * Clears the buffer and reads until at least frameLength bytes (or the whole buffer) have
     * arrived, giving up after about 5 s, because a single read may return only part of a frame.
     *
     * @return the count read, or -1 at the end of the stream
     */
    public static int readFrame(InputStream inputStream, byte[] buffer, int frameLength) throws IOException {
        // Zeroing first keeps bytes from an earlier frame out of a shorter new one.
        Arrays.fill(buffer, (byte) 0);
        // This first read blocks until data or end of stream arrives. A result of -1 skips the
        // loop and is returned.
        int readLength = inputStream.read(buffer);
        // Up to 100 polls with 50 ms sleeps (about 5 s) top up the buffer. Polling stops once
        // frameLength bytes are in, the buffer is full, or a read reaches end of stream. Example:
        // frameLength 9, a first read of 4 and a next read of 5 returns 9.
        for (int i = 0; i < 100 && readLength >= 0 && readLength < frameLength && readLength < buffer.length; i++) {
            if (inputStream.available() > 0) {
                int count = inputStream.read(buffer, readLength, buffer.length - readLength);
                if (count < 0) {
                    break;
                }
                readLength += count;
            } else {
                SystemClock.sleep(50);
            }
        }
        return readLength;
    }

    /**
     * 写入数据
     */
    public static synchronized void writeData(OutputStream outputStream, byte[] data) throws IOException {
        // writeData and readData both lock the DataSend class itself, not sendDataLock. Each call
        // is atomic on its own, but a write followed by a read is not.
        try {
            outputStream.write(data);
        } catch (IOException e) {
            PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试-send data %s", ByteUtil.toHexLog(data)) + "    Exception:" + e.getMessage());
            // A new IOException is thrown after logging, so callers get neither the message nor
            // the cause of the original.
            throw new IOException();
        }
        PrintLog.logDebug(DataSend.class.getSimpleName(), "writeData", String.format("SDK测试数据-send data %s", ByteUtil.toHexLog(data)));
    }

    /**
     * 读取数据
     *
     * @return receive buffer size
     */
    @SneakyThrows
    public static synchronized int readData(InputStream inputStream, byte[] data) {
        // Returns 0 without blocking when nothing is waiting. Otherwise one read of up to
        // data.length bytes is made and the rest of data is left as it was, which is why callers
        // zero it first. @SneakyThrows lets an IOException from available() or read() escape
        // without being declared.
        if (inputStream.available() > 0) {
            int length = inputStream.read(data);
            PrintLog.logDebug(DataSend.class.getSimpleName(), "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(data)));
            return length;
        } else {
            return 0;
        }
    }

    /**
     * @param receive_data 收到的返回值
     * @param data         请求发送的数据
     * @param checkData    期望数据
     * @param refusedData  期望数据的比对位置
     * @param callback
     * @param isElectricity
     * @return 收到的数据
     * @throws IOException
     */
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data, byte[] checkData, int refusedData, Callback callback, boolean isElectricity) throws IOException {

        // The count is a fixed 15 attempts and does not follow sRepeatRequestCounts.
        for (int count = 0; count < 15; count++) {
            clearStream(inputStream, receive_data);

            writeData(outputStream, data);
            if (waitResponse(inputStream)) {
                // The reply array is sized to the bytes available now and returned as a new array,
                // not the caller's buffer.
                receive_data = new byte[inputStream.available()];
                readData(inputStream, receive_data);

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(receive_data, callback);
                }

                // refusedData is passed as the position at which checkData must appear. A match,
                // an interruption or a busy reply is returned as raw bytes, so callers classify it
                // again.
                if (DataCheck.isContainData(receive_data, checkData, refusedData)) {
                    return receive_data;
                }

                if (DataCheck.isContainData(receive_data, PrinterConstants.processInterruption)) {
                    return receive_data;
                }

                if (DataCheck.isContainData(receive_data, PrinterConstants.printInBusy)) {
                    return receive_data;
                }

                resetBytes(receive_data);
            }
        }
        // After 15 misses the last reply comes back zeroed, or, if no reply ever came, as
        // clearStream left it.
        return receive_data;
    }

    /**
     * Returns the buffer with the first reply, unchecked. If all attempts time out, data holds
     * what the last clearStream left: zeros, or a complete frame that was already waiting.
     */
    public static byte[] repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] receive_data) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, data);

            writeData(outputStream, receive_data);
            if (waitResponse(inputStream)) {
                // Zeroed before the read so that a frame clearStream kept does not mix with the
                // new reply.
                resetBytes(data);
                readData(inputStream, data);
                break;
            }
        }
        return data;

    }

    public static byte[] repeatRequestAndTimeoutProcessingForHeart(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] receive_data) throws IOException {
        // One attempt only, inside sendDataLock, so a heartbeat cannot cut into another locked
        // exchange. A timeout returns data zeroed.
        synchronized (sendDataLock) {
            for (int i = 0; i < 1; i++) {
                clearStream(inputStream, data);

                writeData(outputStream, receive_data);
                if (waitResponse(inputStream)) {
                    readData(inputStream, data);
                    break;
                }
                resetBytes(data);
            }
            return data;
        }
    }

    /**
     * Returns 0 when successData appears, -3 on interruption and 5632 after sRepeatRequestCounts
     * attempts; device errors throw. A reply already waiting is always checked for errors, but
     * after the write, errors and interruption are checked only when printCallback is non-null.
     */
    public static int repeatRequestAndTimeoutProcessing(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback, byte[] data, byte[] receive_data, byte[] successData) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            if (inputStream.available() > 0) {
                readData(inputStream, data);
                int exception = DataProcess.parseException(data);
                if (exception != 0) {
                    throw new JCPrinter.PrinterException(exception);
                } else {
                    if (DataCheck.isContainVariableData(data, PrinterConstants.processInterruption)) {
                        return -3;
                    }

                    if (DataCheck.isContainData(data, successData)) {
                        return 0;
                    }
                }
            }

            clearStream(inputStream, data);

            writeData(outputStream, receive_data);
            if (waitResponse(inputStream)) {
                readData(inputStream, data);
                if (printCallback != null) {
                    int exception = DataProcess.parseException(data);
                    if (exception != 0) {
                        throw new JCPrinter.PrinterException(exception);
                    } else {
                        if (DataCheck.isContainVariableData(data, PrinterConstants.processInterruption)) {
                            return -3;
                        }
                    }
                }

                if (DataCheck.isContainData(data, successData)) {
                    return 0;
                }

                // Any other reply is dropped, and the next attempt writes the frame again.
                resetBytes(data);
            }
        }
        return 5632;
    }

    /**
     * 发送一次指令，读取页码响应
     *
     * @param data1 发送的指令
     * @param times 期望响应
     * @return 收到的数据
     * @throws IOException
     */
    public static byte[] requestPagerNumber(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] data1, byte[] times) throws IOException {
        // A single write and wait, with no retry. On timeout data is returned as the caller passed
        // it, not zeroed.
        writeData(outputStream, data1);
        if (waitResponse(inputStream)) {
            resetBytes(data);
            int read = readData(inputStream, data);
            // A zero-length read falls through and returns the zeroed buffer.
            if (read > 0) {
                if (DataCheck.isContainVariableData(data, times)) {
                    return data;
                }

                if (DataCheck.isContainVariableData(data, PrinterConstants.processInterruption)) {
                    return data;
                }

                DataCheck.isContainVariableData(data, PrinterConstants.printInBusy);
            }
        } else {
            return data;
        }
        return data;
    }

    /**
     * 重复发送指令不改变发送指令，收到期望、忙碌或错误响应时返回
     *
     * @param data1 发送的指令
     * @param times 期望响应
     * @return 收到的数据，未收到时清零
     * @throws IOException
     */
    public static byte[] repeatRequestAndCheck(OutputStream outputStream, InputStream inputStream, byte[] data, byte[] data1, byte[] times) throws IOException {
        // Only a timeout or an empty read leads to another write. A non-empty reply that matches
        // none of the four patterns ends the loop, and the buffer is zeroed and returned as after
        // exhaustion.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            SystemClock.sleep(10);
            writeData(outputStream, data1);
            if (waitResponse(inputStream)) {
                resetBytes(data);
                int len = readData(inputStream, data);
                if (len > 0) {
                    if (DataCheck.isContainVariableData(data, times)) {
                        return data;
                    }

                    if (DataCheck.isContainVariableData(data, PrinterConstants.processInterruption)) {
                        return data;
                    }

                    if (DataCheck.isContainVariableData(data, PrinterConstants.printInBusy)) {
                        return data;
                    }

                    // printError is matched like the others and the raw buffer is returned.
                    // Classifying it is left to the caller.
                    if (DataCheck.isContainVariableData(data, PrinterConstants.printError)) {
                        return data;
                    }

                    break;
                }
            }
        }
        resetBytes(data);
        return data;
    }

    /**
     * Zeroes the array in place. Callers rely on this because readData leaves the bytes beyond a
     * short read untouched.
     */
    public static void resetBytes(byte[] data) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            data[i] = 0;
        }
    }

    /**
     * Runs the single-shot request under sendDataLock. On a stream failure the 30-byte buffer is
     * returned rather than null, while the cancel and end variants below return null.
     */
    public static byte[] printWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] receive_data = new byte[30];
        try {
            synchronized (sendDataLock) {
                return requestPagerNumber(outputStream, inputStream, receive_data, PrinterConstants.pageNumberQueryCommand, PrinterConstants.pageNumberQueryResponse);
            }
        } catch (IOException e) {
            PrintLog.logDebug(TAG, "printWaitPageNumber", CallbackNotifier.builder("IOException:").append(e.getMessage()).toString());
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * Retries the cancel frame until the cancel page-number reply, an interruption, busy or error
     * reply arrives. Returns null on a stream failure and zeros when nothing matched.
     */
    public static byte[] printCancelInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] receive_data = new byte[30];
        try {
            receive_data = repeatRequestAndCheck(outputStream, inputStream, receive_data, PrinterConstants.printCancelInstruction, PrinterConstants.printCancelPageNumberResponse);
        } catch (IOException e) {
            PrintLog.logDebug(TAG, "printCancelInstructionSendWaitPageNumber", CallbackNotifier.builder("IOException:").append(e.getMessage()).toString());
            e.printStackTrace();
            return null;
        }
        return receive_data;
    }

    public static byte[] printEndInstructionSendWaitPageNumber(OutputStream outputStream, InputStream inputStream) {
        byte[] receive_data = new byte[30];
        try {
            receive_data = repeatRequestAndCheck(outputStream, inputStream, receive_data, PrinterConstants.printFinishInstruction, PrinterConstants.printEndPageNumberResponse);
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.logDebug(TAG, "printEndInstructionSendWaitPageNumber", "IOException:" + e.getMessage());
            return null;
        }
        return receive_data;
    }

    /**
     * Uses the frame-scanning helper, which waits for a complete 0x55 … 0xAA 0xAA frame before
     * matching data anywhere in it.
     */
    public static byte[] printerTypeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(8), data, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    //根据实际需求来获取
    public static byte[] repeatRequestAndTimeoutOrOtherProcessing(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data, byte[] checkData, Callback callback, boolean isElectricity) throws IOException {
        // Each attempt writes data, then polls up to TIME_OUT times with 10 ms sleeps, adding
        // reads at offset sum until a complete frame is seen. That frame is then checked against
        // checkData, interruption and busy and returned on any match.
        for (int count = 0; count < sRepeatRequestCounts; count++) {
            //每一轮循环开始都清空数据，排除上次循环的影响
            resetBytes(receive_data);
            writeData(outputStream, data);
            int length = receive_data.length;
            int sum = 0;

            //接收数据是否结束，通过头和结尾判断
            boolean isReceiveEnd = false;
            //data中数据长度
            int dataLength = 0;
            for (int k = 0; k < TIME_OUT; k++) {
                // A null input stream ends the call after the write, returning the zeroed buffer.
                if (inputStream == null) {
                    return receive_data;
                }

                // Reads are added at offset sum so that a frame split across reads is rebuilt.
                // Once the buffer is full, later reads ask for zero bytes.
                if (inputStream.available() > 0) {
                    //sum数据累加和

                    sum += inputStream.read(receive_data, sum, length - sum);

                    PrintLog.logInfo(TAG, "repeatRequestAndTimeoutOrOtherProcessing", CallbackNotifier.builder("repeatRequestAndTimeoutOrOtherProcessing读结束：").append(ByteUtil.toHexLog(receive_data)).toString());

                    // Scans every start index for a frame: 0x55 0x55, a length byte at offset 3,
                    // then 0xAA 0xAA at offsets len+5 and len+6. Example: 55 55 40 02 p q c AA AA
                    // at index 0 has len 2, needs 9 bytes and checks offsets 7 and 8.
                    for (int index_main = 0; index_main < length; index_main++) {
                        //判断开始
                        //到 dataLength 顶头需终止
                        if (index_main + 4 > length) {
                            break;
                        }

                        //帧头后的数据起始位置
                        int sumTemp = index_main + 4;
                        if (receive_data[index_main] == (byte) 0x55 && receive_data[index_main + 1] == (byte) 0x55) {
                            dataLength = ByteUtil.byte2int(receive_data[index_main + 3]);
                        }
                        // Scanning stops when the frame announced at this index would run past the
                        // buffer, so a long reply needs a large enough buffer; the info and RFID
                        // queries pass 80 bytes.
                        if (4 + 3 + dataLength + index_main > length) {
                            break;
                        }

                        if (receive_data[sumTemp + dataLength + 1] == (byte) 0xaa) {
                            if (receive_data[sumTemp + dataLength + 2] == (byte) 0xaa) {
                                isReceiveEnd = true;
                                break;
                            }
                        }
                        //判断结束
                    }
                    if (isReceiveEnd) {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            // A buffer that never completes a frame is not checked. The next attempt zeroes it and
            // writes again.
            if (isReceiveEnd) {
                if (isElectricity) {
                    DataProcess.electricityChangeProcess(receive_data, callback);
                }
                if (DataCheck.isContainVariableData(receive_data, checkData)) {
                    return receive_data;
                }

                if (DataCheck.isContainVariableData(receive_data, PrinterConstants.processInterruption)) {
                    return receive_data;
                }

                if (DataCheck.isContainVariableData(receive_data, PrinterConstants.printInBusy)) {
                    return receive_data;
                }
                //数据没通过校验，重置receive_data
                resetBytes(receive_data);
            }


        }
        // After all attempts the buffer may still hold a partial frame from the last attempt.
        return receive_data;
    }

    /**
     * 获取打印机信息
     */
    public static byte[] getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // 80 bytes leaves room for the longer info reply, which the frame scan must see whole
        // before it matches.
        byte[] receive_data = new byte[80];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, PrinterConstants.printerInfoCommand, PrinterConstants.printerInfoResponse, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 获取RFID信息
     */
    public static byte[] printerRFIDInfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[80];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, PrinterConstants.rfidInfoCommand, PrinterConstants.rfidInfoResponse, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 获取第二组RFID信息
     */
    public static byte[] printerRFID2InfoGetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[80];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, PrinterConstants.rfid2InfoCommand, PrinterConstants.rfid2InfoResponse, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送发送电池电量指令，读头并校验
     *
     * @return 电池电量
     */
    public static byte[] printerElectricityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(10), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送获取SN指令，读头并校验
     *
     * @return SN
     */
    public static byte[] printerSnGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(11), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送发送软件版本指令，读头并校验
     *
     * @return 软件版本
     */
    public static byte[] printerSoftWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(9), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送发送硬件版本数据
     *
     * @return 硬件版本
     */
    public static byte[] printerHardWareVersionGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(12), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送发送打印机语言数据
     *
     * @return 打印机语言
     */
    public static byte[] printerLanguageGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(6), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送设置打印机语言指令
     */
    public static int printerLanguageSetterInstructionSend(int language, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // language is cut to one byte. The check is value ^ 0x27, where 0x27 is command 0x26 XOR
        // length 0x01; language 3 gives 0x24.
        byte value = (byte) language;
        byte[] sendCommand = {0x55, 0x55, 0x26, 0x01, value, (byte) (value ^ 0x27), (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[20];
        try {
            // Through the 8-argument helper, -1 covers both a fail reply and exhaustion, and a
            // stream failure also gives -1.
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printerLanguageSetterSuccess, PrinterConstants.printerLanguageSetterFail, callback, isElectricity);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * 获取RFID读取成功次数
     */
    public static byte[] getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, PrinterConstants.getPrinterPrintTimes, PrinterConstants.getPrinterPrintTimesResponse, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送打印机状态数据
     *
     * @return 打印机状态
     */
    public static byte[] getPrinterStatusData(OutputStream outputStream, InputStream inputStream) {
        // Returns the raw status reply unchecked. A stream failure becomes PrinterException 5632.
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, PrinterConstants.getPrinterStatusMachine);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 软件复位指令
     *
     * @return 复位结果
     */
    public static int printerResetSetterInstructionSend(OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // Returns 0, -1 for a fail reply or exhaustion, -2 for busy or -3 for interruption. It
        // stays -1 on a stream failure.
        int errorCode = -1;
        byte[] receive_data = new byte[20];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, PrinterConstants.printerResetCommand, PrinterConstants.printerResetSuccess, PrinterConstants.printerResetFail, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * 设置wifi信息（ssid和password）
     *
     * @return 配网结果
     */
    public static int printerSetterWifiNameAndWifiPasswordSend(OutputStream outputStream, InputStream inputStream, String wifiName, String wifiPassword, Callback callback, boolean isElectricity) {
        int errorCode = -1;
        byte[] receive_data = new byte[40];
        // A null or empty name returns -1 before anything is sent. A null or empty password only
        // drops the password field.
        if (wifiName == null || wifiName.isEmpty()) {
            return errorCode;
        }

        try {
            // The frame comes from the string overload of generateVariableInstructionData, which
            // adds the length prefixes and the check.
            byte[] printerWifiNameAndPassword = generateVariableInstructionData(PrinterConstants.wifiPasswordNameSetterCommand, wifiName, wifiPassword);
            errorCode = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, printerWifiNameAndPassword, PrinterConstants.wifiSetterSuccess, PrinterConstants.wifiSetterFailed, callback, isElectricity);
            if (errorCode == 0) {
//                设置成功之后隔5s再发送校验指令
                try {
                    // The device gets 5 s after accepting the credentials, then it is polled in
                    // long mode (up to 30 attempts) until it reports a usable IP. This path
                    // returns only 0 or -1.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interruption aborts with -1; the thread's interrupt flag is left cleared, as
                    // Thread.sleep clears it when throwing.
                    return -1;
                }
                boolean repeatState = repeatRequestAndTimeoutWithRefuseProcessingToWifi(outputStream, inputStream, true, receive_data, PrinterConstants.wifiIpV2GetterCommand, PrinterConstants.wifiIpV2GetterSuccess, callback, isElectricity);
                return repeatState ? 0 : -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // A setter result of -3 (interruption) or -2 (busy) is passed through. Everything else
        // that is not 0 becomes -1.
        if (errorCode == -3) {
            return -3;
        }
        if (errorCode == -2) {
            return -2;
        }
        return -1;
    }

    /**
     * 生成带名称和密码的可变长度指令：指令头、总长度、名称长度、名称、[密码长度、密码]、校验和、结束符
     */
    public static byte[] generateVariableInstructionData(byte[] head, String name, String password) {
        // getBytes() uses the platform default charset, so the length bytes count encoded bytes,
        // not characters.
        byte[] nameBytes = name.getBytes();
        boolean hasPassword = password != null && !password.isEmpty();
        byte[] passwordBytes = new byte[0];
        int headLength = head.length;
        int nameLength = nameBytes.length;
        // order is head[2], the command byte. The check covers it, the total length byte and every
        // field after it, but no other head byte.
        byte order = head[2];
        int passwordLength;
        byte[] sendCommand;
        if (hasPassword) {
            passwordBytes = password.getBytes();
            passwordLength = passwordBytes.length;
            // Layout: head, total length, name length, name, password length, password, then the
            // check and two 0xAA trailer bytes (the 3).
            sendCommand = new byte[headLength + 1 + 1 + nameLength + 1 + passwordLength + 3];
        } else {
            sendCommand = new byte[headLength + 1 + 1 + nameLength + 3];
            passwordLength = 0;
        }
        System.arraycopy(head, 0, sendCommand, 0, head.length);
        if (hasPassword) {
            // The total counts each length prefix and its bytes. Name "ab" with password "cd"
            // gives 1+2+1+2 = 6; without a password it is 1+2 = 3. A value above 255 is cut to its
            // low byte.
            sendCommand[headLength] = (byte) (nameLength + 1 + 1 + passwordLength);
        } else {
            sendCommand[headLength] = (byte) (nameLength + 1);
        }
        int index = headLength;
        // checkCode is an int, so bytes are sign-extended before the XOR. Only the low 8 bits are
        // stored at the end, so the result equals a byte-wise XOR.
        int checkCode = sendCommand[index] ^ order;
        index++;
        sendCommand[index] = (byte) nameLength;
        checkCode ^= sendCommand[index];
        index++;
        for (byte nameByte : nameBytes) {
            sendCommand[index] = nameByte;
            checkCode ^= sendCommand[index];
            index++;
        }
        if (hasPassword) {
            sendCommand[index] = (byte) passwordLength;
            checkCode ^= sendCommand[index];
            index++;
            for (byte passwordByte : passwordBytes) {
                sendCommand[index] = passwordByte;
                checkCode ^= sendCommand[index];
                index++;
            }
        }
        sendCommand[index] = (byte) checkCode;
        sendCommand[index + 1] = (byte) 0xaa;
        sendCommand[index + 2] = (byte) 0xaa;
        return sendCommand;
    }

    /**
     * 读取ip地址
     *
     * @param outputStream
     * @param inputStream
     * @param isLong
     * @param receive_data
     * @param data
     * @param success
     * @param callback
     * @param isElectricity
     * @return 是否已获取到有效ip
     * @throws IOException
     */
    public static boolean repeatRequestAndTimeoutWithRefuseProcessingToWifi(OutputStream outputStream, InputStream inputStream, boolean isLong, byte[] receive_data, byte[] data, byte[] success, Callback callback, boolean isElectricity) throws IOException {
        // Long mode makes 30 attempts, about 500 ms each plus the 500 ms pause per unusable IP.
        // Short mode uses sRepeatRequestCounts.
        int times = isLong ? 30 : sRepeatRequestCounts;// 长时间查询时重复30次
        for (int i = 0; i < times; i++) {
            clearStream(inputStream, receive_data);

            writeData(outputStream, data);
            LogFileUtils.d("DataSend", "SDK-功能测试-查询打印机是否配网：" + ByteUtil.toHexLog(data));
            if (waitResponse(inputStream)) {
                receive_data = new byte[inputStream.available()];
                readData(inputStream, receive_data);
                LogFileUtils.d("DataSend", "SDK-功能测试-接受打印机配网状态：" + ByteUtil.toHexLog(receive_data));

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(receive_data, callback);
                }
                boolean ifContainsuccess = DataCheck.isContainVariableData(receive_data, success);
                LogFileUtils.d("DataSend", "SDK-功能测试-校验数据是否通过：" + ifContainsuccess);
                if (ifContainsuccess) {
                    // The IP bytes come from DataCheck.parseContainHeadData and are decoded as
                    // text with the platform default charset. A null result leads to another
                    // write.
                    byte[] ip = DataCheck.parseContainHeadData(receive_data, success);
                    if (ip != null) {
                        String ipStr = new String(ip);
                        LogFileUtils.d("DataSend", "SDK-功能测试-获取的ip地址:" + ipStr);
                        if (!(ipStr.equals("0.0.0.0") || TextUtils.isEmpty(ipStr) || (ip[0]) == 0)) {
                            return true;
                        }
                        LogFileUtils.d("DataSend", "SDK-功能测试-是否配网状态:" + isLong);
                        // In short mode the first unusable address ends the check with false. In
                        // long mode the loop sleeps 500 ms and asks again.
                        if (!isLong) {
                            return false;
                        }
                        try {
                            Thread.sleep(500);//增加延时
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                resetBytes(receive_data);

            }
        }
        return false;
    }

    /**
     * 发送发送获取自动关机时间指令
     *
     * @return 获取自动关机时间
     */
    public static byte[] printerAutoShutDownTimeGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            return repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(7), data, index_main, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receive_data;
    }

    /**
     * 发送发送设置自动关机时间指令
     *
     * @param times
     * @return 设置自动关机时间
     */
    public static int printerAutoShutDownTimeSetterInstructionSend(int times, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        int errorCode = -1;
        // 0x26 is command 0x27 XOR length 0x01. Example: times 30 (0x1E) gives check 0x38. times
        // is sent as one byte.
        byte checkCode = (byte) (times ^ 0x26);
        byte[] sendCommand = {0x55, 0x55, 0x27, 0x01, (byte) times, checkCode, (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[20];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printerAutoShutDownTimeSetterSuccess, PrinterConstants.printerAutoShutDownTimeSetterFail, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送发送获取速度指令
     *
     * @return 获取速度
     */
    public static int printerSpeedGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            byte[] go = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(2), data, index_main, callback, isElectricity);
            // The reply goes to DataCheck.checkPrinterInfo with selector 1 (density uses 0, label
            // 2). -1 is returned only on a stream failure.
            return DataCheck.checkPrinterInfo(1, go);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 发送发送设置速度指令
     *
     * @param times
     * @return 设置速度结果
     */
    public static int printerSpeedSetterInstructionSend(int times, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        int errorCode = -1;
        // 0x23 is command 0x22 XOR length 0x01. Example: times 2 gives check 0x21.
        byte checkCode = (byte) (times ^ 0x23);
        byte[] sendCommand = {0x55, 0x55, 0x22, 0x01, (byte) times, checkCode, (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[20];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printerSpeedSetterSuccess, PrinterConstants.printerSpeedSetterFail, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送发送获取打印机密度指令
     *
     * @return 获取打印机密度
     */
    public static int printerDensityGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            byte[] go = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(1), data, index_main, callback, isElectricity);
            return DataCheck.checkPrinterInfo(0, go);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 发送发送设置打印机密度指令
     *
     * @return 设置结果
     */
    public static int printerDensitySetterInstructionSend(int times, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        // Negative values are moved into 0 to 255 before the check is computed. Example: -1
        // becomes 255 and the check 0xFF^0x20 = 0xDF.
        if (times < 0) {//负数转为无符号值
            times = 256 + times;
        }
        byte checkCode = (byte) (times ^ 0x20);
        byte[] sendCommand = {0x55, 0x55, 0x21, 0x01, (byte) times, checkCode, (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[20];
        try {
            // Held under sendDataLock, unlike the speed and label setters.
            synchronized (sendDataLock) {
                // Returns 0, -1 for refuse, -2 for busy, -3 for interruption or -4 for exhaustion.
                // A stream failure falls through to -1.
                return printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printerDensitySetterSuccess, PrinterConstants.printerDensitySetterFail, callback, isElectricity);
            }
        } catch (IOException e) {
        }
        return -1;
    }

    /**
     * 发送发送获取打印机标签指令
     *
     * @return 获取打印机标签id
     */
    public static int printerLabelGetterInstructionSend(OutputStream outputStream, InputStream inputStream, byte[] data, int index_main, Callback callback, boolean isElectricity) {
        byte[] receive_data = new byte[20];
        try {
            byte[] go = repeatRequestAndTimeoutOrOtherProcessing(outputStream, inputStream, receive_data, DataGenerator.generateGetPrinterInfoType(3), data, index_main, callback, isElectricity);
            return DataCheck.checkPrinterInfo(2, go);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 发送发送设置打印机标签指令
     *
     * @param times
     * @return 设置结果
     */
    public static int printerLabelSetterInstructionSend(int times, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        int errorCode = -1;
        // 0x22 is command 0x23 XOR length 0x01. Example: times 1 gives check 0x23.
        byte checkCode = (byte) (times ^ 0x22);
        byte[] sendCommand = {0x55, 0x55, 0x23, 0x01, (byte) times, checkCode, (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[20];
        try {
            // Same result codes as the density setter, including -4 for exhaustion, but without
            // sendDataLock.
            errorCode = printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, receive_data, sendCommand, PrinterConstants.printerLabelSetterSuccess, PrinterConstants.printerLabelSetterFail, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorCode;
    }

    /**
     * 发送发送设置标签纸校准值指令
     *
     * @param value 校准值
     * @return 设置成功或失败
     */
    public static int printerLabelPositioningCalibrationSetterInstructionSend(int value, OutputStream output, InputStream input, Callback callback, boolean isElectricity) {
        // For negative values the check uses value+256. Example: -3 is sent as 0xFD with check
        // 0xFD^0x8F = 0x72.
        int checkCode = value ^ 0x8F;
        if (value < 0) {
            checkCode = (value + 256) ^ 0x8F;
        }
        byte[] sendCommand = {0x55, 0x55, (byte) 0x8E, 0x01, (byte) value, (byte) checkCode, (byte) 0xaa, (byte) 0xaa};

        byte[] receive_data = new byte[30];
        try {
            return repeatRequestAndTimeoutWithRefuseProcessing(output, input, receive_data, sendCommand, PrinterConstants.printerLabelPositioningCalibrationSetterSuccess, PrinterConstants.printerLabelPositioningCalibrationSetterFail, callback, isElectricity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns 0, -1 for refuse, -3 for interruption or -2 for busy. Exhaustion is also -1, so it
     * cannot be told apart from a refusal.
     */
    public static int repeatRequestAndTimeoutWithRefuseProcessing(OutputStream outputStream, InputStream inputStream, byte[] receive_data, byte[] data, byte[] success, byte[] refuse, Callback callback, boolean isElectricity) throws IOException {
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            clearStream(inputStream, receive_data);

            writeData(outputStream, data);
            LogFileUtils.d("DataSend", "SDK-功能测试-发送打印机指令：" + ByteUtil.toHexLog(data));
            if (waitResponse(inputStream)) {
                receive_data = new byte[inputStream.available()];
                readData(inputStream, receive_data);

                if (isElectricity) {
                    DataProcess.electricityChangeProcess(receive_data, callback);
                }

                if (DataCheck.isContainData(receive_data, success)) {
                    return 0;
                }

                if (DataCheck.isContainData(receive_data, refuse)) {
                    return -1;
                }

                if (DataCheck.isContainData(receive_data, PrinterConstants.processInterruption)) {
                    return -3;
                }

                if (DataCheck.isContainData(receive_data, PrinterConstants.printInBusy)) {
                    return -2;
                }

                resetBytes(receive_data);
            }
        }
        return -1;
    }

    /**
     * 发送简单通信指令
     */
    public static int sendCommand(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback, byte[] data, byte[] sendCommand, byte[] receiveCommand) throws IOException {
        // Writes sendCommand straight to the stream, without writeData's class lock or logging,
        // and waits up to 500 ms by wall clock per attempt. A matching reply already waiting
        // returns -3, a match after the write returns 0 and exhaustion returns -1; device errors
        // throw PrinterException.
        for (int i = 0; i < sRepeatRequestCounts; i++) {
            if (inputStream.available() > 0) {
                inputStream.read(data);
                int exception = DataProcess.parseException(data);
                if (exception != 0) {
                    throw new JCPrinter.PrinterException(exception);
                }

                if (DataCheck.isContainData(data, receiveCommand)) {
                    return -3;
                }
            }

            // Drains what is left so that the next read holds the reply to this write.
            clearStream(inputStream, data);
            outputStream.write(sendCommand);

            if (waitInputStreamAvailable(inputStream, 500, 10)) {
                inputStream.read(data);
                int exception = DataProcess.parseException(data);
                if (exception != 0) {
                    throw new JCPrinter.PrinterException(exception);
                }

                if (DataCheck.isContainData(data, receiveCommand)) {
                    return 0;
                }

                resetBytes(data);
            }
        }
        return -1;
    }

    /**
     * inputStream.available() 等待及判断
     *
     * @return 是否有可用数据可以读取
     */
    public static boolean waitInputStreamAvailable(@NonNull InputStream inputStream, long timeOutMillis, long loopMillis) {
        long startTimeMillis = System.currentTimeMillis();
        boolean isAvailable = false;
        try {
            // The loop ends on data or once timeOutMillis has passed. The final available() check
            // decides the result, so data that arrives during the last sleep still counts.
            while (((System.currentTimeMillis() - startTimeMillis) < timeOutMillis) && inputStream.available() <= 0) {
                SystemClock.sleep(loopMillis);
            }

            if (inputStream.available() > 0) {
                isAvailable = true;
            }
        } catch (IOException e) {
            // 读取状态失败时视为无数据
        }
        return isAvailable;
    }

    /**
     * Listener that receives a raw byte array. The static progressCallback field holds one
     * instance.
     */
    public interface OnProgressCallback {
        void onProgress(byte[] data);
    }

    /**
     * Same as the three-argument page-start method, but the caller sets the attempt count.
     * Exhaustion gives 5637 and a stream failure 5632.
     */
    public static int printPageStartInstructionSend(OutputStream outputStream, InputStream inputStream, int times, PrintCallback printCallback) {
        int errorCode = 0;
        byte[] receive_data = new byte[30];
        try {
            errorCode = repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(times, outputStream, inputStream, printCallback, receive_data, PrinterConstants.pageStartInstruction, PrinterConstants.pageStartSuccess, PrinterConstants.pageStartError);
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    /**
     * Returns true only when the buffer holds printQueryIdle after the exchange, and false on a
     * stream failure.
     */
    public static boolean getPrinterQueryIsFree(OutputStream outputStream, InputStream inputStream) {
        byte[] receive_data = new byte[30];
        try {
            repeatRequestAndTimeoutProcessing(outputStream, inputStream, receive_data, PrinterConstants.printQueryCommand);
        } catch (IOException e) {
            return false;
        }
        return DataCheck.isContainData(receive_data, PrinterConstants.printQueryIdle);
    }

    public static int sendPageSize(int width, int height, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = 5632;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (width / 256);
            byte byte2 = (byte) (width % 256);
            byte byte3 = (byte) (height / 256);
            byte byte4 = (byte) (height % 256);
            // 0x17 is command 0x13 XOR length 0x04. Width and height each travel as two bytes,
            // high byte first.
            int checkCode = 0x17;
            byte[] sendCommand = {0x55, 0x55, 0x13, 0x04, byte1, byte2, byte3, byte4, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[8] = (byte) (byte1 ^ byte2 ^ checkCode ^ byte3 ^ byte4);
            // The reply that counts is pageHeightSuccess, the same one as for the height-only
            // command.
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageHeightSuccess);
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    public static int sendPageSize(int width, int height, int thickness, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = 5632;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (width / 256);
            byte byte2 = (byte) (width % 256);
            byte byte3 = (byte) (height / 256);
            byte byte4 = (byte) (height % 256);
            byte byte5 = (byte) (thickness / 256);
            byte byte6 = (byte) (thickness % 256);
            // 0x15 is command 0x13 XOR length 0x06. thickness adds a third high-first pair to the
            // check.
            int checkCode = 0x15;
            byte[] sendCommand = {0x55, 0x55, 0x13, 0x06, byte1, byte2, byte3, byte4, byte5, byte6, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[10] = (byte) (byte1 ^ byte2 ^ checkCode ^ byte3 ^ byte4 ^ byte5 ^ byte6);
            // This variant alone waits for pageSizeSuccess; the 4- and 8-value variants accept
            // pageHeightSuccess.
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageSizeSuccess);
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    public static int sendPageSize(int width, int height, int value1, int value2, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int errorCode = 5632;
        byte[] receive_data = new byte[30];
        try {
            byte byte1 = (byte) (width / 256);
            byte byte2 = (byte) (width % 256);
            byte byte3 = (byte) (height / 256);
            byte byte4 = (byte) (height % 256);
            byte byte5 = (byte) (value1 / 256);
            byte byte6 = (byte) (value1 % 256);
            byte byte7 = (byte) (value2 / 256);
            byte byte8 = (byte) (value2 % 256);
            // 0x1b is the XOR of command 0x13 and length 0x08.
            int checkCode = 0x1b;
            byte[] sendCommand = {0x55, 0x55, 0x13, 0x08, byte1, byte2, byte3, byte4, byte5, byte6, byte7, byte8, 0, (byte) 0xaa, (byte) 0xaa};
            sendCommand[12] = (byte) (byte1 ^ byte2 ^ checkCode ^ byte3 ^ byte4 ^ byte5 ^ byte6 ^ byte7 ^ byte8);
            // The result is 0, -3 or 5632 on exhaustion or a stream failure; device errors throw.
            errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.pageHeightSuccess);
        } catch (IOException e) {
            errorCode = 5632;
        }
        return errorCode;
    }

    public static int sendPauseOrResume(boolean isPause, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) throws IOException {
        byte[] receive_data = new byte[30];
        int type;
        // 1 asks for pause and 2 for resume. The check is type ^ 0xA7 (command 0xA6 XOR length
        // 0x01): 0xA6 for pause, 0xA5 for resume.
        if (isPause) {
            type = 1;
        } else {
            type = 2;
        }
        byte[] receiveCommand = {0x55, 0x55, (byte) 0xA6, 0x01, (byte) type, (byte) (type ^ 0xA7), (byte) 0xaa, (byte) 0xaa};
        // Runs under sendDataLock. A stream failure is not caught here and reaches the caller.
        synchronized (sendDataLock) {
            return repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, receive_data, receiveCommand, PrinterConstants.PAUSE_OR_RESUME_SUCCESS);
        }
    }

    public static int sendCompressMode(int type, String compressValue, int mode, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        byte[] data = new byte[11];
        try {
            byte[] compressContent = new byte[2];
            // "1.25" becomes 125 and is sent as 1 and 25. The int cast drops any further fraction,
            // and a non-numeric string throws NumberFormatException, which is not caught here.
            double compressValue2 = Double.parseDouble(compressValue) * 100;
            int compressValueInt = (int) compressValue2;
            compressContent[0] = (byte) (compressValueInt / 100);
            compressContent[1] = (byte) (compressValueInt % 100);

            int checkCode = 0;
            byte[] sendCommand = new byte[11];
            sendCommand[0] = 0x55;
            sendCommand[1] = 0x55;
            sendCommand[2] = 0x7;
            sendCommand[3] = 0x04;
            sendCommand[4] = (byte) type;
            sendCommand[5] = compressContent[0];
            sendCommand[6] = compressContent[1];
            sendCommand[7] = (byte) mode;
            // The loop runs length-5 = 6 times, XORing indices 2 to 7: command, length, type, the
            // two value bytes and mode.
            for (int i = 0; i < sendCommand.length - 5; i++) {
                checkCode = checkCode ^ sendCommand[i + 2];
            }
            sendCommand[8] = (byte) checkCode;
            sendCommand[9] = (byte) 0xaa;
            sendCommand[10] = (byte) 0xaa;
            // An 11-byte receive buffer is used, and the reply that counts is pageHeightSuccess.
            int errorCode = repeatRequestAndTimeoutProcessing(outputStream, inputStream, printCallback, data, sendCommand, PrinterConstants.pageHeightSuccess);
            return errorCode;
        } catch (IOException e) {
            return 5632;
        }
    }

    public static int sendWriteRFID(byte[] data, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) throws IOException {
        byte[] receive_data = new byte[30];
        // The frame is built by the byte-array overload with command 0x70. The reply is then
        // judged by the print-flow loop, so rfidWriteFail causes a 500 ms pause and device errors
        // throw.
        byte[] sendCommand = generateVariableInstructionData((byte) 0x70, data);
        return repeatRequestAndTimeoutWithRefuseAndExceptionProcessing(sRepeatRequestCounts, outputStream, inputStream, printCallback, receive_data, sendCommand, PrinterConstants.rfidWriteSuccess, PrinterConstants.rfidWriteFail);
    }

    /**
     * 发送请求并按包读取响应
     */
    public static DataFrame[] sendRequest(int times, OutputStream outputStream, InputStream inputStream, byte[] data) throws IOException {
        new ArrayList<>();
        // Data already waiting is parsed without sending anything, so a pending reply is returned
        // in place of a new exchange.
        if (inputStream.available() > 0) {
            return DataFrame.readFromInputStream(inputStream);
        }
        for (int i = 0; i < times; i++) {
            // A fresh 128-byte scratch buffer is used each time. Any complete frame that
            // clearStream keeps there is discarded along with it.
            clearStream(inputStream, new byte[128]);
            writeData(outputStream, data);
            if (waitResponse(inputStream) && inputStream.available() > 0) {
                return DataFrame.readFromInputStream(inputStream);
            }
        }
        // An empty array, not null, signals that no attempt got an answer.
        return new DataFrame[0];
    }

    public static int setLabelMaterial(int type, OutputStream outputStream, InputStream inputStream, Callback callback, boolean isElectricity) {
        byte[] data = new byte[20];
        // type ^ 0x2D ^ 0x01 is the command-and-length XOR. Example: type 2 gives 0x2E.
        int checkCode = type ^ 0x2D ^ 0x01;
        byte[] sendCommand = {0x55, 0x55, 0x2D, 0x01, (byte) type, (byte) checkCode, (byte) 0xaa, (byte) 0xaa};
        try {
            return printRepeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, data, sendCommand, PrinterConstants.labelMaterialSuccess, PrinterConstants.labelMaterialFail, callback, isElectricity);
        } catch (IOException e) {
            // callback.onDisConnect runs on a stream failure, so this path needs a non-null
            // callback.
            callback.onDisConnect();
            return -1;
        }
    }

    public static int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = new byte[20];
        byte[] sendCommand;
        if (printMode == 1) {
            sendCommand = PrinterConstants.printMode1Set;
        } else if (printMode == 2) {
            sendCommand = PrinterConstants.printMode2Set;
        } else {
            // An unknown mode returns -3 without sending. -3 is also the interruption code of the
            // helpers.
            return -3;
        }
        try {
            // Battery handling is turned off (false), so callback is used only on a stream
            // failure.
            return repeatRequestAndTimeoutWithRefuseProcessing(outputStream, inputStream, data, sendCommand, PrinterConstants.printModeSetSuccess, PrinterConstants.printModeSetFail, callback, false);
        } catch (IOException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    public static byte[] generateVariableInstructionData(byte order, byte[] printerWifiNameAndPassword) {
        // Builds 0x55 0x55, order, length, payload, check, 0xAA 0xAA. ByteArrayOutputStream.write
        // keeps only the low 8 bits, so a payload over 255 bytes gets a cut length byte. Example:
        // order 0x70 with payload 01 02 gives check 0x71.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int contentLength = printerWifiNameAndPassword.length;
        stream.write(0x55);
        stream.write(0x55);
        stream.write(order);
        int checkCode = order ^ contentLength;

        stream.write(contentLength);
        for (int i = 0; i < printerWifiNameAndPassword.length; i++) {
            checkCode = checkCode ^ printerWifiNameAndPassword[i];
            stream.write(printerWifiNameAndPassword[i]);
        }

        stream.write(checkCode);
        stream.write(0xaa);
        stream.write(0xaa);
        return stream.toByteArray();
    }

}
