/*
 * Drives a printer firmware upgrade over a pair of byte streams, and applies label-type, density
 * and positioning-calibration settings after range checks. setUpdateFirmwareRequest starts an
 * UpdateThread whose run calls checkAndStartUpdate, which checks the firmware bytes and the
 * generated request instruction before passing them to runProtocolUpdateWithCheck. sendCrcFirmware
 * carries out the transfer: it waits for the ready reply, sends the CRC32, then loops sending
 * packets as parseCrcResponse turns each device reply into continue, last or error. Two fields are
 * shared across these calls: progress is reset per request and filters repeated progress
 * callbacks, and isCancelUpdateFirmware is reset per run and polled between packets. Results reach
 * the UpDateDeviceSoftWareCallback, and each outcome after the CRC check re-enables the
 * PrintStateManager heartbeat.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import support.common.callback.notifier.CallbackNotifier;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 设置打印机信息类:
 * 1.设置标签类型
 * 2.设置打印机浓度
 * 3.设置定位标定
 * 4.固件升级
 */
public class FirmwareUpdater extends PrinterInfoSetterImpl2 {

    /**
     * Returns at once; the upgrade runs on a new UpdateThread, so every callback for it fires on
     * that thread, not the caller's. The version and model arguments are passed to the thread in
     * the order its constructor declares.
     */
    @Override
    public void setUpdateFirmwareRequest(final String crc, final String model, final String version, final byte[] firmwareBytes, final String address, final OutputStream outputStream, final InputStream inputStream, final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Reset progress record for this upgrade
        progress = 0;
        //开始固件升级
        new UpdateThread(crc, version, model, firmwareBytes, address, outputStream, inputStream, upDateDeviceSoftWareCallback).start();

    }

    /**
     * 判断回复是否以 55 55 9A 开头
     */
    public final boolean receiveAndVerify(byte[] receivedData, String modelCrc32, OutputStream outputStream, InputStream inputStream) {
        // Stays false unless one of the retry reads below matches, so a timeout or an exception
        // during the retries yields false.
        boolean timeOut = false;
        if (receivedData[0] == (byte) 0x55
                && receivedData[1] == (byte) 0x55
                && receivedData[2] == (byte) 0x9A) {
            // Already a match, so no further bytes are read.
            return true;
        } else {//重试多次
            // Each attempt waits about one second, so up to five replies, roughly five seconds,
            // are tried before giving up. Each read overwrites receivedData, so the caller sees
            // the last reply read.
            try {
                for (int j = 0; j < 5; j++) {
                    if (waitForData(inputStream)) {
                        inputStream.read(receivedData);
                        PrintLog.logDebug("B16PrinterInfoSetter", "isCrcAll", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));
                        if (receivedData[0] == (byte) 0x55
                                && receivedData[1] == (byte) 0x55
                                && receivedData[2] == (byte) 0x9A) {
                            timeOut = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are swallowed here, so an IOException makes the method return false
                // rather than throw.
                e.printStackTrace();
            }
        }
        return timeOut;
    }

    /**
     * Waits without consuming anything: it only reports whether at least one byte can be read,
     * leaving the read to the caller. An IOException from available() propagates.
     */
    public static boolean waitForData(InputStream inputStream) throws IOException {
        // 100 polls of 10 ms each give a wait of about one second before returning false.
        int maxWait = 100;        // 最长等待1秒
        int interval = 10;        // 每次轮询间隔 10ms
        for (int i = 0; i < maxWait; i++) {
            if (inputStream.available() > 0) return true;
            SystemClock.sleep(interval);
        }
        return false;
    }

    /**
     * 开始升级协议
     *
     * @param crc32Value        固件crc32
     * @param target_bin        版本号
     * @param target_model_bcd  型号
     * @param firmwareBytes     固件字节
     * @param address           地址
     * @param outputStream      输出流
     * @param inputStream       读取流
     * @param callback  回调接口
     */
    @Override
    public void checkAndStartUpdate(
            final String crc32Value,
            final String target_bin,
            final String target_model_bcd,
            final byte[] firmwareBytes,
            final String address,
            final OutputStream outputStream,
            final InputStream inputStream,
            final UpDateDeviceSoftWareCallback callback) {
        // Cleared first so a cancel left over from an earlier run does not stop this one at its
        // first packet.
        isCancelUpdateFirmware = false;
        // No firmware means nothing to send, so error code 4 is reported and the request
        // instruction is never built.
        if (firmwareBytes == null) {
            CallbackNotifier.notifyAbnormal(callback, 4, true);
            return;
        }
        // 生成升级指令
        byte[] generateUpdateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, crc32Value);

        // A null instruction ends the upgrade with the same error code 4 before any bytes are
        // written.
        if (generateUpdateFirmwareInstruction == null) {
            CallbackNotifier.notifyAbnormal(callback, 4, true);
            return;
        }
        //开始固件升级
        runProtocolUpdateWithCheck(address, outputStream, inputStream, callback, firmwareBytes, generateUpdateFirmwareInstruction);
    }

    /**
     * Returns nothing; every result, success, cancel or failure code, is delivered through the
     * callback, with 4 for a CRC or device-reported failure and 6 for timeouts, missing replies
     * and exceptions.
     */
    @Override
    public void sendCrcFirmware(String crc32Value, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareBytes, byte[] receivedData) {
        int packetTotal;//固件字节总数
        int currentExpectPacketTotal;//校验结果：0 继续发送，1 最后一包，-1 校验失败
        // The CRC32 is computed over the whole firmware locally, so a caller-supplied value that
        // does not describe these bytes stops the upgrade before any stream is touched.
        String firmwareCrc32 = DataGenerator.generateCyclicRedundancyCheckValue(firmwareBytes);
        // Case is ignored, so "ABCD" matches "abcd".
        if (!crc32Value.equalsIgnoreCase(firmwareCrc32)) {
            CallbackNotifier.notifyAbnormal(callback, 4, true);
            return;
        }
        try {
            packetTotal = firmwareBytes.length;
            DataSend.clearStream(inputStream, receivedData);
            boolean canRead = false;//		canRead默认为 false 在 while循环开始始终在count次数 50毫秒过程中 不能从输入流中读取内容
            // 此变量用于验证第一次读取操作，验证请求升级指令有回复
            for (int i = 0, count = 100; i < count; i++) {
                // Polls up to 100 times at 50 ms, giving the device about five seconds to answer
                // the upgrade request before failing with code 6.
                if (inputStream.available() <= 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    canRead = true;
                    break;
                }
            }

            if (canRead) {
                inputStream.read(receivedData);
                PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));
                // 根据指令返回确认是否开始分包
                boolean containData = DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_READY_RESPONSE));
                // Only a reply containing the CRC-wrapped ready response lets the transfer begin;
                // anything else ends with code 6.
                if (containData) {
                    DataSend.clearStream(inputStream, receivedData);
                    //crc32校验值
                    byte[] cyclicRedundancyCheck = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc32Value);
                    // The CRC32 is sent before any firmware packet; the device's answer to it
                    // carries the first packet request that the loop below parses.
                    outputStream.write(cyclicRedundancyCheck);
                    PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(cyclicRedundancyCheck));
                    canRead = false;
                    for (int i = 0, count = 100; i < count; i++) {
                        if (inputStream.available() <= 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            canRead = true;
                            break;
                        }
                    }
                    // Same five-second wait as before; no reply to the CRC32 ends with code 6.
                    if (canRead) {
                        inputStream.read(receivedData);
                        PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));
                        // 以下操作验证 crc32 校验值正确返回
                        receiveAndVerify(receivedData, crc32Value, outputStream, inputStream);

                        PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));

                        // Loop state: 0 keeps sending, 1 finished, 2 cancelled, 3 timeout or
                        // unparsable reply, 4 failure reported by the device.
                        int currentPack = 0;
                        do {
                            //调用了取消升级接口
                            if (isCancelUpdateFirmware) {
                                // Checked only at the top of an iteration, so a cancel takes
                                // effect after the current packet's reply has arrived or timed
                                // out, and nothing is reported to the callback.
                                currentPack = 2;
                                break;
                            }
                            // 解析打印机回复
                            currentExpectPacketTotal = parseCrcResponse(receivedData, packetTotal, callback);

                            // An unparsable reply gets up to five more reads, each after about a
                            // second of waiting; if all still parse to -1 the else branch below
                            // ends the loop with 3.
                            if (currentExpectPacketTotal == -1) {
                                for (int i = 0, count = 5; i < count; i++) {
                                    if (waitForData(inputStream)) {
                                        inputStream.read(receivedData);
                                        // 重新解析回复
                                        currentExpectPacketTotal = parseCrcResponse(receivedData, packetTotal, callback);
                                        if (currentExpectPacketTotal != -1) break;
                                    }
                                }
                            }
                            //发送第n包固件
                            if (0 == currentExpectPacketTotal) {
                                // The packet is built from the device's latest reply in
                                // receivedData, so that buffer must still hold the parsed reply
                                // here; clearStream, which is also given receivedData, is called
                                // only after the packet is built.
                                List<Byte> remainByte = DataGenerator.generateSendInstructionWithCrc(receivedData, 0, firmwareBytes, packetTotal);//发送指令
                                byte[] packetContent = new byte[remainByte.size()];
                                for (int i = 0; i < packetContent.length; i++) {
                                    packetContent[i] = remainByte.get(i);
                                }
                                DataSend.clearStream(inputStream, receivedData);
                                outputStream.write(packetContent);
                                PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(packetContent));

                                // The reply read here is what the next iteration parses to choose
                                // the following packet.
                                boolean canRead1 = false;
                                for (int i = 0, count = 100; i < count; i++) {
                                    if (inputStream.available() <= 0) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        canRead1 = true;
                                        break;
                                    }
                                }
                                if (canRead1) {
                                    inputStream.read(receivedData);
                                    PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));
                                } else {//接收消息时，出现读取超时的情况
                                    // No reply within about five seconds after a packet ends the
                                    // loop with 3, reported as code 6.
                                    currentPack = 3;
                                }

                            } else if (1 == currentExpectPacketTotal) {
                                //发送最后一包固件
                                List<Byte> remainByte = DataGenerator.generateSendInstructionWithCrc(receivedData, 1, firmwareBytes, packetTotal);//发送指令
                                // Flag 1 marks this as the last packet; the same byte-list copy as
                                // above turns it into an array for the stream.
                                byte[] packetContent = new byte[remainByte.size()];
                                for (int i = 0; i < packetContent.length; i++) {
                                    packetContent[i] = remainByte.get(i);
                                }
                                DataSend.clearStream(inputStream, receivedData);
                                outputStream.write(packetContent);
                                PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(packetContent));
                                boolean canRead1 = false;
                                for (int i = 0, count = 100; i < count; i++) {
                                    if (inputStream.available() <= 0) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        canRead1 = true;
                                        break;
                                    }
                                }

                                if (canRead1) {
                                    inputStream.read(receivedData);
                                    PrintLog.logDebug("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receivedData));
                                    // Transfer-done leads to the finish command and state 1;
                                    // failure leads to state 4. Any other reply leaves currentPack
                                    // unchanged, so the loop parses this reply again.
                                    if (DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_TRANSFER_DONE_RESPONSE))) {
                                        DataSend.clearStream(inputStream, receivedData);
                                        byte[] upgradeCompleted = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISH_COMMAND);
                                        // The finish command is written without waiting for any
                                        // answer to it.
                                        outputStream.write(upgradeCompleted);
                                        // 升级 多包传输结束
                                        currentPack = 1;
                                    } else if (DataCheck.isContainData(receivedData, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FAILED_RESPONSE))) {
                                        // 升级失败
                                        currentPack = 4;
                                    }

                                } else {//接收消息时，出现读取超时的情况
                                    currentPack = 3;
                                }

                            } else {
                                // Reached when the reply is still unparsable after the retries
                                // above.
                                currentPack = 3;
                            }
                            // 升级多包传输
                        } while (currentPack != 1 && currentPack != 3 && currentPack != 4);
                        // Each case re-enables the heartbeat before returning; cancel is the only
                        // case that sends no callback.
                        switch (currentPack) {
                            case 1://升级完成
                                callback.onUpgradeSuccess();
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                return;
                            case 2://取消升级
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                return;
                            case 3://升级失败
                                callback.onUpdateAbnormal(6);
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                return;
                            case 4:
                                callback.onUpdateAbnormal(4);
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                return;
                            default:
                                break;
                        }
                    } else {
                        // The CRC32 was sent but no reply came within about five seconds.
                        callback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    }
                    // 开启总包传输失败
                } else {
                    // A reply arrived but did not contain the ready response.
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                }
                //发送固件升级请求 首次验证
            } else {
                // Nothing arrived within about five seconds of the upgrade request.
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        } catch (IOException e) {
            // Stream failures and any other exception inside the transfer all end as code 6 with
            // the heartbeat re-enabled.
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * 更新固件，请求处理，CRC校验
     *
     * @param resultByte                处理结果
     * @param packetTotal               固件字节总数
     * @param updateDeviceSoftWareInfoCallback 回调接口
     */
    @Override
    public int parseCrcResponse(byte[] resultByte, int packetTotal, UpDateDeviceSoftWareCallback updateDeviceSoftWareInfoCallback) {
        // Returns 0 to send the next packet, 1 for the last packet, or -1 when no valid frame is
        // found, including on any exception.
        int result = -1;//分包校验值不正确
        // All offsets below are relative to the start of the first 55 55 9A sequence, so leading
        // bytes in the buffer are skipped.
        int firstIndex = indexOfSequence(resultByte, new byte[]{0x55, 0x55, (byte) 0x9A});
        try {
            // The five checked bytes run from offset 2 to 6: the 9A byte, the two packet-number
            // bytes and the two bytes after them.
            byte[] one = new byte[5];
            one[0] = resultByte[firstIndex + 2];
            one[1] = resultByte[firstIndex + 3];
            one[2] = resultByte[firstIndex + 4];
            one[3] = resultByte[firstIndex + 5];
            one[4] = resultByte[firstIndex + 6];
            byte[] generateCyclicRedundancyCheckInstruction = DataGenerator.generateCyclicRedundancyCheckInstruction(one);
            String needCheckData = ByteUtil.toHexLog(one);
            String checkedData = ByteUtil.toHexLog(generateCyclicRedundancyCheckInstruction);
            PrintLog.logDebug("B16PrinterInfoSetter", "needCheckData", "result:" + needCheckData);
            PrintLog.logDebug("B16PrinterInfoSetter", "checkedData", "result:" + checkedData);
            // A valid reply is 13 bytes from firstIndex: 55 55 9A, packet high, packet low, two
            // more bytes, four check bytes equal to the first four bytes of the generated CRC
            // instruction, then AA AA.
            if (resultByte[firstIndex] == (byte) 0x55
                    && resultByte[firstIndex + 1] == (byte) 0x55
                    && resultByte[firstIndex + 2] == (byte) 0x9a
                    && resultByte[firstIndex + 11] == (byte) 0xaa
                    && resultByte[firstIndex + 12] == (byte) 0xaa
                    && resultByte[firstIndex + 7] == generateCyclicRedundancyCheckInstruction[0]
                    && resultByte[firstIndex + 8] == generateCyclicRedundancyCheckInstruction[1]
                    && resultByte[firstIndex + 9] == generateCyclicRedundancyCheckInstruction[2]
                    && resultByte[firstIndex + 10] == generateCyclicRedundancyCheckInstruction[3]) {
                // Big-endian packet number: high byte 0x01 and low byte 0x2C give 1 * 256 + 44 =
                // 300.
                int currentPacket = (ByteUtil.byte2int(resultByte[firstIndex + 3]) * 256) + ByteUtil.byte2int(resultByte[firstIndex + 4]);
                // Treats each packet as 200 bytes: packet 3 of a 1000-byte firmware gives 600 /
                // 1000 = 0.6, and the next line turns that into progress 60.
                double calc = (currentPacket * 200.00) / (packetTotal * 1.00);
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(calc);
                int progress = (int) (calc * 100);
                // Only changed progress values reach the callback, so repeated replies for the
                // same packet do not emit duplicate progress events; the progress field is reset to 0 at
                // the start of each upgrade request.
                if (this.progress != progress) {
                    this.progress = progress;
                    updateDeviceSoftWareInfoCallback.onUpgradeProgress(String.valueOf(progress));
                }
                // 每包 200 字节，已发送字节数小于固件总字节数时继续发送
                if (currentPacket * 200 < packetTotal) {
                    result = 0;
                    PrintLog.logDebug("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + result);
                } else {
                    //升级完成
                    result = 1;
                    PrintLog.logDebug("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + result);
                }
            } else {//分包校验失败
                PrintLog.logDebug("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + result);
            }
            return result;
        } catch (Exception e) {
            PrintLog.logDebug("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + result);
            return result;
        }
    }

    /**
     * Only label types 1 and 5 are sent; any other value returns -3 without writing to the stream.
     */
    @Override
    public int setLabelType(int labelType, String mac, OutputStream outputStream, InputStream inputStream, Callback communicationCallback) {
        int result;
        if (labelType != 1 && labelType != 5) {
            result = -3;
        } else {
            result = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, communicationCallback, true);
        }
        return result;
    }

    /**
     * Densities from -2 to 3 inclusive are sent; values outside that range return -3 without
     * writing.
     */
    @Override
    public int setPrinterDensity(String mac, int density, OutputStream outputStream, InputStream inputStream, Callback communicationCallback) {
        int result;
        if (density > 3 || density < -2) {
            result = -3;
        } else {
            result = DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, communicationCallback, true);
        }
        return result;
    }

    /**
     * Same accepted label types as setLabelType, 1 and 5, otherwise -3, but the last argument
     * passed to the sender is false instead of true.
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback communicationCallback) {
        int result;
        if (labelType != 1 && labelType != 5) {
            result = -3;
        } else {
            result = DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, communicationCallback, false);
        }
        return result;
    }

    /**
     * A non-static inner class, so run calls checkAndStartUpdate on the FirmwareUpdater that
     * created it and shares its progress and cancel fields.
     */
    public class UpdateThread extends Thread {
        public final String crc;
        public final String version;
        public final String model;
        public final byte[] firmwareBytes;
        public final String address;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        /**
         * @param firmwareBytes      设备固件字节型
         * @param outputStream       发送流
         * @param inputStream        接收流
         * @param communicationCallback   进度回调接口
         */
        public UpdateThread(String crc, String version, String model, byte[] firmwareBytes, String address, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback communicationCallback) {
            this.crc = crc;
            this.version = version;
            this.model = model;
            this.firmwareBytes = firmwareBytes;
            this.address = address;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = communicationCallback;
        }

        @Override
        public void run() {
            // The thread was built with no Runnable target, so Thread.run does nothing here and
            // the upgrade starts on the next line.
            super.run();
            // The whole upgrade, including every wait and callback, runs on this thread.
            checkAndStartUpdate(crc, version, model, firmwareBytes, address, outputStream, inputStream, callback);
        }
    }
}
