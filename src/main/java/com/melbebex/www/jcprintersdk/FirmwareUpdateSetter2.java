/*
 * Implements the printer settings interface and runs firmware upgrades for one printer family.
 * Most setters check the argument's range and pass valid values to DataSend, returning -3 for
 * rejected or unsupported settings. An upgrade starts in setUpdateFirmwareRequest, which runs
 * startUpdateIfCompatible on a new UpdateThread. That method filters version pairs, and then
 * performUpdate picks the XOR-checked (BBC) transfer or the CRC-checked transfer by software
 * version. Each transfer sends an upgrade command, then answers the printer's numbered chunk
 * requests until it acknowledges the last one, reporting progress through lastProgress and
 * stopping early when the static updateCancelled flag is set.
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
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import upgrade.support.callback.util.UpdateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

public class FirmwareUpdateSetter2 implements PrinterInfoSetter {
    /**
     * Worker thread that holds the request arguments unchanged and runs the compatibility check
     * and the whole upgrade off the caller's thread. The reply waits, each up to about 5 seconds,
     * therefore block this thread rather than the caller.
     */
    public class UpdateThread extends Thread {

        public final String hardwareVersion;
        public final String softwareVersion;
        public final String modelCode;
        public final byte[] firmware;
        public final String firmwareCrc;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateThread(String hardwareVersion, String softwareVersion, String modelCode, byte[] firmware, String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.hardwareVersion = hardwareVersion;
            this.softwareVersion = softwareVersion;
            this.modelCode = modelCode;
            this.firmware = firmware;
            this.firmwareCrc = firmwareCrc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            startUpdateIfCompatible(hardwareVersion, softwareVersion, modelCode, firmware, firmwareCrc, outputStream, inputStream, callback);
        }

    }

    /**
     * Last percentage passed to onUpgradeProgress. It is reset to 0 for each request, so only
     * changes are reported and a first computed 0 is never sent.
     */
    public int lastProgress;

    /**
     * startUpdateIfCompatible looks up both modelCode and hardwareVersion in this set and in
     * compatibleVersionsSecond. Membership is exact string equality, so "3.280" is not in the
     * first group.
     */
    public static final HashSet<String> compatibleVersionsFirst = new HashSet<String>();

    public static final HashSet<String> compatibleVersionsSecond = new HashSet<String>();

    static {

        // Versions in one group may only be upgraded within that same group
        compatibleVersionsFirst.add("3.28");
        compatibleVersionsFirst.add("3.29");

        compatibleVersionsSecond.add("3.62");
        compatibleVersionsSecond.add("3.63");
        compatibleVersionsSecond.add("3.64");

    }

    /**
     * Clears the shared cancel flag, then decides whether to upgrade. If both values are in the
     * same group, or neither value is in any group, it calls performUpdate. Any other mix ends
     * with setHeartbeatEnabled(true) and onUpdateAbnormal(2): for example modelCode "3.28" with
     * hardwareVersion "3.63", or "3.28" with an ungrouped "1.0". Because the flag is cleared here,
     * a cancel issued before the worker thread reaches this line does not stop the new upgrade.
     */
    public void startUpdateIfCompatible(String hardwareVersion, String softwareVersion, String modelCode, byte[] firmware, String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        updateCancelled = false;
        if(compatibleVersionsFirst.contains(modelCode) && compatibleVersionsFirst.contains(hardwareVersion)){
            performUpdate(hardwareVersion, softwareVersion, modelCode, firmware, firmwareCrc, outputStream, inputStream, callback);
            return;
        }

        if(compatibleVersionsSecond.contains(modelCode) && compatibleVersionsSecond.contains(hardwareVersion)){
            performUpdate(hardwareVersion, softwareVersion, modelCode, firmware, firmwareCrc, outputStream, inputStream, callback);
            return;
        }

        if(compatibleVersionsFirst.contains(modelCode) || compatibleVersionsSecond.contains(modelCode) || compatibleVersionsFirst.contains(hardwareVersion) || compatibleVersionsSecond.contains(hardwareVersion)) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            callback.onUpdateAbnormal(2);
        } else {
            // Neither value belongs to a group, so no group restriction applies.
            performUpdate(hardwareVersion, softwareVersion, modelCode, firmware, firmwareCrc, outputStream, inputStream, callback);
        }
    }

    /**
     * Validates the inputs and chooses the transfer protocol. A null firmware, or a null upgrade
     * command from DataGenerator, ends with notifyAbnormal code 4 before anything is sent.
     * softwareVersion is parsed as a double, so a non-numeric string throws NumberFormatException
     * on the worker thread.
     */
    public void performUpdate(String hardwareVersion, String softwareVersion, String modelCode, byte[] firmware, String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        if (firmware == null) {
            UpdateUtil.notifyAbnormal(callback, 4, true);
            return;
        }

        byte[] updateCommand = DataGenerator.generateUpdateFirmwareInstruction(false, hardwareVersion);
        if (updateCommand == null) {
            UpdateUtil.notifyAbnormal(callback, 4, true);
            return;
        }

        // Software "2.1" needs a non-empty firmwareCrc and takes the CRC transfer; "1.9" takes the
        // XOR-checked transfer with no CRC required.
        if (Double.parseDouble(softwareVersion) >= 2.0) {
            if (firmwareCrc == null || firmwareCrc.isEmpty()) {
                UpdateUtil.notifyAbnormal(callback, 4, true);
                return;
            }
            requestFirmwareUpdateWithCrc(firmwareCrc, outputStream,  inputStream, callback, firmware, updateCommand);
        } else {
            requestFirmwareUpdate(outputStream, inputStream, callback, firmware, updateCommand);
        }
    }

    /**
     * Label material is not supported here: -3 is returned without touching the streams, as for
     * setPrinterLanguage below.
     */
    @Override
    public int setLabelMaterial(int labelMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterLanguage(int printLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Accepts only label types 1 and 5; any other value returns -3 without sending. Type 5 is sent
     * only when the hardware version number is at least 2.0 and the software version parses to at
     * least 1.1, so hardware 2.0 with software "1.05" returns -3. Type 1 returns 0 without sending
     * on hardware below 2.0 and is sent from 2.0 up. The version-gated returns call
     * setHeartbeatEnabled(true) first.
     */
    @Override
    public int setLabelType(int labelType, String deviceSerial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (labelType == 1 || labelType == 5) {
            if (labelType == 5) {
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                        int labelTypeSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        return labelTypeSend;
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                        int labelTypeSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        return labelTypeSend;
                    }
                }

                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return -3;

            } else if (labelType == 1) {
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return 0;
                } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                    int labelTypeSend = DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return labelTypeSend;
                }
            }
            return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
        }

        return -3;
    }

    /**
     * Densities above 3 are rejected outright. The lower bound depends on hardwareVersion parsed
     * as a double: from 3.0 up the range is -2 to 3, and below that it is 1 to 3. For example,
     * hardware "2.5" with density 0 returns -3, while "3.1" with density 0 is sent.
     */
    @Override
    public int setPrinterDensity(String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (density > 3) {
            return -3;
        } else {
            if (Double.parseDouble(hardwareVersion) >= 3.0) {
                if (density < -2) {
                    return -3;
                } else {
                    return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
                }
            } else {
                if (density < 1) {
                    return -3;
                } else {
                    return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
                }
            }
        }
    }

    /**
     * Only mode 1 is accepted, and it returns 0 without sending anything to the printer.
     */
    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (mode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * Speed must be 1 to 3 inclusive; 0 or 4 return -3 without sending.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (speed > 3 || speed < 1) {
            return -3;
        } else {
            return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, true);
        }
    }

    /**
     * The shut-down setting must be 1 to 4 inclusive; 0 or 5 return -3 without sending.
     */
    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (printerAutoShutDownTime > 4) {
            return -3;
        } else if (printerAutoShutDownTime < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, outputStream, inputStream, callback, true);
        }
    }

    /**
     * Sends the reset with no argument check. Unlike the other senders in this class, it passes
     * false as the final DataSend argument.
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * Calibration is not supported here; -3 is returned with no I/O, as for network setup below.
     */
    @Override
    public int setPositioningCalibration(int calibrationSteps, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiAccount, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Main control panel upgrades are refused: the callback always gets onUpdateAbnormal(2), with
     * no setHeartbeatEnabled call and no stream use.
     */
    @Override
    public void setMainControlPanelUpgrade(String deviceModel, String hardwareVersion, String softwareVersion, byte[] firmware, String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        callback.onUpdateAbnormal(2);
    }

    /**
     * Empty: it does not set updateCancelled, so it cannot stop an upgrade started by
     * setUpdateFirmwareRequest.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * Static, so a single flag is shared by every instance and thread. Setting it through any
     * instance stops a running transfer at its next check, and startUpdateIfCompatible clears it
     * again for each new request.
     */
    public static boolean updateCancelled;

    /**
     * Only raises the flag. A transfer notices it before sending its next frame and then ends with
     * setHeartbeatEnabled(true) but no callback.
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        updateCancelled = true;
    }


    /**
     * Returns at once; results arrive on the callback from the new UpdateThread. lastProgress is
     * reset before the thread starts, so a value left from an earlier upgrade cannot hide the
     * first report.
     */
    @Override
    public void setUpdateFirmwareRequest(String hardwareVersion, String softwareVersion, String modelCode, byte[] firmware, String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        new UpdateThread(hardwareVersion, softwareVersion, modelCode, firmware, firmwareCrc, outputStream, inputStream, callback).start();
    }

    /**
     * XOR-checked path for software below 2.0. A cancel seen here returns after
     * setHeartbeatEnabled(true), with no callback. The reply to the upgrade command is matched
     * against the two check frames from DataGenerator. The state 0 frame starts the data transfer,
     * reusing the same buffer; the state 1 frame reports code 5; anything else reports code 6.
     */
    public final void requestFirmwareUpdate(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmware, byte[] updateCommand) {
        if (updateCancelled) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }

        byte[] byteBuffer = DataSend.updateDeviceSoftwareVersionInstructionSend(updateCommand, outputStream, inputStream);
        if (DataCheck.isContainData(byteBuffer, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmwareData(outputStream, inputStream, callback, firmware, byteBuffer);
        } else if (DataCheck.isContainData(byteBuffer, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            UpdateUtil.notifyAbnormal(callback, 5, true);
        } else {
            UpdateUtil.notifyAbnormal(callback, 6, true);
        }
    }

    /**
     * Answers the printer's chunk requests until it acknowledges or fails. Each wait polls
     * available() every 50 ms, up to 100 times (about 5 seconds), before treating silence as
     * failure. byteBuffer is reused: each reply read into it becomes the frame that
     * checkBbcTransferFrame parses on the next pass, and that method reads indices 0 to 9.
     */
    public final void transferFirmwareData(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmware, byte[] byteBuffer) {
        int firmwareLength = firmware.length;

        try {
            // Drops stale bytes so the first request frame is not mixed with the reply to the
            // upgrade command.
            DataSend.clearStream(inputStream, byteBuffer);
            int i;
            boolean hadAvailable = false;
            for (i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    hadAvailable = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hadAvailable) {
                // Reads the first chunk request into byteBuffer for the loop to parse.
                DataSend.readFrame(inputStream, byteBuffer, 10);

                // 0 running, 1 done, 2 cancelled, 3 no or invalid response, 4 check failed
                int updateFirmwareState = 0;

                // Each pass answers the frame currently in byteBuffer and reads the next one into
                // it. A final reply that matches neither acknowledgement leaves the state at 0, so
                // that reply is parsed as a request on the next pass.
                do {
                    if (updateCancelled) {
                        updateFirmwareState = 2;
                        break;
                    }
                    int updateFirmwareBoolean = checkBbcTransferFrame(byteBuffer, firmwareLength, callback);
                    if (updateFirmwareBoolean == 0) {
                        // Flag 0 asks DataGenerator for the chunk the request in byteBuffer
                        // selects. The List<Byte> is copied into a byte array because
                        // OutputStream.write needs one.
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(byteBuffer, 0, firmware, firmwareLength);
                        int byteListSize = byteList.size();
                        byte[] byteArray = new byte[byteListSize];
                        for (int j = 0; j < byteListSize; j++) {
                            byteArray[j] = byteList.get(j);
                        }
                        // Clearing before the write keeps leftover bytes from being taken as the
                        // answer to this chunk.
                        DataSend.clearStream(inputStream, byteBuffer);
                        outputStream.write(byteArray);
                        hadAvailable = false;
                        for (i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                hadAvailable = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hadAvailable) {
                            // Overwrites byteBuffer with the next request, which is checked at the
                            // top of the next pass.
                            inputStream.read(byteBuffer);
                        } else {
                            updateFirmwareState = 3;
                        }
                    } else if (updateFirmwareBoolean == 1) {
                        // Flag 1 builds the final frame. It is sent once the requested offset has
                        // reached the firmware length.
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithBbc(byteBuffer, 1, firmware, firmwareLength);
                        int byteListSize = byteList.size();
                        byte[] byteArray = new byte[byteListSize];
                        for (int j = 0; j < byteListSize; j++) {
                            byteArray[j] = byteList.get(j);
                        }
                        DataSend.clearStream(inputStream, byteBuffer);
                        outputStream.write(byteArray);
                        hadAvailable = false;
                        for (i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                hadAvailable = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hadAvailable) {
                            inputStream.read(byteBuffer);
                            // The success ack ends the loop with state 1 and the failure ack with
                            // state 4. Any other reply keeps state 0.
                            if (DataCheck.isContainData(byteBuffer, PrinterConstants.BBC_SUCCESS_ACK)) {
                                updateFirmwareState = 1;
                            } else if (DataCheck.isContainData(byteBuffer, PrinterConstants.BBC_FAILURE_ACK)) {
                                updateFirmwareState = 4;
                            }
                        } else {
                            updateFirmwareState = 3;
                        }
                    } else {
                        updateFirmwareState = 3;
                    }

                } while (updateFirmwareState != 1 && (updateFirmwareState != 3 && updateFirmwareState != 4));

                // Success calls onUpgradeSuccess and cancel reports nothing. On this path both a
                // timeout (3) and a failure ack (4) report code 6. Every outcome calls
                // setHeartbeatEnabled(true).
                if (updateFirmwareState == 1) {
                    callback.onUpgradeSuccess();
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (updateFirmwareState == 2) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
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
        }
    }

    /**
     * CRC path for software 2.0 and above. Its cancel check and reply matching are the same as in
     * requestFirmwareUpdate, with code 5 for the state 1 frame and code 6 for an unrecognised
     * reply.
     */
    public void requestFirmwareUpdateWithCrc(String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmware, byte[] updateCommand) {
        if (updateCancelled) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }

        byte[] byteBuffer = DataSend.updateDeviceSoftwareVersionInstructionSend(updateCommand, outputStream, inputStream);
        if (DataCheck.isContainData(byteBuffer, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmwareWithCrc(firmwareCrc, outputStream, inputStream, callback, firmware, byteBuffer);
        } else if (DataCheck.isContainData(byteBuffer, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            UpdateUtil.notifyAbnormal(callback, 5, true);
        } else {
            UpdateUtil.notifyAbnormal(callback, 6, true);
        }
    }

    /**
     * Validates a 13-byte chunk request and reports progress. Bytes 0 and 1 must be 85, byte 2
     * must be -102, and bytes 11 and 12 must be -86. Bytes 7 to 10 must equal the four bytes
     * DataGenerator derives from bytes 2 to 6; otherwise it returns -1. Bytes 3 and 4 form a
     * counter, high byte first, scaled by 200: bytes 0 and 5 give 1000, so with 4000 bytes of
     * firmware the progress is 25 and 0 is returned because 1000 < 4000.
     */
    public final int checkCrcTransferFrame(byte[] byteBuffer, int length, UpDateDeviceSoftWareCallback callback) {
        // Bytes 2 to 6 are the span whose derived check must match bytes 7 to 10.
        byte[] data = new byte[]{byteBuffer[2], byteBuffer[3], byteBuffer[4], byteBuffer[5], byteBuffer[6]};
        byte[] getByteBufferCrc = DataGenerator.generateCyclicRedundancyCheckInstruction(data);
        if (byteBuffer[0] == 85 && byteBuffer[1] == 85 && byteBuffer[2] == -102 && byteBuffer[11] == -86 && byteBuffer[12] == -86 && byteBuffer[7] == getByteBufferCrc[0] && byteBuffer[8] == getByteBufferCrc[1] && byteBuffer[9] == getByteBufferCrc[2] && byteBuffer[10] == getByteBufferCrc[3]) {
            int byteBuffer3 = ByteUtil.byte2int(byteBuffer[3]);
            int byteBuffer4 = ByteUtil.byte2int(byteBuffer[4]);

            int resultInt = ((byteBuffer3 * 256) + byteBuffer4) * 200;

            double resultDouble = resultInt;
            double lengthDouble = length;
            double calculate = resultDouble / lengthDouble;
            new DecimalFormat("#.00").format(calculate);

            // Truncates the percentage, so 0.2549 becomes 25. It is reported only when it differs
            // from lastProgress.
            int progress = (int) (calculate * 100);
            if (lastProgress != progress) {
                lastProgress = progress;
                callback.onUpgradeProgress(String.valueOf(progress));
            }

            // 0 asks the caller for another chunk, and 1 asks for the final frame once the scaled
            // counter reaches the firmware length.
            if (resultInt < length) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Runs the same chunk exchange as transferFirmwareData, after a handshake. First, the CRC
     * computed from the firmware must equal firmwareCrc, ignoring case, or code 4 is reported
     * before any I/O. Next, the printer must send the ready ack; the CRC instruction is then sent,
     * and its reply becomes the first chunk request. Every frame sent or received is logged in
     * hex. Unlike the XOR path, a failure ack reports code 4 rather than 6.
     */
    public final void transferFirmwareWithCrc(String firmwareCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmware, byte[] byteBuffer) {
        int firmwareLength = firmware.length;

        String firmwareSourceCrc = DataGenerator.generateCyclicRedundancyCheckValue(firmware);

        if (!firmwareCrc.equalsIgnoreCase(firmwareSourceCrc)) {
            UpdateUtil.notifyAbnormal(callback, 4, true);
            return;
        }

        try {
            DataSend.clearStream(inputStream, byteBuffer);
            int i;
            boolean hadAvailable = false;
            for (i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    hadAvailable = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hadAvailable) {
                inputStream.read(byteBuffer);
                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(byteBuffer));
                // 0 running, 1 done, 2 cancelled, 3 no or invalid response, 4 check failed
                int updateFirmwareState = 0;

                // Any reply other than the ready ack ends with code 6 before the CRC is sent.
                if (DataCheck.isContainData(byteBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_READY_ACK))) {

                    DataSend.clearStream(inputStream, byteBuffer);

                    // Sends the caller's CRC string, which has already been checked against the
                    // firmware above.
                    byte[] crcData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(firmwareCrc);

                    outputStream.write(crcData);
                    LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcData));
                    hadAvailable = false;
                    for (i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            hadAvailable = true;
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (hadAvailable) {
                        // This reply is the first chunk request, which checkCrcTransferFrame
                        // parses at the top of the loop.
                        inputStream.read(byteBuffer);
                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(byteBuffer));
                    } else {
                        callback.onUpdateAbnormal(6);
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        return;
                    }

                } else {
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return;
                }

                // Follows the same loop rules as transferFirmwareData, using checkCrcTransferFrame
                // and generateSendInstructionWithCrc.
                do {
                    if (updateCancelled) {
                        updateFirmwareState = 2;
                        break;
                    }
                    int updateFirmwareBoolean = checkCrcTransferFrame(byteBuffer, firmwareLength, callback);
                    if (updateFirmwareBoolean == 0) {
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(byteBuffer, 0, firmware, firmwareLength);
                        int byteListSize = byteList.size();
                        byte[] byteArray = new byte[byteListSize];
                        for (int j = 0; j < byteListSize; j++) {
                            byteArray[j] = byteList.get(j);
                        }
                        DataSend.clearStream(inputStream, byteBuffer);
                        outputStream.write(byteArray);
                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(byteArray));
                        hadAvailable = false;
                        for (i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                hadAvailable = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hadAvailable) {
                            inputStream.read(byteBuffer);
                            LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(byteBuffer));
                        } else {
                            updateFirmwareState = 3;
                        }
                    } else if (updateFirmwareBoolean == 1) {
                        List<Byte> byteList = DataGenerator.generateSendInstructionWithCrc(byteBuffer, 1, firmware, firmwareLength);
                        int byteListSize = byteList.size();
                        byte[] byteArray = new byte[byteListSize];
                        for (int j = 0; j < byteListSize; j++) {
                            byteArray[j] = byteList.get(j);
                        }
                        DataSend.clearStream(inputStream, byteBuffer);
                        outputStream.write(byteArray);
                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(byteArray));
                        hadAvailable = false;
                        for (i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                hadAvailable = true;
                                break;
                            }
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hadAvailable) {
                            inputStream.read(byteBuffer);
                            LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(byteBuffer));

                            // On the success ack, the confirm ack is written back before the state
                            // becomes 1; no reply to it is awaited.
                            if (DataCheck.isContainData(byteBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_SUCCESS_ACK))) {
                                DataSend.clearStream(inputStream, byteBuffer);
                                byte[] finishData = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CONFIRM_ACK);
                                outputStream.write(finishData);
                                updateFirmwareState = 1;

                            } else if (DataCheck.isContainData(byteBuffer, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_FAILURE_ACK))) {
                                updateFirmwareState = 4;
                            }
                        } else {
                            updateFirmwareState = 3;
                        }
                    } else {
                        updateFirmwareState = 3;
                    }

                } while (updateFirmwareState != 1 && (updateFirmwareState != 3 && updateFirmwareState != 4));

                if (updateFirmwareState == 1) {
                    callback.onUpgradeSuccess();
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (updateFirmwareState == 2) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else if (updateFirmwareState == 3) {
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
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * XOR counterpart of checkCrcTransferFrame for 10-byte requests. Bytes 0 and 1 must be 85,
     * byte 2 must be -102, bytes 8 and 9 must be -86, and byte 7 must equal the XOR of bytes 2 to
     * 6; otherwise it returns -1, which the caller turns into state 3. The counter and progress
     * arithmetic are identical: a counter of 20 gives 4000, which against 4000 bytes gives
     * progress 100 and returns 1.
     */
    public final int checkBbcTransferFrame(byte[] byteBuffer, int length, UpDateDeviceSoftWareCallback callback) {
        if (byteBuffer[0] == 85 && byteBuffer[1] == 85 && byteBuffer[2] == -102 && byteBuffer[8] == -86 && byteBuffer[9] == -86 && byteBuffer[7] == (byteBuffer[2] ^ byteBuffer[3] ^ byteBuffer[4] ^ byteBuffer[5] ^ byteBuffer[6])) {
            int byteBuffer3 = ByteUtil.byte2int(byteBuffer[3]);
            int byteBuffer4 = ByteUtil.byte2int(byteBuffer[4]) ;

            int resultInt = ((byteBuffer3 * 256) + byteBuffer4) * 200;

            double resultDouble = resultInt;
            double lengthDouble = length;
            double calculate = resultDouble / lengthDouble;
            new DecimalFormat("#.00").format(calculate);

            int progress = (int) (calculate * 100);
            if (lastProgress != progress) {
                lastProgress = progress;
                callback.onUpgradeProgress(String.valueOf(progress));
            }

            if (resultInt < length) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }
}
