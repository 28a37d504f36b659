/*
 * Applies printer settings and runs firmware upgrades over the given streams. Most setters forward
 * to a DataSend instruction with false as the last argument and return its result, while
 * unsupported ones return -3 without sending anything. An upgrade starts on a new
 * FirmwareUpdateThread: startUpdate validates the inputs, sendFirmwareCheck sends the upgrade
 * instruction and matches the answer, and transferFirmwareData checks the file's CRC, exchanges
 * CRC frames, then sends the file chunk by chunk, reading each reply with parseProgressFrame until
 * the printer reports completion. The static updateCancelled flag connects the cancel methods to
 * these steps and is shared by every instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class FirmwareUpdateSetter implements PrinterInfoSetter {

    /**
     * Static, so a cancel on any instance stops an upgrade started from any instance. startUpdate
     * clears it, so a cancel issued before the thread starts has no effect. It is read only at the
     * start of sendFirmwareCheck and once per pass of the transfer loop, so a cancel during a wait
     * acts at the next check.
     */
    public static boolean updateCancelled = false;
    /**
     * Last whole percent sent to onUpgradeProgress; reset to 0 before each upgrade so only changed
     * percentages are reported, and 0 itself is not.
     */
    public int updateProgress;

    /**
     * Both cancel methods set the same flag, so either one stops either kind of upgrade.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {
        updateCancelled = true;
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        updateCancelled = true;
    }

    @Override
    public int setLabelType(int type, String printerType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This setting, auto shutdown time and label material return -3 without writing to the
        // stream.
        return -3;
    }

    @Override
    public void setMainControlPanelUpgrade(String versions, String productName, String fileurl, byte[] file, String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Returns at once; results reach the caller only through the callback from the new thread,
        // and isMainControl true selects the main-control-panel instruction.
        updateProgress = 0;

        FirmwareUpdateThread updateThread = new FirmwareUpdateThread(true, versions, productName, fileurl, file, checksum, outputStream, inputStream, callback);
        updateThread.start();
    }

    @Override
    public int setPositioningCalibration(int label, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(label, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int model, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only mode 2 is accepted, and it is reported as success without sending any command.
        if (model == 2) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterDensity(String model, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Densities 1 to 5 inclusive are sent; 0 or 6 return -3 with nothing written. model is not
        // used.
        if (density <= 5 && density >= 1) {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelMaterial(int materialType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String versions, String productName, String fileurl, byte[] file, String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        updateProgress = 0;

        // Same thread as the main-panel upgrade but with isMainControl false.
        FirmwareUpdateThread updateThread = new FirmwareUpdateThread(false, versions, productName, fileurl, file, checksum, outputStream, inputStream, callback);
        updateThread.start();

    }

    /**
     * Carries one upgrade's arguments so startUpdate runs off the caller's thread; one thread is
     * made per request.
     */
    public class FirmwareUpdateThread extends Thread {
        public final boolean isMainControl;
        public final String versions;
        public final String productName;
        public final String fileurl;
        public byte[] file;
        public final String checksum;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(boolean isMainControl, String versions, String productName, String fileurl, byte[] file, String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.isMainControl = isMainControl;
            this.versions = versions;
            this.productName = productName;
            this.fileurl = fileurl;
            this.file = file;
            this.checksum = checksum;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable does nothing, so the work is only the startUpdate call.
            super.run();
            FirmwareUpdateSetter.this.startUpdate(isMainControl, versions, productName, fileurl, file, checksum, outputStream, inputStream, callback);
        }
    }

    public final void startUpdate(boolean isMainControl, String versions, String productName, String fileurl, byte[] file, String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Cleared first so a cancel left from an earlier upgrade does not stop this one.
        updateCancelled = false;
        // The file, the built instruction and the checksum are checked in turn; each failure
        // reports abnormal 4 and returns before anything is written or the heartbeat is touched.
        if (file == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        //指令组装
        byte[] updateInstruction = DataGenerator.generateUpdateFirmwareInstruction(isMainControl, versions);
        if (updateInstruction == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        //校验传入的校验值
        if (checksum == null || checksum.isEmpty()) {
            callback.onUpdateAbnormal(4);
            return;
        }
        sendFirmwareCheck(isMainControl, checksum, outputStream, inputStream, callback, file, updateInstruction);
    }

    public final void sendFirmwareCheck(boolean isMainControl, String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] file, byte[] updateInstruction) {
        //升级标志位
        if (updateCancelled) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }
        //校验发送
        byte[] updateSoftwareVersionInstructionSend = DataSend.updateDeviceSoftwareVersionInstructionSend(updateInstruction, outputStream, inputStream);
        //校验回复
        byte[] hypothesis = DataGenerator.generateUpdateFirmwareInstructionCheck(0, isMainControl);
        // The reply is matched against expected frames built with 0 and 1: the first starts the
        // transfer, the second reports abnormal 5, anything else abnormal 6. The reply array is
        // then reused as the receive buffer for the whole transfer, so its length fixes how many
        // bytes each later read takes.
        if (DataCheck.isContainData(updateSoftwareVersionInstructionSend, hypothesis)) {
            //校验通过发送升级文件
            transferFirmwareData(checksum, outputStream, inputStream, callback, file, updateSoftwareVersionInstructionSend);
        } else {
            byte[] hypothesis1 = DataGenerator.generateUpdateFirmwareInstructionCheck(1, isMainControl);
            if (DataCheck.isContainData(updateSoftwareVersionInstructionSend, hypothesis1)) {
                callback.onUpdateAbnormal(5);
                return;
            } else {
                callback.onUpdateAbnormal(6);
            }
        }
    }

    public final void transferFirmwareData(String checksum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] file, byte[] updateSoftwareVersionInstructionSend) {
        // length is the full file size, used to turn the printer's chunk offset into a progress
        // ratio and to decide when the transfer is complete.
        int length = file.length;
        //外发上传固件前进行CRC校验
        String crCverification = DataGenerator.generateCyclicRedundancyCheckValue(file);
        //校验不通过
        if (!checksum.equalsIgnoreCase(crCverification)) {
            callback.onUpdateAbnormal(4);
            return;
        }
        try {
            // Stale input is discarded so the next read is the printer's answer to the handshake.
            DataSend.clearStream(inputStream, updateSoftwareVersionInstructionSend);
            boolean received;
            int i;
            int time;
            received = false;
            // Polls available() up to 100 times with 50 ms sleeps, about 5 seconds; the same
            // pattern bounds every wait below, and a timeout reports abnormal 6.
            for (i = 0; i < 100; ++i) {
                time = inputStream.available();
                if (time > 0) {
                    received = true;
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (received) {
                // A single read into the reused buffer, which may return fewer bytes than the
                // buffer holds, leaving earlier contents in the rest.
                inputStream.read(updateSoftwareVersionInstructionSend);
                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(updateSoftwareVersionInstructionSend));

                // The printer must ask for the CRC before it is sent; otherwise the upgrade fails
                // with abnormal 4.
                boolean vali = DataCheck.isContainData(updateSoftwareVersionInstructionSend, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.upgradeCrcRequest));
                if (!vali) {
                    //校验不通过，升级失败
                    callback.onUpdateAbnormal(4);
                    return;
                }
                //清空buffer
                DataSend.clearStream(inputStream, updateSoftwareVersionInstructionSend);
                // The caller's checksum, already shown equal to the file's CRC, is what gets
                // framed and sent.
                byte[] crcCheckInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(checksum);
                outputStream.write(crcCheckInstruction);
                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(crcCheckInstruction));
                received = false;

                for (i = 0; i < 100; ++i) {
                    time = inputStream.available();
                    if (time > 0) {
                        received = true;
                        break;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (received) {
                    inputStream.read(updateSoftwareVersionInstructionSend);
                    LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级-接收数据:" + ByteUtil.toHexLog(updateSoftwareVersionInstructionSend));

                    // 1：升级完成，2：手动取消，3：应答异常或超时，4：升级包校验失败
                    int state = 0;
                    // Each pass parses the last reply in the buffer. A continue jumps to the while
                    // test, so with state still 0 the next pass parses the new reply; falling
                    // through sets state 3. The loop exits on 1, 3 or 4, and the break on cancel
                    // leaves 2.
                    do {
                        if (updateCancelled) {
                            state = 2;
                            break;
                        }
                        int vali4 = this.parseProgressFrame(updateSoftwareVersionInstructionSend, length, callback);
                        // More data is due: DataGenerator builds a frame with a CRC from the
                        // reply, the file and flag 0; a reply within the wait is parsed on the
                        // next pass, and no reply ends with state 3.
                        if (vali4 == 0) {
                            List<Byte> bytes = DataGenerator.generateSendInstructionWithCrc(updateSoftwareVersionInstructionSend, 0, file, length);
                            int size = bytes.size();
                            byte[] bytes1 = new byte[size];
                            // The List of Byte is unboxed into a plain array for a single write.
                            for (int m = 0; m < size; m++) {
                                bytes1[m] = bytes.get(m);
                            }
                            DataSend.clearStream(inputStream, updateSoftwareVersionInstructionSend);
                            outputStream.write(bytes1);
                            LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(bytes1));
                            received = false;

                            for (i = 0; i < 100; ++i) {
                                time = inputStream.available();
                                if (time > 0) {
                                    received = true;
                                    break;
                                }

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (received) {
                                inputStream.read(updateSoftwareVersionInstructionSend);
                                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(updateSoftwareVersionInstructionSend));
                                continue;
                            }
                        } else if (vali4 == 1) {
                            List<Byte> bytes = DataGenerator.generateSendInstructionWithCrc(updateSoftwareVersionInstructionSend, 1, file, length);
                            int size = bytes.size();
                            byte[] bytes1 = new byte[size];
                            for (int m = 0; m < size; m++) {
                                bytes1[m] = bytes.get(m);
                            }
                            DataSend.clearStream(inputStream, updateSoftwareVersionInstructionSend);
                            outputStream.write(bytes1);
                            received = false;

                            for (i = 0; i < 100; ++i) {
                                int available = inputStream.available();
                                if (available > 0) {
                                    received = true;
                                    break;
                                }

                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (received) {
                                inputStream.read(updateSoftwareVersionInstructionSend);
                                byte[] generalCheckInstruction = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.upgradeFinished);
                                boolean vali1 = DataCheck.isContainData(updateSoftwareVersionInstructionSend, generalCheckInstruction);
                                if (vali1) {
                                    DataSend.clearStream(inputStream, updateSoftwareVersionInstructionSend);
                                    //先执行关闭再结束升级
                                    byte[] generalCheckInstructionClose = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.upgradeClose);
                                    outputStream.write(generalCheckInstructionClose);
                                    state = 1;
                                    continue;
                                }
                                byte[] generalCheckInstructionError = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.upgradeCrcError);
                                boolean vali2 = DataCheck.isContainData(updateSoftwareVersionInstructionSend, generalCheckInstructionError);
                                if (vali2) {
                                    state = 4;
                                }
                                continue;
                            }
                        }
                        // Reached when parseProgressFrame returns -1 or a wait gets no reply.
                        state = 3;
                    } while (state != 1 && state != 3 && state != 4);

                    // Every outcome here re-enables the heartbeat; success and the two failures
                    // also call back, while a cancel ends silently.
                    if (state == 1) {
                        //升级成功
                        callback.onUpgradeSuccess();
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    } else if (state == 2) {
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    } else if (state == 3) {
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

        } catch (IOException e) {
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }


    }


    /**
     * 解析发送接收的返回参数
     *
     * @param inputStreamReceive
     * @param length
     * @return 0 未传输完成，1 传输完成，-1 应答帧校验失败
     */
    public final int parseProgressFrame(byte[] inputStreamReceive, int length, UpDateDeviceSoftWareCallback callback) {
        // Reads indices 0 to 12, so the buffer must hold at least 13 bytes. Bytes 2 to 6 are run
        // through the CRC generator and must match bytes 7 to 10, together with fixed head bytes 0
        // to 2 and tail bytes 11 and 12; any mismatch returns -1.
        byte[] dataSend = new byte[]{inputStreamReceive[2], inputStreamReceive[3], inputStreamReceive[4], inputStreamReceive[5], inputStreamReceive[6]};
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(dataSend);

        //第一步，判断帧头、帧尾 校验位是否正确
        if (inputStreamReceive[0] == (byte) 85 && inputStreamReceive[1] == (byte) 85 && inputStreamReceive[2] == (byte) -102
                && inputStreamReceive[11] == (byte) -86 && inputStreamReceive[12] == (byte) -86
                && inputStreamReceive[7] == crc[0] && inputStreamReceive[8] == crc[1]
                && inputStreamReceive[9] == crc[2] && inputStreamReceive[10] == crc[3]) {
            //第二步，计算已传输的偏移
            int offset = ByteUtil.byte2int(inputStreamReceive[3]) * 256;
            int transferSize = ByteUtil.byte2int(inputStreamReceive[4]);
            int size = 200;
            offset += transferSize;
            offset *= size;

            double progress = offset * 1.0 / length;

            //回调进度
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            String format = decimalFormat.format(progress);
            // Progress is truncated to a whole percent and sent only when it changes, so repeated
            // replies for the same chunk do not repeat the callback.
            int aProcess = (int) (progress * 100);
            if (updateProgress != aProcess) {
                updateProgress = aProcess;
                callback.onUpgradeProgress(String.valueOf(aProcess));
            }
            //是否未传输成功
            if (offset < length) {
                return 0;
            } else {
                return 1;
            }

        } else {
            return -1;
        }
    }
}
