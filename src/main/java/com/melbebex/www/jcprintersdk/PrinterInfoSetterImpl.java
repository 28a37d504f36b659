/*
 * Applies settings to one family of printers and runs its firmware upgrade. Most setters check the
 * argument's range and then either return -3 or forward it to a DataSend instruction, and several
 * settings always return -3. An upgrade runs on its own thread through doUpdateFirmware, then
 * handleUpdateHandshake to enter upgrade mode, then transferFirmware. transferFirmware exchanges
 * CRC values and sends packages as the printer asks for them, and checkUpgradeProgress parses each
 * request and reports progress. The static updateCancelled flag is set by
 * cancelUpdateFirmwareRequest and is checked between steps. Each ending path handled in the code
 * turns the PrintStateManager heartbeat back on.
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

public class PrinterInfoSetterImpl implements PrinterInfoSetter {
    //升级过程中的进度值
    public int upgradeProgress;
    /**
     * 是否已取消升级
     */
    public static boolean updateCancelled = false;

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only mode 1 is accepted, and it returns 0 without talking to the printer. Any other mode
        // returns -3.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Language is not supported here. This always returns -3 and leaves the streams untouched.
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false) ;
    }

    @Override
    public int setPrinterDensity( String printerModel, int printDensity, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must lie between -2 and 5 inclusive. For example, 6 or -3 returns -3 and nothing
        // is sent.
        if (printDensity > 5 || printDensity < -2) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(printDensity, outputStream, inputStream, callback, false) ;
        }
    }

    @Override
    public int setLabelType(int labelType, String scene, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only label types 1, 2, 3 and 5 are sent to the printer. Type 4, and any value outside 1
        // to 5, returns -3.
        if (labelType == 4) {
            return -3;
        }else if (labelType > 5) {
            return -3;
        }else if (labelType < 1) {
            return -3;
        }else {
            return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false) ;
        }
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Label material is not supported and always returns -3.
        return -3;
    }

    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print speed is not supported and always returns -3.
        return -3;
    }

    @Override
    public int setPositioningCalibration(int labelSize, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The label size is forwarded without any range check.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelSize, outputStream, inputStream, callback, false) ;
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Shutdown time must lie between 1 and 4 inclusive. Other values return -3 without being
        // sent.
        if (shutDownTime > 4 || shutDownTime < 1) {
            return -3;
        }else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inputStream, callback, false) ;
        }
    }

    /**
     * 发起升级请求
     *
     * @param inputSource       升级资源文件的二进制流
     * @param crc32             当前升级文件的crc32校验值
     */
    @Override
    public void setUpdateFirmwareRequest(String softWareVersion, String product, String uPadVersion, byte[] inputSource, String crc32, OutputStream outputStream, InputStream inputStream, final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Progress is reset before the thread starts. A first computed percentage of 0 therefore
        // is not reported, while any other value is.
        upgradeProgress = 0;
        // This call returns right away, and the outcome of the upgrade arrives only through the
        // callback.
        new FirmwareUpdateThread(softWareVersion, product, uPadVersion, inputSource, crc32, outputStream, inputStream, upDateDeviceSoftWareCallback).start();
    }

    /**
     * 运行升级请求
     */
    public class FirmwareUpdateThread extends Thread {
        public final String softWareVersion;
        public final String product;
        public final String uPadVersion;
        public byte[] inputSource;
        public final String crc32;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback;

        public FirmwareUpdateThread(String softWareVersion, String product, String uPadVersion, byte[] inputSource, String crc32, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
            this.softWareVersion = softWareVersion;
            this.product = product;
            this.uPadVersion = uPadVersion;
            this.inputSource = inputSource;
            this.crc32 = crc32;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.upDateDeviceSoftWareCallback = upDateDeviceSoftWareCallback;

        }

        @Override
        public void run() {
            super.run();
            // The class is an inner class, so the work runs on the enclosing instance and shares
            // its upgradeProgress.
            doUpdateFirmware(softWareVersion, product, uPadVersion, inputSource, crc32, outputStream, inputStream, upDateDeviceSoftWareCallback);
        }
    }

    /**
     * Runs on the worker thread. It fails with code 4 when there is no firmware or the start
     * command cannot be built, and otherwise moves on to the handshake.
     */
    public final void doUpdateFirmware(String softWareVersion, String product, String uPadVersion, byte[] inputSource, String crc32, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        //重置取消标记
        updateCancelled = false;

        if (inputSource == null) {
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        //生成升级命令
        byte[] readyUpDateSourceInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, softWareVersion);
        // A null start command from generateUpdateFirmwareInstruction is treated the same as
        // missing firmware.
        if (readyUpDateSourceInstruction == null) {
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        handleUpdateHandshake(crc32, outputStream, inputStream, upDateDeviceSoftWareCallback, inputSource, readyUpDateSourceInstruction);

    }

    /**
     * 处理升级前的握手与进入升级模式
     */
    public final void handleUpdateHandshake(String crc32, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] inputSource, byte[] readyUpDateSourceInstruction) {
        // A cancel at this point ends quietly: the heartbeat is restored and no callback fires.
        if (updateCancelled) {
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }

        //发送升级指定并返回打印机数据
        byte[] readyUpDateSourceInstructionResult = DataSend.updateDeviceSoftwareVersionInstructionSend(readyUpDateSourceInstruction, outputStream, inputStream);

        //判断传输格式
        if (DataCheck.isContainData(readyUpDateSourceInstructionResult, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            //打印机已进入准备接收升级包数据
            transferFirmware(crc32, outputStream, inputStream, upDateDeviceSoftWareCallback, inputSource);
        } else if (DataCheck.isContainData(readyUpDateSourceInstructionResult, DataGenerator.generateUpdateFirmwareInstructionCheck(1,false))) {
            //无法进入升级模式
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            // A reply matching check variant 0 means the printer is ready and leads to
            // transferFirmware. Variant 1 and the generic error reply both end with code 5.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(readyUpDateSourceInstructionResult, PrinterConstants.RESPONSE_ERROR)) {
            //无法进入升级模式
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else {
            //没有收到数据-升级异常
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            // Any other reply, including no reply at all, is treated as a timeout and ends with
            // code 6.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 执行固件传输
     */
    public final void transferFirmware(String crc32, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] inputSource) {
        //固件的整个长度
        int originalByteArrayLength = inputSource.length;
        //升级检验-crc校验
        if (!crc32.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(inputSource))) {
            // The CRC computed here over the firmware must match the supplied crc32, compared
            // ignoring case, before any data is sent. A mismatch ends with code 4.
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return;
        }
        try {
            // This 20-byte buffer is used only until a reply arrives. It is then replaced by a
            // buffer sized to the byte count available() reported.
            byte[] bytes = new byte[20];
            int i;
            int length = 0;
            // upgradeType holds the loop's outcome: 0 while running, 1 success, 2 cancelled, 3 no
            // reply or a malformed request, 4 the printer reported that verification failed.
            int upgradeType = 0;
            //1、对打印机crc进行校验
            boolean available = false;
            // Polls up to 100 times with a 50 ms sleep in between, about 5 seconds in all, waiting
            // for the printer's CRC request. An interrupt is only printed, and polling goes on.
            for (i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    available = true;
                    length = inputStream.available();
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (available) {
                bytes = length > 0 ? new byte[length] : bytes;
                inputStream.read(bytes);
                LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(bytes));
                //验证
                if (DataCheck.isContainData(bytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_CRC_REQUEST))) {
                    //清除指令
                    DataSend.clearStream(inputStream, bytes);
                    //发送本地crc校验值给打印机
                    outputStream.write(DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc32));
                    //2、对打印机的crc校验返回进行回掉
                    available = false;
                    // A second wait of about 5 seconds, this time for the printer's first package
                    // request after it has received the CRC.
                    for (i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            available = true;
                            length = inputStream.available();
                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (available) {
                        bytes = length > 0 ? new byte[length] : bytes;
                        inputStream.read(bytes);
                        LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(bytes));
                        // Each pass handles one printer message held in bytes. A cancel sets 2 and
                        // leaves the loop. A request for a normal package sends that package and
                        // waits for the next request. A request for the last package sends it and
                        // waits for the completion reply or the verify-failure reply. Everything
                        // else falls through and sets 3.
                        do {
                            //获取是否取消升级
                            if (updateCancelled) {
                                upgradeType = 2;
                                break;
                            }
                            // checkUpgradeProgress also reports progress. Its -1 result for a
                            // malformed frame skips both branches, so the pass ends with
                            // upgradeType 3.
                            int packageStatus = checkUpgradeProgress(bytes, originalByteArrayLength, upDateDeviceSoftWareCallback);
                            if (packageStatus == 0) {
                                //发送升级数据
                                List<Byte> bytesRes = DataGenerator.generateSendInstructionWithCrc(bytes, 0, inputSource, originalByteArrayLength);
                                byte[] bytesUp = new byte[bytesRes.size()];
                                for (int i1 = 0; i1 < bytesUp.length; i1++) {
                                    bytesUp[i1] = bytesRes.get(i1);
                                }
                                //清除指令
                                DataSend.clearStream(inputStream, bytes);
                                outputStream.write(bytesUp);
                                LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-发送数据:" + ByteUtil.toHexLog(bytesUp));
                                //发送串口是否有回调
                                available = false;
                                // This wait does not update length, so the next request is read
                                // into the buffer left from the previous reply, which keeps that
                                // reply's size.
                                for (i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        available = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (available) {
                                    inputStream.read(bytes);
                                    // continue jumps to the loop test while upgradeType is still
                                    // 0, so the new request is parsed on the next pass. If no
                                    // reply came, the code below sets 3.
                                    continue;
                                }
                            } else if (packageStatus == 1) {
                                //发送最后一包升级数据
                                List<Byte> bytesRes = DataGenerator.generateSendInstructionWithCrc(bytes, 1, inputSource, originalByteArrayLength);
                                byte[] bytesUp = new byte[bytesRes.size()];
                                for (int i1 = 0; i1 < bytesUp.length; i1++) {
                                    bytesUp[i1] = bytesRes.get(i1);
                                }
                                //清除指令
                                DataSend.clearStream(inputStream, bytes);
                                outputStream.write(bytesUp);
                                //发送串口是否有回调
                                available = false;
                                for (i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        available = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (available) {
                                    inputStream.read(bytes);
                                    LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(bytes));
                                    if (DataCheck.isContainData(bytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE_RESPONSE))) {
                                        //升级完成,回复确认
                                        DataSend.clearStream(inputStream, bytes);
                                        outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_COMPLETE_ACK));
                                        // A completion reply is acknowledged before success is
                                        // recorded. Success is never reported unless that
                                        // acknowledgement has been written.
                                        upgradeType = 1;
                                    } else if (DataCheck.isContainData(bytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.UPGRADE_VERIFY_FAILED))) {
                                        upgradeType = 4;
                                    }
                                    // The loop test ends the loop on 1 or 4. Any other reply
                                    // leaves upgradeType at 0, and the same bytes are parsed as a
                                    // request on the next pass.
                                    continue;
                                }
                            }
                            //无回应或数据错误
                            upgradeType = 3;
                        } while (upgradeType != 1 && upgradeType != 3 && upgradeType != 4);
                    } else {
                        LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
                        // 标记升级结束
                        PrintStateManager.getInstance().setHeartbeatEnabled(true);
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        return;
                    }
                } else {
                    LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    // 标记升级结束
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return;
                }

            } else {
                LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
                // 标记升级结束
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                return;
            }
            // Only values 1 to 4 can reach this point, because the loop ends only on 1, 3 or 4, or
            // on the break that sets 2. The default case therefore handles 4 only.
            switch (upgradeType) {
                case 1:
                    // 标记升级结束
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    upDateDeviceSoftWareCallback.onUpgradeSuccess();
                    return;
                case 2:
                    // 用户取消升级
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    // A cancelled upgrade restores the heartbeat without calling any callback.
                    return;
                case 3:
                    LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    // 标记升级结束
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    return;
                default:
                    LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                    // 标记升级结束
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                    break;
            }
        } catch (IOException e) {
            // Any I/O error while exchanging data ends with code 6, and the heartbeat is restored.
            e.printStackTrace();
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + PrintStateManager.getInstance().isHeartbeatEnabled());
            // 标记升级结束
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 解析打印机回复的包序号并回调升级进度
     *
     * @return 0 继续发送, 1 发送最后一包, -1 回复数据错误
     */
    public final int checkUpgradeProgress(byte[] bytes, int originalByteArrayLength, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // The frame must be at least 13 bytes: 0x55 0x55, command 0x9a, two index bytes, two more
        // header bytes, a 4-byte check over bytes 2..6, then 0xAA 0xAA. A shorter buffer is
        // treated as a reply data error.
        if (bytes == null || bytes.length < 13) {
            return -1;
        }
        // These five bytes feed the check that bytes 7 to 10 must equal.
        byte[] bolbyteStart = new byte[]{bytes[2], bytes[3], bytes[4], bytes[5], bytes[6]};// 包头
        byte[] headCheck = DataGenerator.generateCyclicRedundancyCheckInstruction(bolbyteStart);
        if (bytes[0] == 0x55 && bytes[1] == 0x55 && bytes[2] == (byte) 0x9a) {
            if (bytes[11] == (byte) 0xAA && bytes[12] == (byte) 0xAA && bytes[7] == headCheck[0] && bytes[8] == headCheck[1] && bytes[9] == headCheck[2] && bytes[10] == headCheck[3]) {
                int h = ByteUtil.byte2int(bytes[3]);
                int i3 = ByteUtil.byte2int(bytes[4]);
                // The two index bytes form a big-endian package number, which is multiplied by 200
                // to give a byte position in the firmware. For example, 0x01 and 0x02 give (256 +
                // 2) * 200 = 51600.
                int packageindex = (h * 256 + i3) * 200;//打印机接收到的数据包的序号，从0开始。
                //升级中
                double v = 1.0 * packageindex / originalByteArrayLength;
                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                decimalFormat.format(v);
                // The percentage is truncated rather than rounded. It is reported only when it
                // differs from the last value sent.
                int progress = (int) (v * 100);
                if (upgradeProgress != progress) {
                    upgradeProgress = progress;
                    upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progress));
                }
                // A position below the firmware length asks for a normal package and returns 0. A
                // position at or past the end asks for the last package and returns 1. For
                // example, with a length of 1000, position 800 gives 0 and position 1000 gives 1.
                if (packageindex < originalByteArrayLength) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                // A frame with a wrong trailer or check bytes returns -1.
                return -1;
            }
        } else {
            // A frame with the wrong start bytes or command returns -1.
            return -1;
        }
    }


    /**
     * 取消主控板升级(空实现)
     */
    @Override
    public void cancelMainControlPanelUpgrade() {
    }

    /**
     * 取消固件请求
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // This only sets the flag. The worker notices it before the handshake or at the top of the
        // next pass of the transfer loop, not while it is waiting for a reply.
        updateCancelled = true;
    }

    /**
     * 主控板升级,直接回调异常
     */
    @Override
    public void setMainControlPanelUpgrade(String product, String deviceModel, String firmware_model, byte[] remoteFirmware, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Main control panel upgrade is not offered here. Code 2 is reported at once on the
        // caller's thread, and no data is sent.
        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
        return;
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // These printers have no network; -3 means not supported.
        return -3;
    }

}
