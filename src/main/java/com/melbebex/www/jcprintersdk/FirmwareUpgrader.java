/*
 * Runs a firmware upgrade over a pair of byte streams and configures label type, calibration and
 * print density on the printer. checkAndStartUpdate checks its inputs, builds the upgrade
 * instruction and hands off to the inherited runProtocolUpdateWithCheck. sendCrcFirmware then
 * drives a handshake: wait for the ready reply, send the checksum, then send chunks until the
 * device reports it has every byte, with parseCrcResponse reading each device frame. The inherited
 * isCancelUpdateFirmware and progress fields are shared across these calls. Every exit from the
 * upgrade loop that follows the checksum check re-enables the heartbeat.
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

public class FirmwareUpgrader extends PrinterInfoSetterImpl2 {

    @Override
    public void checkAndStartUpdate(String name, String address, String deviceNo, byte[] fileBytes, String uniqueCode, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback responseCallback) {
        // Cleared at the start of each upgrade so that a cancel left over from an earlier run does
        // not stop this one at its first loop pass.
        isCancelUpdateFirmware = false;
        // A missing file or a failed instruction build is reported as abnormal code 4, and nothing
        // is written to the stream.
        if (fileBytes == null) {
            CallbackNotifier.notifyUpdateAbnormal(responseCallback, 4, true);
            return;
        }
        byte[] data = DataGenerator.generateUpdateFirmwareInstruction(false, name);
        if (data == null) {
            CallbackNotifier.notifyUpdateAbnormal(responseCallback, 4, true);
            return;
        }
        runProtocolUpdateWithCheck(uniqueCode, outputStream, inputStream, responseCallback, fileBytes, data);
    }

    @Override
    public int parseCrcResponse(byte[] deviceResponse, int upgradeTimes, UpDateDeviceSoftWareCallback responseCallback) {
        // The device frame may not sit at offset 0 of the buffer, so its start is found by
        // searching for the 85, 85, -102 header.
        int startPosition = indexOfSequence(deviceResponse, new byte[]{85, 85, -102});
        try {
            // The checksum covers the five bytes from the -102 marker through offset +6, which
            // include the two count bytes at +3 and +4.
            byte[] needCheckData = {deviceResponse[startPosition + 2], deviceResponse[startPosition + 3], deviceResponse[startPosition + 4], deviceResponse[startPosition + 5], deviceResponse[startPosition + 6]};
            byte[] cRev = DataGenerator.generateCyclicRedundancyCheckInstruction(needCheckData);
            PrintLog.logInfo("D101PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(needCheckData));
            PrintLog.logInfo("D101PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(cRev));
            // A frame is accepted only if it has the 85,85,-102 header, the -86,-86 trailer at +11
            // and +12, and the four bytes at +7..+10 equal to the computed checksum; a short
            // buffer throws here and falls through to -1.
            if (deviceResponse[startPosition] == 85
                    && deviceResponse[startPosition + 1] == 85
                    && deviceResponse[startPosition + 2] == -102
                    && deviceResponse[startPosition + 11] == -86
                    && deviceResponse[startPosition + 12] == -86
                    && deviceResponse[startPosition + 7] == cRev[0]
                    && deviceResponse[startPosition + 8] == cRev[1]
                    && deviceResponse[startPosition + 9] == cRev[2]
                    && deviceResponse[startPosition + 10] == cRev[3]
            ) {
                // The device reports progress in units of 200 bytes, with a high and a low count
                // byte. For example, bytes 0 and 5 give (0*256+5)*200 = 1000, and with a 4000-byte
                // file the ratio is 0.25, so progress is 25.
                int sentBytes = ((ByteUtil.byte2int(deviceResponse[startPosition + 3]) * 256) + ByteUtil.byte2int(deviceResponse[startPosition + 4])) * 200;
                double ratio = (double) sentBytes / (double) upgradeTimes;
                new DecimalFormat("#.00").format(ratio);
                int progress = (int) (ratio * 100.0);
                // The callback fires only when the whole-number progress changes, so repeated
                // frames with the same count do not repeat the notice.
                if (this.progress != progress) {
                    this.progress = progress;
                    responseCallback.onUpgradeProgress(String.valueOf(progress));
                }
                // 0 means more data is wanted and 1 means the device count has reached or passed
                // the file length; -1 below covers a missing, malformed or checksum-failing frame.
                if (sentBytes < upgradeTimes) {
                    PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:0");
                    return 0;
                } else {
                    PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:1"); //上传完成
                    return 1;
                }
            }
        } catch (Exception e) {
            // 回应数据不完整或格式错误
        }
        PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:-1"); //异常
        return -1;
    }


    @Override
    public int setLabelType(int args, String adrr, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only the values 1 and 5 are sent to the printer; any other value returns -3 and no
        // instruction is written.
        if (args != 1 && args != 5) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(args, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int args, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (args != 1 && args != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(args, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String addr, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The accepted density range is -2 to 3 inclusive, the same as the printDensity range in
        // the print API.
        if (density < -2 || density > 3) {
            return -3;   //传输的密度等级超出不在法范围
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    @Override
    public void sendCrcFirmware(String uniqueCode, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback responseCallback, byte[] fileBytes, byte[] upGradeBuffer) {
        // The file length in bytes is what parseCrcResponse compares the device's count against to
        // decide whether the transfer is finished.
        int upgradeTimes = fileBytes.length;
        // The caller's code has to equal the checksum computed over the file, ignoring case; a
        // mismatch ends the upgrade with code 4 before anything is sent.
        if (!uniqueCode.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(fileBytes))) { // 校验和验证 固件源码
            CallbackNotifier.notifyUpdateAbnormal(responseCallback, 4, true);
            return;
        }
        try {
            // Input still pending from earlier traffic is drained so that the first read below
            // sees only the device's reply to the upgrade request.
            DataSend.clearStream(inputStream, upGradeBuffer);
            //判断设备是否响应
            boolean canSendData;
            int i = 0;

            // Polls for up to 100 rounds of 50 ms, about 5 seconds; an interrupt only cuts one
            // sleep short and the count goes on.
            while (true) {
                if (i >= 100) {
                    canSendData = false;
                    break;
                }
                if (inputStream.available() > 0) {
                    canSendData = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
            if (canSendData) {
                inputStream.read(upGradeBuffer);
                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(upGradeBuffer));
                // The first reply has to contain the ready response wrapped in its checksum before
                // any checksum or file data is sent.
                if (DataCheck.isContainData(upGradeBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_READY_RESPONSE))) { //判断设备可以接受升级数据
                    DataSend.clearStream(inputStream, upGradeBuffer);
                    // The checksum instruction is written here and is written again by
                    // sendUpgradeRequest after the device's next reply.
                    byte[] crCheck = DataGenerator.generateCyclicRedundancyCheckSendInstruction(uniqueCode);  //第二次-校验
                    outputStream.write(crCheck);
                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crCheck));
                    boolean canSendData2 = false;
                    i = 0;
                    while (true) {
                        if (i < 100) {
                            if (inputStream.available() > 0) {
                                canSendData2 = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i++;
                        } else {
                            break;
                        }
                    }
                    if (canSendData2) {
                        inputStream.read(upGradeBuffer);
                        // sendUpgradeRequest leaves its own read in upGradeBuffer, so the first
                        // parseCrcResponse pass works on the device's answer to that second send.
                        sendUpgradeRequest(upGradeBuffer, uniqueCode, outputStream, inputStream);  //等待d101回应
                        PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(upGradeBuffer));
                        byte[] send;
                        // 0 means undecided, 1 success, 2 cancelled, 3 timeout or unreadable
                        // reply, 4 failure reported by the device; the switch after the loop maps
                        // each one to a callback.
                        byte upgradeStatus = 0;
                        while (true) {
                            // A cancel is checked once per round, so it takes effect only between
                            // chunk exchanges and never in the middle of a wait.
                            if (isCancelUpdateFirmware) {
                                upgradeStatus = 2;
                                break;
                            }
                            int status = parseCrcResponse(upGradeBuffer, upgradeTimes, responseCallback);
                            // An unparsable frame gets up to five more reads, each waiting about 1
                            // second; a wait that times out still uses up one of the five.
                            if (status == -1) { //重新读取五次 d101返回的校验指令
                                for (i = 0; i < 5; i++) {
                                    if (waitForData(inputStream)) {
                                        inputStream.read(upGradeBuffer);
                                        status = parseCrcResponse(upGradeBuffer, upgradeTimes, responseCallback);
                                        if (status != -1) {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (status == 0) {
                                // The next packet is built from the device's last frame in the
                                // buffer together with the file, so the device's reported count
                                // decides which data goes out.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(upGradeBuffer, 0, fileBytes, upgradeTimes);
                                send = new byte[list.size()];
                                for (int k = 0; k < send.length; k++) {
                                    send[k] = list.get(k);
                                }
                                // Draining before the write keeps stale bytes out of the reply
                                // read that follows, which the next round parses.
                                DataSend.clearStream(inputStream, upGradeBuffer);
                                outputStream.write(send);
                                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(send));
                                i = 0;
                                // The same wait of about 5 seconds as above; silence from the
                                // device after a chunk ends the loop with status 3.
                                while (true) {
                                    if (i < 100) {
                                        if (inputStream.available() > 0) {
                                            canSendData2 = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        i++;
                                    } else {
                                        canSendData2 = false;
                                        break;
                                    }
                                }
                                if (canSendData2) {
                                    inputStream.read(upGradeBuffer); //等待d101回应
                                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(upGradeBuffer));
                                } else {
                                    upgradeStatus = 3;
                                    break;
                                }
                            } else if (status == 1) {
                                // Mode 1 builds the completion packet, sent once the device count
                                // shows that the whole file has arrived.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(upGradeBuffer, 1, fileBytes, upgradeTimes);
                                send = new byte[list.size()];
                                for (int k = 0; k < send.length; k++) {
                                    send[k] = list.get(k);
                                }
                                DataSend.clearStream(inputStream, upGradeBuffer);
                                outputStream.write(send);
                                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(send));
                                i = 0;
                                while (true) {
                                    if (i < 100) {
                                        if (inputStream.available() > 0) {
                                            canSendData2 = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        i++;
                                    } else {
                                        canSendData2 = false;
                                        break;
                                    }
                                }
                                if (canSendData2) {
                                    inputStream.read(upGradeBuffer);
                                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(upGradeBuffer));
                                    // Only the transfer-done reply counts as success, and it is
                                    // answered with the finish command; a reply that is neither
                                    // done nor failed leaves the loop running, and it is parsed
                                    // again on the next round.
                                    if (DataCheck.isContainData(upGradeBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_TRANSFER_DONE_RESPONSE))) {//升级成功
                                        upgradeStatus = 1;
                                        DataSend.clearStream(inputStream, upGradeBuffer);
                                        outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FINISH_COMMAND));
                                        break;
                                    } else if (DataCheck.isContainData(upGradeBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_FAILED_RESPONSE))) {//升级失败
                                        upgradeStatus = 4;
                                        break;
                                    }
                                } else {
                                    upgradeStatus = 3;
                                    break;
                                }
                            } else {
                                upgradeStatus = 3;
                                break;
                            }
                        }
                        // Cancelling (2) re-enables the heartbeat without any callback, and status
                        // 4, like the unchanged 0, reaches the default branch as code 4.
                        switch (upgradeStatus) {
                            case 1: {
                                responseCallback.onUpgradeSuccess();
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                break;
                            }
                            case 2: {
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                break;
                            }
                            case 3: {
                                responseCallback.onUpdateAbnormal(6);
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                break;
                            }
                            default: {
                                responseCallback.onUpdateAbnormal(4);
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                break;
                            }
                        }
                    } else {
                        responseCallback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    }
                } else {
                    responseCallback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                }
            } else {
                // Each early timeout in the handshake, before the chunk loop starts, is reported
                // as abnormal code 6.
                responseCallback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            responseCallback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            responseCallback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }

    }

    /**
     * Writes the checksum instruction, waits about 1 second for a reply and returns true only if
     * the buffer starts exactly at offset 0 with the 85, 85, -102 header.
     */
    public final boolean sendUpgradeRequest(byte[] upGradeBuffer, String uniqueCode, OutputStream outputStream, InputStream inputStream) {
        boolean canSendData;
        byte[] crCheck = DataGenerator.generateCyclicRedundancyCheckSendInstruction(uniqueCode);
        // The bound of 1 makes this a single attempt; an exception or no reply returns false.
        for (int sendCount = 0; sendCount < 1; ++sendCount) {
            try {
                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crCheck));
                outputStream.write(crCheck);
                canSendData = waitForData(inputStream);
                if (canSendData) {
                    inputStream.read(upGradeBuffer);
                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(upGradeBuffer));
                    if (upGradeBuffer[0] == 85
                            && upGradeBuffer[1] == 85
                            && upGradeBuffer[2] == -102) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Polls available() up to 100 times with 10 ms sleeps, about 1 second in all, and reports
     * whether any byte arrived; SystemClock.sleep does not throw on interrupt.
     */
    public static boolean waitForData(InputStream inputStream) throws IOException {
        boolean canReadData = false;
        for (int i = 0; i < 100; ++i) {
            if (inputStream.available() > 0) {
                canReadData = true;
                break;
            }
            SystemClock.sleep(10);
        }
        return canReadData;
    }

}
