/*
 * Implements the printer settings interface for one printer family. Most setters range-check their
 * argument and forward it through DataSend, returning -3 when a request is rejected or not
 * supported. A firmware request resets the progress counter and starts UpdateFirmwareThread, which
 * checks the hardware/protocol version pair; dispatchUpdate then chooses a BBC-checked or
 * CRC-checked block exchange by software version. Both exchanges parse each printer reply frame
 * for how much of the file has been taken, send the next block or the end marker, and re-enable
 * the heartbeat through PrintStateManager when they finish. The static cancel flag and the
 * instance progress field are shared between the upgrade thread and callers.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

/**
 * 打印机信息设置类
 */
public class PrinterInfoSetterImpl2 implements PrinterInfoSetter {

    /**
     * Protocol and hardware version strings accepted together as one group; membership is an exact
     * string match, so "3.28" and "3.280" are different entries.
     */
    public static final HashSet<String> COMPATIBLE_VERSIONS_A = new HashSet<String>();
    /**
     * Second accepted group: a version pair must lie wholly in this set or wholly in the A set,
     * and a pair with one value in each is rejected.
     */
    public static final HashSet<String> COMPATIBLE_VERSIONS_B = new HashSet<String>();

    static {
        COMPATIBLE_VERSIONS_A.add("3.28");
        COMPATIBLE_VERSIONS_A.add("3.29");

        COMPATIBLE_VERSIONS_B.add("3.62");
        COMPATIBLE_VERSIONS_B.add("3.63");
        COMPATIBLE_VERSIONS_B.add("3.64");
    }

    /**
     * 是否取消升级
     */
    public static boolean isCancelUpdateFirmware = false;

    /**
     * 发送更新固件请求
     */
    @Override
    public void setUpdateFirmwareRequest(final String printerHardwareVersion, final String printerSoftwareVersion,
                                         final String printerProtocolVersion, final byte[] fileByteArray,
                                         final String cyclicRedundancyCheckValue, final OutputStream outputStream,
                                         final InputStream inputStream, final UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Resetting progress makes the first parsed reply with a nonzero share get reported,
        // because the parse methods call onUpgradeProgress only when the value changes; the
        // upgrade itself runs on a new thread, so this method returns at once.
        progress = 0;
        new UpdateFirmwareThread(printerHardwareVersion,
                printerSoftwareVersion,
                printerProtocolVersion,
                fileByteArray,
                cyclicRedundancyCheckValue,
                outputStream,
                inputStream,
                updateDeviceSoftWareCallback).start();
    }


    /**
     * Reports abnormal code 2 straight away and never touches the streams, so this upgrade path
     * always ends in that error.
     */
    @Override
    public void setMainControlPanelUpgrade(String label, String version, String heightVersion,
                                           byte[] bytes, String label1, OutputStream outputStream,
                                           InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {

        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }


    /**
     * 取消固件升级请求
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the shared static flag; a running upgrade sees it at its next check (before
        // the start instruction or at the top of a block loop) and then stops with no callback,
        // only re-enabling the heartbeat.
        isCancelUpdateFirmware = true;
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * Decides whether the version pair permits an upgrade: both in A, both in B, or neither value
     * in either set goes on to dispatchUpdate. A mix such as protocol "3.28" with hardware "3.62",
     * or one known value beside an unknown one, re-enables the heartbeat and reports code 2.
     */
    public void checkAndStartUpdate(String printerHardwareVersion,
                                    String printerSoftwareVersion,
                                    String printerProtocolVersion,
                                    byte[] fileByteArray,
                                    String cyclicRedundancyCheckValue,
                                    OutputStream outputStream,
                                    InputStream inputStream,
                                    UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Clearing the flag first lets a new upgrade run after an earlier one was cancelled; a
        // cancel made before the thread reaches this line is therefore discarded.
        isCancelUpdateFirmware = false;

        // 两个版本号同属一组时允许更新
        if (COMPATIBLE_VERSIONS_A.contains(printerProtocolVersion)
                && COMPATIBLE_VERSIONS_A.contains(printerHardwareVersion)) {
            dispatchUpdate(printerHardwareVersion, printerSoftwareVersion,
                    printerProtocolVersion, fileByteArray, cyclicRedundancyCheckValue,
                    outputStream, inputStream, updateDeviceSoftWareCallback);
        } else if (COMPATIBLE_VERSIONS_B.contains(printerProtocolVersion)
                && COMPATIBLE_VERSIONS_B.contains(printerHardwareVersion)) {
            dispatchUpdate(printerHardwareVersion, printerSoftwareVersion,
                    printerProtocolVersion, fileByteArray, cyclicRedundancyCheckValue,
                    outputStream, inputStream, updateDeviceSoftWareCallback);
        } else if (!COMPATIBLE_VERSIONS_A.contains(printerProtocolVersion)
                && !COMPATIBLE_VERSIONS_B.contains(printerProtocolVersion)
                && !COMPATIBLE_VERSIONS_A.contains(printerHardwareVersion)
                && !COMPATIBLE_VERSIONS_B.contains(printerHardwareVersion)) {
            // 两个版本号都不是已知兼容值，允许更新
            dispatchUpdate(printerHardwareVersion, printerSoftwareVersion,
                    printerProtocolVersion, fileByteArray, cyclicRedundancyCheckValue,
                    outputStream, inputStream, updateDeviceSoftWareCallback);
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            updateDeviceSoftWareCallback.onUpdateAbnormal(2);
        }
    }

    /**
     * Validates the request and picks the transfer protocol: a null file or a null start
     * instruction reports code 4. A software version parsing to 2.0 or more, e.g. "2.1", needs a
     * non-empty CRC string and takes the CRC exchange, while e.g. "1.9" takes the BBC exchange. A
     * non-numeric softwareVersion makes parseDouble throw NumberFormatException on the upgrade
     * thread.
     */
    public void dispatchUpdate(String hardwareVersion, String softwareVersion,
                               String protocolVersion, byte[] fileByteArray,
                               String cyclicRedundancyCheckValue,
                               OutputStream outputStream, InputStream inputStream,
                               UpDateDeviceSoftWareCallback callback) {
        if (fileByteArray == null) {
            reportError(callback, 4, true);
            return;
        }
        // The start instruction is built from the hardware version; a null result is reported with
        // the same code 4 as a missing file.
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, hardwareVersion);
        if (null == updateFirmwareInstruction) {
            reportError(callback, 4, true);
            return;
        }
        if (Double.parseDouble(softwareVersion) >= 2.0) {
            if (cyclicRedundancyCheckValue == null || cyclicRedundancyCheckValue.isEmpty()) {
                reportError(callback, 4, true);
                return;
            }
            runProtocolUpdateWithCheck(cyclicRedundancyCheckValue, outputStream, inputStream, callback, fileByteArray, updateFirmwareInstruction);
        } else {
            runProtocolUpdate(outputStream, inputStream, callback, fileByteArray, updateFirmwareInstruction);
        }
    }

    /**
     * 回调升级异常并设置升级状态
     */
    private void reportError(UpDateDeviceSoftWareCallback callback, int code, boolean updating) {
        // The callback goes out before the heartbeat change; every call in this class passes true,
        // so each reported error also restores the heartbeat.
        callback.onUpdateAbnormal(code);
        PrintStateManager.getInstance().setHeartbeatEnabled(updating);
    }

    // BBC 校验方式的升级流程
    public final void runProtocolUpdate(OutputStream outputStream, InputStream inputStream,
                                        UpDateDeviceSoftWareCallback callback,
                                        byte[] fileByteArray, byte[] updateFirmwareInstruction) {
        // Sends the start instruction and reads the printer's answer. An answer containing the
        // check pattern for 0 starts the block loop, the pattern for 1 reports code 5, and
        // anything else reports code 6; a cancel before sending only re-enables the heartbeat.
        if (isCancelUpdateFirmware) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }
        // The reply to the start instruction becomes the reply buffer for the whole exchange, so
        // its length bounds what each later read can hold.
        byte[] resultData = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        if (DataCheck.isContainData(resultData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            runBbcUpdateLoop(outputStream, inputStream, callback, fileByteArray, resultData);
        } else if (DataCheck.isContainData(resultData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            reportError(callback, 5, true);
        } else {
            reportError(callback, 6, true);
        }
    }

    // CRC 校验方式的升级流程
    public void runProtocolUpdateWithCheck(String version, OutputStream outputStream, InputStream inputStream,
                                           UpDateDeviceSoftWareCallback callback,
                                           byte[] fileByteArray, byte[] updateFirmwareInstruction) {
        // Same handshake as runProtocolUpdate, but on acceptance the heartbeat is switched off
        // before sendCrcFirmware. The version parameter here carries the expected CRC string from
        // dispatchUpdate, not a version number.
        if (isCancelUpdateFirmware) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }
        byte[] resultData = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        if (DataCheck.isContainData(resultData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            sendCrcFirmware(version, outputStream, inputStream, callback, fileByteArray, resultData);
        } else if (DataCheck.isContainData(resultData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            reportError(callback, 5, true);
        } else {
            reportError(callback, 6, true);
        }
    }

    /**
     * BBC 升级块传输循环
     */
    public final void runBbcUpdateLoop(OutputStream outputStream, InputStream inputStream,
                                       UpDateDeviceSoftWareCallback callback,
                                       byte[] fileByteArray, byte[] replyByteArray) {

        // Waits for the printer's first block request: up to 100 polls of available() with 50 ms
        // sleeps, about 5 seconds, and no data in that time reports code 6. The reply buffer must
        // hold at least 10 bytes, since readFrame fills 10 and parseBbcResponse reads indices 0 to
        // 9.
        try {
            int count = 0;
            boolean completion = false;
            DataSend.clearStream(inputStream, replyByteArray);
            while (count < 100) {
                if (inputStream.available() > 0) {
                    completion = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ++count;
            }
            if (completion) {
                // A single read may return only part of the frame, so reading goes on until a whole
                // 10-byte frame has arrived.
                DataSend.readFrame(inputStream, replyByteArray, 10);
                final int result = runBbcUpdateLoopBody(outputStream, inputStream, callback, fileByteArray, replyByteArray);
                // Maps the loop outcome: 1 reports success, 2 (cancel) only restores the
                // heartbeat, and both 3 (timeout or bad frame) and 4 (printer error response)
                // report code 6.
                if (result == 1) {
                    callback.onUpgradeSuccess();
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (result == 2) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (result == 3) {
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (result == 4) {
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                }
            } else {
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        } catch (IOException e) {
            // An IOException from polling, reading or writing ends the upgrade with code 6.
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * Handles one request/answer exchange per iteration: parseBbcResponse decides from the current
     * reply whether to send the next block (0) or the end marker (1), and a bad frame returns 3.
     * Returns 1 on the success response, 4 on the error response, 2 when cancelled, and 3 when the
     * printer stays silent for about 5 seconds. If the reply to the end marker matches neither
     * response, the loop parses that reply again.
     */
    private int runBbcUpdateLoopBody(OutputStream outputStream, InputStream inputStream,
                                     UpDateDeviceSoftWareCallback callback,
                                     byte[] fileByteArray, byte[] replyByteArray) throws IOException {
        int count;
        boolean completion;
        while (true) {
            if (isCancelUpdateFirmware) {
                return 2;
            }
            final int status = parseBbcResponse(replyByteArray, fileByteArray.length, callback);
            if (status == 0) {
                // 返回块信息,回写对应数据后发送
                final List<Byte> instructionList = DataGenerator.generateSendInstructionWithBbc(replyByteArray, 0, fileByteArray, fileByteArray.length);
                // The generator returns boxed bytes, so they are copied into a primitive array for
                // a single write.
                final int instructionSize = instructionList.size();
                byte[] instructions = new byte[instructionSize];
                for (int i = 0; i < instructionSize; i++) {
                    instructions[i] = (byte) instructionList.get(i);
                }
                DataSend.clearStream(inputStream, replyByteArray);
                outputStream.write(instructions);
                count = 0;
                completion = false;
                while (count < 100) {
                    if (inputStream.available() > 0) {
                        completion = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ++count;
                }
                if (!completion) break;
                // The next iteration parses whatever this read placed in the reply buffer.
                inputStream.read(replyByteArray);
            } else if (status == 1) {
                // 发送文件结束标识码(回写文件操作结束数据信息)
                final List<Byte> instructionList = DataGenerator.generateSendInstructionWithBbc(replyByteArray, 1, fileByteArray, fileByteArray.length);
                final int instructionSize = instructionList.size();
                byte[] instructions = new byte[instructionSize];
                for (int i = 0; i < instructionSize; i++) {
                    instructions[i] = (byte) instructionList.get(i);
                }
                DataSend.clearStream(inputStream, replyByteArray);
                outputStream.write(instructions);
                count = 0;
                completion = false;
                while (count < 100) {
                    if (inputStream.available() > 0) {
                        completion = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ++count;
                }
                if (!completion) break;
                inputStream.read(replyByteArray);
                // 接收数据
                if (DataCheck.isContainData(replyByteArray, PrinterConstants.BBC_SUCCESS_RESPONSE)) {
                    return 1;
                } else if (DataCheck.isContainData(replyByteArray, PrinterConstants.BBC_ERROR_RESPONSE)) {
                    return 4;
                }
            } else {
                // 当出现异常时停止执行
                return 3;
            }
        }

        // Reached only through a break on a polling timeout, so a silent printer is reported the
        // same way as a bad frame.
        return 3;
    }

    /**
     * Checks the file against the expected CRC string before any printer exchange. It then waits
     * for a ready reply, sends the expected CRC, and runs the block loop with parseCrcResponse.
     * Unlike the BBC path, a printer error response (result 4) reports code 4 rather than 6; a
     * timeout or bad frame reports 6, and a cancel only restores the heartbeat.
     */
    public void sendCrcFirmware(String version, OutputStream outputStream, InputStream inputStream,
                                UpDateDeviceSoftWareCallback callback,
                                byte[] fileByteArray, byte[] replyByteArray) {
        final int fileByteArrayLength = fileByteArray.length;
        //计算本地的CRC
        String localCRC = DataGenerator.generateCyclicRedundancyCheckValue(fileByteArray);
        //校验固件 CRC
        if (!version.equalsIgnoreCase(localCRC)) {
            reportError(callback, 4, true);
            return;
        }
        try {
            int count = 0;
            boolean completion = false;
            // First wait: up to 100 polls 50 ms apart for the printer's reply after it accepted
            // the start instruction.
            DataSend.clearStream(inputStream, replyByteArray);
            while (count < 100) {
                if (inputStream.available() > 0) {
                    completion = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ++count;
            }
            if (completion) {
                inputStream.read(replyByteArray);
                PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(replyByteArray));
                // The reply must contain the framed ready response; otherwise the upgrade ends
                // with code 6.
                if (DataCheck.isContainData(replyByteArray, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_READY_RESPONSE))) {
                    DataSend.clearStream(inputStream, replyByteArray);
                    // The expected CRC, already shown to match the local file, is sent to the
                    // printer before any block.
                    byte[] byteBuffer = DataGenerator.generateCyclicRedundancyCheckSendInstruction(version);
                    outputStream.write(byteBuffer);
                    PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(byteBuffer));
                    count = 0;
                    completion = false;
                    while (count < 100) {
                        if (inputStream.available() > 0) {
                            completion = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++count;
                    }
                    if (completion) {
                        inputStream.read(replyByteArray);
                        PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(replyByteArray));
                        // 1：升级完成 2：取消 3：通信或数据异常 4：升级失败
                        int result;
                        // Same block loop as the BBC path, inlined so that every exit sets result:
                        // 1 after the accept response and confirm write, 2 on cancel, 3 on a
                        // timeout or bad frame, and 4 on the error response. A reply to the end
                        // marker that matches neither response is parsed again on the next pass.
                        while (true) {
                            if (isCancelUpdateFirmware) {
                                result = 2;
                                break;
                            }
                            final int status = parseCrcResponse(replyByteArray, fileByteArrayLength, callback);
                            if (status == 0) {
                                // 返回块信息,回写对应数据后发送
                                final List<Byte> instructionList = DataGenerator.generateSendInstructionWithCrc(replyByteArray, 0, fileByteArray, fileByteArrayLength);
                                // Boxed bytes from the generator are copied into a primitive array
                                // so the block goes out in one write.
                                final int instructionSize = instructionList.size();
                                byte[] instructions = new byte[instructionSize];
                                for (int i = 0; i < instructionSize; i++) {
                                    instructions[i] = (byte) instructionList.get(i);
                                }
                                DataSend.clearStream(inputStream, replyByteArray);
                                outputStream.write(instructions);
                                PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(instructions));
                                count = 0;
                                completion = false;
                                while (count < 100) {
                                    if (inputStream.available() > 0) {
                                        completion = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ++count;
                                }
                                if (!completion) {
                                    result = 3;
                                    break;
                                }
                                inputStream.read(replyByteArray);
                                PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(replyByteArray));
                            } else if (status == 1) {
                                // 发送文件结束标识码(回写文件操作结束数据信息)
                                final List<Byte> instructionList = DataGenerator.generateSendInstructionWithCrc(replyByteArray, 1, fileByteArray, fileByteArrayLength);
                                final int instructionSize = instructionList.size();
                                byte[] instructions = new byte[instructionSize];
                                for (int i = 0; i < instructionSize; i++) {
                                    instructions[i] = (byte) instructionList.get(i);
                                }
                                DataSend.clearStream(inputStream, replyByteArray);
                                outputStream.write(instructions);
                                PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(instructions));
                                count = 0;
                                completion = false;
                                while (count < 100) {
                                    if (inputStream.available() > 0) {
                                        completion = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ++count;
                                }
                                if (!completion) {
                                    result = 3;
                                    break;
                                }
                                inputStream.read(replyByteArray);
                                PrintLog.logDebug("D11PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(replyByteArray));
                                // 接收数据
                                if (DataCheck.isContainData(replyByteArray, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_ACCEPT_RESPONSE))) {
                                    DataSend.clearStream(inputStream, replyByteArray);
                                    // After the printer accepts the end marker, a confirm
                                    // instruction is written with no wait for an answer, and the
                                    // upgrade counts as complete.
                                    outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CONFIRM_INSTRUCTION));
                                    result = 1;
                                    break;
                                } else if (DataCheck.isContainData(replyByteArray, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_ERROR_RESPONSE))) {
                                    result = 4;
                                    break;
                                }
                            } else {
                                // 当出现异常时停止执行
                                result = 3;
                                break;
                            }
                        }
                        if (result == 1) {
                            callback.onUpgradeSuccess();
                            PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        } else if (result == 2) {
                            PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        } else if (result == 3) {
                            callback.onUpdateAbnormal(6);
                            PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        } else {
                            callback.onUpdateAbnormal(4);
                            PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        }
                    } else {
                        callback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    }
                } else {
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                }
            } else {
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } catch (Exception e) {
            // Any other runtime exception, such as an index error from a reply buffer shorter than
            // parseCrcResponse reads, also ends with code 6 and the heartbeat restored.
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * Not supported here: returns -3 for every language value without using the streams.
     */
    @Override
    public int setPrinterLanguage(int lang, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }


    /**
     * Not supported here: returns -3 for every material mode without using the streams.
     */
    @Override
    public int setLabelMaterial(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Only print mode 1 is accepted, and it returns 0 at once with nothing sent; every other mode
     * returns -3.
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        switch (printMode) {
            case 1: //直接返回0
                return 0;
        }
        return -3;
    }


    /**
     * Only label types 1 and 5 are handled, judged by the connected printer's versions in
     * JCPrinter.printerInfo. Type 1 on hardware below 2.0 returns 0 without sending, and at 2.0 or
     * above it sends the setting. Type 5 needs hardware 2.0 or above and software parsing to at
     * least 1.1, e.g. "1.2" sends and "1.0" returns -3. Other types return -3 without touching the
     * heartbeat.
     */
    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        switch (labelType) {
            case 1:
                //根据硬件版本 判断是否需要提前返回
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return 0;
                }
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                    int result = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return result;
                }
                break;
            case 5:
                //根据硬件版本 判断是否需要提前返回
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {//2.0硬件版本
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int result = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        return result;
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                        int result = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        return result;
                    }
                }
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return -3;
            default:
                //参数异常 直接返回
                return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    /**
     * 设置定位校准
     *
     * @param calibrateType 定位校准类型：1 或 5
     * @param outputStream  输出流
     * @param inputStream   输入流
     * @return int 不支持该命令或参数不合法时返回 -3
     */
    @Override
    public int setPositioningCalibration(int calibrateType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        //软件版本 4.0以上支持该方法
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.0) {
            // The software-version gate comes first, so on firmware below 4.0 even a valid
            // calibrateType returns -3.
            return -3;
        }
        switch (calibrateType) {
            case 1:
                break;
            case 5:
                break;
            default:
                //参数异常 直接返回
                return -3;
        }
        int result = DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibrateType, outputStream, inputStream, callback, false);
        return result;
    }

    /**
     * Accepts modes 1 to 4 inclusive: 0 or 5 return -3, while 4 is sent.
     */
    @Override
    public int setPrinterAutoShutDownTime(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (mode > 4) {
            return -3;
        }
        int selected = 1;
        if (mode < selected) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(mode, outputStream, inputStream, callback, true);
    }


    /**
     * 设置打印密度
     *
     * @param version 版本号，3.0 及以上允许 -2 到 3，否则允许 1 到 3
     * @param value   打印密度
     * @return 参数不合法时返回 -3
     */
    @Override
    public int setPrinterDensity(String version, int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The upper bound 3 holds for every version, and the lower bound depends on the version:
        // value 0 with version "2.5" returns -3, while with "3.0" it is sent. A non-numeric
        // version makes parseDouble throw unless the value was already above 3.
        if (value > 3) {
            //打印密度值大于3 则返回异常
            return -3;
        }
        if (Double.parseDouble(version) >= 3) {
            //打印密度 小于-2 则返回异常
            if (value < -2) {
                return -3;
            }
        } else {
            if (value < 1) {
                return -3;
            }
        }
        return DataSend.printerDensitySetterInstructionSend(value, outputStream, inputStream, callback, true);
    }


    /**
     * Speeds 1 to 3 inclusive are sent; anything else returns -3.
     */
    @Override
    public int setPrinterSpeed(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (mode > 3 || mode < 1) {
            return -3;
        }
        return DataSend.printerSpeedSetterInstructionSend(mode, outputStream, inputStream, callback, true);
    }


    /**
     * There is no argument to check, so the reset instruction is sent straight through DataSend.
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }


    /**
     * Network setup is not supported: the Wi-Fi name and password are ignored and -3 is returned.
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifi, String psw, OutputStream outputStream, InputStream inputStream, Callback callback) {

        return -3;
    }

    /* 当前升级进度 */
    public int progress = 0;

    /**
     * 固件升级线程
     */
    public class UpdateFirmwareThread extends Thread {
        /**
         * The fields hold the arguments given to setUpdateFirmwareRequest, so run can pass them on
         * once the thread starts.
         */
        public final String printerHardwareVersion;
        public final String printerSoftwareVersion;
        public final String printerProtocolVersion;
        public final byte[] fileByteArray;
        public final String CyclicRedundancyCheckValue;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback;

        public UpdateFirmwareThread(String printerHardwareVersion, String printerSoftwareVersion, String printerProtocolVersion, byte[] fileByteArray, String CyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
            this.printerHardwareVersion = printerHardwareVersion;
            this.printerSoftwareVersion = printerSoftwareVersion;
            this.printerProtocolVersion = printerProtocolVersion;
            this.fileByteArray = fileByteArray;
            this.CyclicRedundancyCheckValue = CyclicRedundancyCheckValue;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.updateDeviceSoftWareCallback = updateDeviceSoftWareCallback;
        }

        /**
         * As an inner (non-static) thread, run calls the enclosing instance's checkAndStartUpdate
         * and shares that instance's progress field; super.run() does nothing because no Runnable
         * was given.
         */
        @Override
        public void run() {
            super.run();
            checkAndStartUpdate(printerHardwareVersion, printerSoftwareVersion, printerProtocolVersion, fileByteArray, CyclicRedundancyCheckValue, outputStream, inputStream, updateDeviceSoftWareCallback);
        }
    }

    /**
     * 处理发送BBC校验码的升级固件回复数据收发流程
     *
     * @param replyByteArray      设备回复数据
     * @param fileByteArrayLength 固件文件长度
     * @return : -1:异常 0：返回块数据 1：文件操作结束
     */
    public final int parseBbcResponse(byte[] replyByteArray, int fileByteArrayLength, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // 回复格式(0x55 0x55 0x9A D1 D2 D3 D4 BCC 0xAA 0xAA)
        int returnValue;
        // Accepts only a 10-byte frame with header 0x55 0x55 0x9A, trailer 0xAA 0xAA, and byte 7
        // equal to the XOR of bytes 2 to 6; anything else gives -1. Bytes 3 and 4 form a count W
        // (high*256 + low), and each unit counts as 200 file bytes. With a 10000-byte file and
        // bytes 0 and 25: W = 25, M = 5000, progress 50, and since 5000 < 10000 the result is 0
        // (send a block). At W = 50, M = 10000 and the result is 1 (send the end marker).
        int languageIndex = 2;
        if ((replyByteArray[0] & 0xff) != 0x55 || (replyByteArray[1] & 0xff) != 0x55 || (replyByteArray[languageIndex] & 0xff) != 0x9A
                || (replyByteArray[8] & 0xff) != 0xAA || (replyByteArray[9] & 0xff) != 0xAA
                || ((replyByteArray[7] & 0xff)
                != ((replyByteArray[languageIndex] & 0xff) ^ (replyByteArray[3] & 0xff) ^ (replyByteArray[4] & 0xff)
                ^ (replyByteArray[5] & 0xff) ^ (replyByteArray[6] & 0xff)))) {
            returnValue = -1;
        } else {
            // 根据第 3、4 字节计算已发送的数据量
            int W = ByteUtil.byte2int(replyByteArray[3]) * 256 + ByteUtil.byte2int(replyByteArray[4]);
            int M = W * 200;
            double progress1 = (double) M / fileByteArrayLength;
            new DecimalFormat("#.00").format(progress1);
            // Progress is truncated to an int percentage and reported only when it differs from
            // the last value, so repeated replies for the same block cause no extra callback.
            int progressNew = (int) (progress1 * 100.0);
            if (progress != progressNew) {
                progress = progressNew;
                updateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progressNew));
            }
            if (M < fileByteArrayLength) {
                returnValue = 0;
            } else {
                returnValue = 1;
            }
        }
        return returnValue;
    }

    /**
     * 处理发送CRC校验码的升级固件回复数据收发流程
     *
     * @param replyByteArray      设备回复数据
     * @param fileByteArrayLength 固件文件长度
     * @return : -1:异常 0：返回块数据 1：文件操作结束
     */
    public int parseCrcResponse(byte[] replyByteArray, int fileByteArrayLength, UpDateDeviceSoftWareCallback updateDeviceSoftWareCallback) {
        // Needs at least 13 bytes: bytes 2 to 6 are copied before any header check, so a shorter
        // buffer throws rather than returning -1. Bytes 7 to 10 must equal the first four bytes
        // DataGenerator computes over those five bytes, with the same header and a trailer at
        // indices 11 and 12.
        int returnValue;
        byte[] crcReplyData = new byte[]{
                replyByteArray[2], replyByteArray[3], replyByteArray[4], replyByteArray[5], replyByteArray[6],
        };
        byte[] crcByteArray = DataGenerator.generateCyclicRedundancyCheckInstruction(crcReplyData);
        // 回复格式(0x55 0x55 0x9A D1 D2 D3 D4 CRC1 CRC2 CRC3 CRC4 0xAA 0xAA)
        int languageIndex = 2;
        if ((replyByteArray[0] & 0xff) != 0x55 || (replyByteArray[1] & 0xff) != 0x55 || (replyByteArray[languageIndex] & 0xff) != 0x9A
                || (replyByteArray[11] & 0xff) != 0xAA || (replyByteArray[12] & 0xff) != 0xAA
                || ((replyByteArray[7] & 0xff) != (crcByteArray[0] & 0xff))
                || ((replyByteArray[8] & 0xff) != (crcByteArray[1] & 0xff))
                || ((replyByteArray[9] & 0xff) != (crcByteArray[2] & 0xff))
                || ((replyByteArray[10] & 0xff) != (crcByteArray[3] & 0xff))) {
            PrintLog.logDebug("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1");
            returnValue = -1;
        } else {
            // 根据第 3、4 字节计算已发送的数据量
            int W = ByteUtil.byte2int(replyByteArray[3]) * 256 + ByteUtil.byte2int(replyByteArray[4]);
            // Progress and the next step use the same 200-per-count arithmetic as
            // parseBbcResponse; e.g. W = 60 on a 12000-byte file gives M = 12000, which is not
            // below the length, so 1 is returned.
            int M = W * 200;
            double progress1 = (double) M / fileByteArrayLength;
            new DecimalFormat("#.00").format(progress1);
            int progressNew = (int) (progress1 * 100.0);
            if (progress != progressNew) {
                progress = progressNew;
                updateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progressNew));
            }
            if (M < fileByteArrayLength) {
                PrintLog.logDebug("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:0");
                returnValue = 0;
            } else {
                PrintLog.logDebug("D11PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:1");
                returnValue = 1;
            }
        }
        return returnValue;
    }

    /**
     * Returns the first index where the whole sequence occurs in data, or -1 for null or empty
     * input or for no match. For data {1,3,3,4} and sequence {3,4}, index 1 fails at its second
     * byte and index 2 matches, so 2 is returned. Once a first-byte match would run past the end,
     * the search stops, because every later start would too.
     */
    public int indexOfSequence(byte[] data, byte[] sequence) {
        // 校验参数
        if (data == null || sequence == null) return -1;
        if (data.length == 0 || sequence.length == 0) return -1;
        boolean successful = false;
        int lastSize = data.length;
        int return_index = -1;
        for (int index = 0; index < lastSize; index++) {
            if (data[index] == sequence[0]) {
                // 下标越界，不做计算
                if (index + sequence.length > lastSize) {
                    break;
                }
                // A single-byte sequence skips the inner loop, so this true value alone marks the
                // match.
                successful = true;
                // 外层循环匹配到的结果，内层循环对应结果相同，则匹配到对应的数据
                for (int sequence_index = 1; sequence_index < sequence.length; sequence_index++) {
                    if (data[index + sequence_index] == sequence[sequence_index]) {
                        successful = true;
                    } else {
                        successful = false;
                        break;
                    }
                }
                // 如果匹配到对应的结果，则跳出
                if (successful) {
                    return_index = index;
                    break;
                }
            }
        }
        return return_index;
    }

}
