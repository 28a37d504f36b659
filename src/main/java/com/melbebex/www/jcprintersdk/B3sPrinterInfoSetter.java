/*
 * Implements printer settings and the firmware upgrade for one printer model, talking to the
 * printer through a pair of byte streams. An upgrade request starts a worker thread that checks
 * its inputs and sends an upgrade-enable instruction. The reported firmware version then picks an
 * XOR-checked or a CRC-checked transfer. On both paths each progress frame from the printer gives
 * the offset to send next, until a closing exchange ends the transfer. Results reach the caller
 * through the callback on the worker thread, a static cancel flag is polled between frames, and
 * the setter methods check mode ranges, returning -3 or delegating to DataSend.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.List;

public class B3sPrinterInfoSetter implements PrinterInfoSetter {
    /**
     * Static, so one flag is shared by every instance and thread. cancelUpdateFirmwareRequest sets
     * it and runFirmwareUpdate clears it at the start. checkUpdateResponse polls it before the
     * enable instruction, and both transfer loops poll it at the top of each pass; when a loop
     * sees it, the loop stops without calling the callback.
     */
    public static boolean updateCancelled = false;
    /**
     * Percent last reported through onUpgradeProgress, from 0 to 100, shared by both parse methods
     * so an unchanged value is not reported twice. Because setUpdateFirmwareRequest resets it to
     * 0, a first frame at offset 0 reports nothing.
     */
    public int lastProgress = 0;


    /**
     * Checks the inputs and picks the transfer protocol; each rejection reports abnormal code 4.
     * deviceSoftWareVersion must parse as a decimal number, otherwise Double.parseDouble throws
     * out of the worker thread. deviceType is passed through but not read in this method.
     */
    public void runFirmwareUpdate(String dataType, String deviceSoftWareVersion, String deviceType, byte[] firmwareData, String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback){
        // Clearing the flag here means a cancel left over from an earlier upgrade does not stop
        // this one.
        updateCancelled = false;
        // Null firmware is rejected with code 4 before any bytes are written to the printer.
        if (firmwareData == null){
            callback.onUpdateAbnormal(4);
        }else{
            byte[] firmwareUpdateInstruction = DataGenerator.generateUpdateFirmwareInstruction(false,dataType);

            if (firmwareUpdateInstruction == null){
                //安全问题拦截
                callback.onUpdateAbnormal(4);
            }else{
                // Compared as a double: "2.0" or "2.5" takes the CRC path, while "1.9" takes the
                // XOR path below.
                if (Double.parseDouble(deviceSoftWareVersion) >= 2.0){
                    // The CRC path needs the expected checksum up front, so a null or empty string
                    // is refused with code 4 and no upgrade traffic is sent.
                    if (firmwareVersionCyclicRedundancyCheck != null && !firmwareVersionCyclicRedundancyCheck.isEmpty()){
                        updateWithVerification(firmwareVersionCyclicRedundancyCheck,outputStream,inputStream,callback,firmwareData,firmwareUpdateInstruction);
                    }else{
                        //安全校验码为空拦截
                        callback.onUpdateAbnormal(4);
                    }
                }else{
                    LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-进入异或校验升级");
                    // XOR path, used only for firmware versions below 2.0.
                    checkUpdateResponse(outputStream, inputStream, callback, firmwareData, firmwareUpdateInstruction);
                }
            }
        }
    }

    /**
     * 主控板升级使能
     * @param dataType 数据类型
     * @param deviceSoftWareVersion 固件版本
     * @param deviceType 升级设备
     * @param firmwareData 固件数据
     * @param firmwareVersionCyclicRedundancyCheck 固件版本校验信息
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     */
    @Override
    public void setUpdateFirmwareRequest(String dataType, String deviceSoftWareVersion, String deviceType, byte[] firmwareData, String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset before the thread starts so this upgrade's progress is compared against 0 rather
        // than the last percent of a previous run. The method returns at once, and all later
        // results arrive through the callback on the new thread.
        lastProgress = 0;
        UpdateThread updateThread = new UpdateThread(dataType, deviceSoftWareVersion, deviceType, firmwareData, firmwareVersionCyclicRedundancyCheck, outputStream, inputStream, callback);
        updateThread.start();
    }

    /**
     * Non-static inner class, so run() calls runFirmwareUpdate on the enclosing instance and
     * shares its lastProgress. The fields only carry the request's arguments to that call.
     */
    public class UpdateThread extends Thread {
        public final String dataType;
        public final String deviceSoftWareVersion;
        public final String deviceType;
        public byte[] firmwareData;
        public final String firmwareVersionCyclicRedundancyCheck;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        /**
         * 固件升级线程
         * @param dataType 数据类型
         * @param deviceSoftWareVersion 固件版本
         * @param deviceType 升级设备
         * @param firmwareData 固件数据
         * @param firmwareVersionCyclicRedundancyCheck 固件版本校验信息
         * @param outputStream 输出流
         * @param inputStream 输入流
         * @param callback 回调
         */
        public UpdateThread(String dataType, String deviceSoftWareVersion, String deviceType, byte[] firmwareData, String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback){
            this.dataType = dataType;
            this.deviceSoftWareVersion = deviceSoftWareVersion;
            this.deviceType = deviceType;
            this.firmwareData = firmwareData;
            this.firmwareVersionCyclicRedundancyCheck = firmwareVersionCyclicRedundancyCheck;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // No Runnable was given to the Thread constructor, so Thread.run does nothing here and
            // the work is the call below.
            super.run();
            runFirmwareUpdate(dataType,deviceSoftWareVersion,deviceType,firmwareData,firmwareVersionCyclicRedundancyCheck,outputStream,inputStream,callback);
        }
    }


    @Override
    public void cancelUpdateFirmwareRequest(){
        // Only sets the flag, with no wait for the worker. The worker notices it at its next
        // check, which can come after a wait of up to about five seconds for a printer reply.
        updateCancelled = true;
    }

    /**
     * Nothing runs here because setMainControlPanelUpgrade starts no work.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {}

    /**
     * 主控板升级
     * @param dataType 数据类型
     * @param deviceSoftWareVersion 固件版本
     * @param deviceType 升级设备
     * @param firmwareData 固件数据
     * @param firmwareVersionCyclicRedundancyCheck 固件版本校验信息
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     */
    @Override
    public void setMainControlPanelUpgrade(String dataType, String deviceSoftWareVersion, String deviceType, byte[] firmwareData, String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Refuses at once with code 2 and writes nothing to the streams.
        callback.onUpdateAbnormal(2);
    }


    /**
     * 校验升级指令
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     * @param firmwareData 固件
     * @param firmwareUpdateInstruction 升级指令
     */
    public final void checkUpdateResponse(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] firmwareUpdateInstruction){
        // Entry of the XOR path. A cancel set before this point returns without any callback. The
        // printer's reply to the enable instruction is matched against two acknowledgements: the
        // one generated with 0 starts the transfer, the one with 1 gives code 5, and anything else
        // gives code 6.
        if (updateCancelled){
            return;
        }
        // The reply array becomes the receive buffer for the whole transfer, so its length caps
        // later reads into it. parseProgressFrameXor reads indices 0 to 9 of it.
        byte[] resData = DataSend.updateDeviceSoftwareVersionInstructionSend(firmwareUpdateInstruction,outputStream,inputStream);
        LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-接收数据:"+ByteUtil.toHexLog(resData));
        //判断设备是否允许更新回执
        if (DataCheck.isContainData(resData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))){
            LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-进入允许更新固件");
            transferFirmwareData(outputStream, inputStream, callback,  firmwareData,resData);
        }else if (DataCheck.isContainData(resData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))){
            callback.onUpdateAbnormal(5);
        }else {
            callback.onUpdateAbnormal(6);
        }
    }
    /**
     * 数据传输
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 回调
     * @param firmwareData 固件
     * @param receive 数据接收对象
     */
    public final void transferFirmwareData(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] receive ){
        //获取升级包总长度
        int packageTotal = firmwareData.length;
        // Runs the XOR transfer as a request and response loop. Each 10-byte progress frame gives
        // an offset, an instruction built from that frame and firmwareData is written, and the
        // next frame is read back into receive. updateState records why the loop ended: 1 calls
        // onUpgradeSuccess, 2 (cancelled) calls nothing, 3 (timeout or bad frame) gives code 6,
        // and 4 (printer-reported failure) gives code 4.
        try {
            DataSend.clearStream(inputStream,receive);
            boolean received = false;
            // Polls available() up to 100 times with 50 ms sleeps, which gives the printer about
            // five seconds to start replying. An interrupt only skips one sleep, and polling goes
            // on. The same wait is used before every read in this file.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    received = true;
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // If no first frame arrives within the wait, the else branch reports code 6 and
            // nothing is sent.
            if (received){
                // A single read may return fewer bytes than the buffer holds, so the buffer is
                // cleared and reading goes on until a whole 10-byte frame has arrived or the wait ends.
                DataSend.readFrame(inputStream, receive, 10);
                LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-接收数据:"+ByteUtil.toHexLog(receive));

                // Stays 0 while the loop runs; only a break sets a final value.
                int updateState = 0;
                while (true){
                    if (updateCancelled){
                        updateState = 2;
                        break;
                    }
                    // -1 means the header, XOR byte or trailer did not match. That ends the loop
                    // with code 6, and the frame is not requested again.
                    int reply = parseProgressFrameXor(receive,packageTotal,callback);
                    if (reply == 0){
                        // For reply 0 the instruction is built from the frame in receive, which
                        // holds the requested offset, and from the whole firmware. Flag 0 marks it
                        // as a data block, and the List<Byte> is copied into a byte array so it
                        // can be written in one call.
                        List<Byte> instructionListBuffer = DataGenerator.generateSendInstructionWithBbc(receive,0,firmwareData,packageTotal);
                        int instructionSize = instructionListBuffer.size();
                        byte[] instruction = new byte[instructionSize];
                        for (int i = 0; i < instructionSize; i++) {
                            instruction[i] = instructionListBuffer.get(i);
                        }
                        // Every send here runs in this order: clear, write, wait, then read the
                        // next frame into receive, which the next pass of the loop parses.
                        DataSend.clearStream(inputStream,receive);
                        outputStream.write(instruction);
                        LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-发送固件数据:"+ByteUtil.toHexLog(instruction));
                        received = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                received = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (received){
                            DataSend.readFrame(inputStream, receive, 10);
                            LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-接收数据:"+ByteUtil.toHexLog(receive));
                        }else{
                            // No reply after a data block counts as a timeout and gives code 6.
                            updateState = 3;
                            break;
                        }
                    }else if (reply == 1){
                        //最后包，发送最后包回报
                        List<Byte> instructionListBuffer = DataGenerator.generateSendInstructionWithBbc(receive,1,firmwareData,packageTotal);
                        // Reply 1 means the offset has reached the end of firmwareData, so the
                        // instruction built with flag 1 is the closing one. Its reply is checked
                        // for the success and failure markers instead of being parsed as progress.
                        int instructionSize = instructionListBuffer.size();
                        byte[] instruction = new byte[instructionSize];
                        for (int i = 0; i < instructionSize; i++) {
                            instruction[i] = instructionListBuffer.get(i);
                        }
                        DataSend.clearStream(inputStream,receive);
                        outputStream.write(instruction);
                        LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-数据完成指令:"+ByteUtil.toHexLog(instruction));
                        received = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                received = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // When neither marker is in the reply, the loop runs again on the same
                        // buffer. A progress frame there leads back to reply 0 or 1, and anything
                        // else ends with code 6.
                        if (received){
                            inputStream.read(receive);
                            LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-数据完成返回:"+ByteUtil.toHexLog(receive));
                            //未匹配到结果时继续解析返回数据
                            if (DataCheck.isContainData(receive, PrinterConstants.XOR_UPGRADE_SUCCESS)){
                                updateState = 1;
                                break;
                            }else if (DataCheck.isContainData(receive, PrinterConstants.XOR_UPGRADE_FAILURE)){
                                // On this path a failure reported by the printer maps to code 4,
                                // while the CRC path reports the same case as code 6.
                                updateState = 4;
                                break;
                            }
                        }else{
                            updateState = 3;
                            break;
                        }
                    }else{
                        updateState = 3;
                        break;
                    }
                }
                if (updateState == 1){
                    //等待升级过程
                    callback.onUpgradeSuccess();
                }else if (updateState == 2){
                    //已取消，不回调
                }else if (updateState == 3){
                    callback.onUpdateAbnormal(6);
                }else if (updateState == 4){
                    callback.onUpdateAbnormal(4);
                }
            }else{
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            // An IOException from any read or write in the transfer stops it and reports code 6,
            // whatever the cancel flag says.
            e.printStackTrace();
            LogFileUtils.e("B3sPrinterInfoSetter","SDK-功能测试-B3S固件升级测试-数据异常:");
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 解析打印机发送的进度数据，异或校验 -1校验失败 0传输中 1传输完成
     * @param data 打印机返回数据
     * @param packageTotal 固件数据包总长度
     * @param callback 回调
     */
    public final int parseProgressFrameXor(byte[] data, int packageTotal,UpDateDeviceSoftWareCallback callback) {
        // Checks one 10-byte progress frame. Bytes 0 to 2 must be 55 55 9A, byte 7 must equal the
        // XOR of bytes 2 through 6, and bytes 8 to 9 must be AA AA; any mismatch returns -1 and
        // reports no progress. Bytes 3 and 4 form a big-endian offset. The result is 0 while
        // offset×200 is below packageTotal and 1 once it reaches packageTotal.
        int receiveNumber = -1;
        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] ==  (byte) 0x9a) {
            // The XOR covers the header byte data[2] as well as bytes 3 to 6. It is kept as a byte
            // so it compares directly with the signed data[7].
            byte shiftAnd = (byte) (data[2] ^ data[3] ^ data[4] ^ data[5] ^ data[6]);
            if (data[7] == shiftAnd){
                //校验成功
                if (data[8] == (byte) 0xAA && data[9] == (byte) 0xAA){
                    //计算进度
                    int xlen = ByteUtil.byte2int(data[3]) * 256;
                    // Offset is data[3]*256 + data[4]; for example, bytes 01 2C give 256 + 44 =
                    // 300. The largest offset, 65535×200 = 13,107,000, still fits in an int.
                    int mlen = ByteUtil.byte2int(data[4]);
                    // Fraction done: with offset 300 and packageTotal 120000 it is 60000 / 120000
                    // = 0.5, so percentResult becomes 50. The int cast truncates, so 0.999 gives
                    // 99.
                    double progress = ((xlen + mlen) * 200) / (double) packageTotal;
                    DecimalFormat df = new DecimalFormat("#.00");
                    df.format(progress);
                    int percentResult = (int) (progress * 100);
                    // Reports only when the percent changes. Several frames that round to the same
                    // percent produce one callback.
                    if (lastProgress != percentResult) {
                        lastProgress = percentResult;
                        //回报进度
                        callback.onUpgradeProgress(String.valueOf(percentResult));
                    }
                    // Example: with packageTotal 120000, offset 599 gives 119800 < 120000, so 0
                    // (send another block); offset 600 gives 120000, so 1 (send the closing
                    // instruction).
                    if (((xlen + mlen) * 200) < packageTotal) {
                        receiveNumber = 0;
                    } else {
                        receiveNumber = 1;
                    }
                }
            }
        }
        return receiveNumber;
    }


    /**
     * Entry of the CRC path. The heartbeat is switched off before the enable instruction is sent,
     * and each failure branch here and in transferFirmwareWithCrc switches it back on. The
     * acknowledgements are handled as in checkUpdateResponse: 0 continues, 1 gives code 5, and
     * anything else gives code 6. No cancel check comes before the enable instruction.
     */
    public void updateWithVerification(String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] firmwareUpdateInstruction){
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        byte[] resData = DataSend.updateDeviceSoftwareVersionInstructionSend(firmwareUpdateInstruction,outputStream,inputStream);
        if (DataCheck.isContainData(resData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))){
            //进入CRC校验升级
            transferFirmwareWithCrc(firmwareVersionCyclicRedundancyCheck,outputStream,inputStream,callback,firmwareData,resData);
        }else if (DataCheck.isContainData(resData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))){
            callback.onUpdateAbnormal(5);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }else {
            callback.onUpdateAbnormal(6);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * 固件升级
     * @param firmwareVersionCyclicRedundancyCheck 完整包CRC校验
     * @param outputStream 输出流
     * @param inputStream 输入流
     * @param callback 固件升级回调
     * @param firmwareData 固件数据
     * @param firmwareUpdateInstruction 升级指令回执，同时用作接收缓冲
     */
    public final void transferFirmwareWithCrc(String firmwareVersionCyclicRedundancyCheck, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] firmwareUpdateInstruction) {

        //获取升级包总长度
        byte[] packageTotalBytes = firmwareData;
        // First compares the caller's CRC string with one computed from firmwareData; a mismatch
        // gives code 4 before anything is sent. The transfer then waits for the ready marker,
        // writes the CRC frame, and loops over 13-byte progress frames as the XOR path does.
        // parseCode 1 means success, 2 means cancelled with no callback, and 3 (timeout or bad
        // frame) and 4 (printer failure) both give code 6.
        int packageTotal = packageTotalBytes.length;
        //接收缓冲
        byte[] receive = firmwareUpdateInstruction;

        //计算升级包校验码
        String updateCrc = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);

        //传入的升级包校验码
        String returnCrc = firmwareVersionCyclicRedundancyCheck;

        //校验升级包校验码
        boolean isEquals = returnCrc.equalsIgnoreCase(updateCrc);
        // equalsIgnoreCase makes the hex case irrelevant, so "AB12" matches "ab12".
        if (isEquals) {
            //进入开始传送程序
            try {
                DataSend.clearStream(inputStream, receive);
                //进入开始发送数据阶段
                boolean received = false;
                for (int i = 0; i < 100; i++) {
                    if (inputStream.available() > 0) {
                        received = true;
                        break;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The first reply must contain the ready marker; without it, or with no reply
                // within the wait, the result is code 6 and the heartbeat comes back on.
                if (received) {
                    inputStream.read(receive);
                    PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试CRC-获取打印机数据:" + ByteUtil.toHexLog(receive));
                    if (DataCheck.isContainData(receive, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPGRADE_READY))) {
                        DataSend.clearStream(inputStream, receive);
                        //进入发送校验回执阶段
                        byte[] instruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(firmwareVersionCyclicRedundancyCheck);
                        // Sends the CRC supplied by the caller, already shown equal to the
                        // computed one, as its own frame. The reply read after the wait is the
                        // first progress frame of the loop.
                        outputStream.write(instruction);

                        PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送固件包crc校验值帧指令:" + ByteUtil.toHexLog(instruction));
                        received = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                received = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (received) {
                            inputStream.read(receive);
                            PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收指令:" + ByteUtil.toHexLog(receive));
                            //解析CRC
                            int parseCode = 0;
                            // Counts every byte skipped while looking for 0x55, across all passes.
                            // It only feeds the log and never changes the outcome.
                            int errorCount = 0;
                            while (true) {
                                if (updateCancelled) {
                                    parseCode = 2;
                                    break;
                                }
                                //解析crc返回码
                                //获取开头0x55位置
                                int startPosition = 0;
                                // Catches IOException from the reads and writes inside the loop;
                                // the outer catch handles the earlier stages.
                                try {
                                    // Shifts the buffer so the first 0x55 is at index 0. For
                                    // receive = [00, 55, 55, 9A, …], startPosition becomes 1 and
                                    // the frame then starts at index 0. If there is no 0x55,
                                    // receive is left as it is and the parse returns -1.
                                    while (true) {
                                        if (startPosition > receive.length - 1) {
                                            break;
                                        }
                                        if (receive[startPosition] == (byte) 0x55) {
                                            //成功
                                            try {
                                                // The new array has the old length, so the bytes
                                                // after the shifted data are zero. Because receive
                                                // is reassigned, later reads and clears use the new
                                                // array.
                                                ByteBuffer buffer = ByteBuffer.allocate(receive.length);
                                                buffer.put(receive, startPosition, receive.length - startPosition);
                                                receive = buffer.array();
                                                PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + startPosition + "    bytes:" + ByteUtil.toHexLog(receive));
                                            } catch (Exception e) {

                                            }
                                            break;
                                        } else {
                                            errorCount++;
                                            PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "错误次数：" + errorCount + "    bytes:" + ByteUtil.toHexLog(receive));
                                        }
                                        startPosition++;
                                    }

                                    // Reply -1 goes to the final else branch and ends with code 6;
                                    // nothing is retried.
                                    int reply = parseProgressFrameCrc(receive, packageTotal, callback);
                                    PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + reply + "    bytes:" + ByteUtil.toHexLog(receive));
                                    if (reply == 0) {
                                        // Data block for reply 0, built from the shifted frame and
                                        // the whole firmware with flag 0. It follows the same
                                        // clear, write, wait and read order as the XOR loop.
                                        List<Byte> instructionListBuffer = DataGenerator.generateSendInstructionWithCrc(receive, 0, firmwareData, packageTotal);
                                        int instructionSize = instructionListBuffer.size();
                                        byte[] instructionCrc = new byte[instructionSize];
                                        for (int i = 0; i < instructionSize; i++) {
                                            instructionCrc[i] = instructionListBuffer.get(i);
                                        }
                                        DataSend.clearStream(inputStream, receive);
                                        outputStream.write(instructionCrc);
                                        PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(instructionCrc));
                                        received = false;
                                        for (int i = 0; i < 100; i++) {
                                            if (inputStream.available() > 0) {
                                                received = true;
                                                break;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (received) {
                                            inputStream.read(receive);
                                            PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(receive));
                                        } else {
                                            parseCode = 3;
                                            break;
                                        }
                                    } else if (reply == 1) {
                                        //最后包，发送最后包回报
                                        List<Byte> instructionListBuffer = DataGenerator.generateSendInstructionWithCrc(receive, 1, firmwareData, packageTotal);
                                        // Closing instruction for reply 1 (flag 1). Its reply is
                                        // checked for the completion and failure markers.
                                        int instructionSize = instructionListBuffer.size();
                                        byte[] instructionCrc = new byte[instructionSize];
                                        for (int i = 0; i < instructionSize; i++) {
                                            instructionCrc[i] = instructionListBuffer.get(i);
                                        }
                                        DataSend.clearStream(inputStream, receive);
                                        outputStream.write(instructionCrc);
                                        PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(instructionCrc));
                                        received = false;
                                        for (int i = 0; i < 100; i++) {
                                            if (inputStream.available() > 0) {
                                                received = true;
                                                break;
                                            } else {
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (received) {
                                            inputStream.read(receive);
                                            PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(receive));
                                            //未匹配到结果时继续解析返回数据
                                            if (DataCheck.isContainData(receive, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPGRADE_COMPLETE))) {
                                                // On the completion marker the SDK writes a
                                                // confirmation frame first and only then reports
                                                // success. If neither marker matches, the loop
                                                // shifts and parses the same buffer again.
                                                DataSend.clearStream(inputStream, receive);
                                                outputStream.write(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPGRADE_COMPLETE_CONFIRM));
                                                PrintLog.logDebug("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送确认打印机接收完成数据:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPGRADE_COMPLETE_CONFIRM)));
                                                parseCode = 1;
                                                break;
                                            } else if (DataCheck.isContainData(receive, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_UPGRADE_FAILURE))){
                                                // Failure reported by the printer; it is reported
                                                // below as code 6.
                                                parseCode = 4;
                                                break;
                                            }
                                        } else {
                                            parseCode = 3;
                                            break;
                                        }
                                    } else {
                                        parseCode = 3;
                                        break;
                                    }
                                } catch (IOException e) {
                                    // An IOException inside the loop reports code 6, turns the
                                    // heartbeat back on and returns, so the parseCode dispatch
                                    // below is skipped.
                                    e.printStackTrace();
                                    callback.onUpdateAbnormal(6);
                                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                                    return;
                                }
                            }
                            // Turns parseCode into callbacks: success, nothing for a cancel, and
                            // code 6 for both a timeout or bad frame and a reported failure.
                            if (parseCode == 1) {
                                //等待升级过程
                                callback.onUpgradeSuccess();
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                            } else if (parseCode == 2) {
                                //已取消，不回调
                            } else if (parseCode == 3) {
                                callback.onUpdateAbnormal(6);
                                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                            } else if (parseCode == 4) {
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
                } else {
                    callback.onUpdateAbnormal(6);
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                }

            } catch (IOException e) {
                // An IOException in the wait, ready or CRC-frame stage gives code 6 and turns the
                // heartbeat back on.
                e.printStackTrace();
                callback.onUpdateAbnormal(6);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            }
        } else {
            // CRC mismatch: the firmware is never sent.
            callback.onUpdateAbnormal(4);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        }
    }

    /**
     * 解析打印机发送的进度数据，CRC校验 -1校验失败 0传输中 1传输完成
     *
     * @param data 打印机返回数据
     * @param packageTotal 固件数据包总长度
     * @param callback 回调
     * @return 解析结果
     */
    public final int parseProgressFrameCrc(byte[] data, int packageTotal, UpDateDeviceSoftWareCallback callback) {
        // Checks one 13-byte progress frame. It needs a 55 55 9A header, AA AA at bytes 11 and 12,
        // and a 4-byte CRC in bytes 7 to 10 that is computed over bytes 2 to 6. Offset, percent
        // and the 0 or 1 result are worked out as in parseProgressFrameXor, and -1 means any check
        // failed.
        int receiveNumber = -1;
        //计算CRC校验码
        byte[] input = new byte[]{data[2], data[3], data[4], data[5], data[6]};
        // Computed before the header test, so data must have at least 7 bytes even when the frame
        // is not a progress frame. The first four result bytes are compared in order with data[7]
        // to data[10].
        byte[] crcResult = DataGenerator.generateCyclicRedundancyCheckInstruction(input);
        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x9a) {
            //匹配crc校验码
            if (data[11] == (byte) 0xAA && data[12] == (byte) 0xAA && data[7] == crcResult[0] && data[8] ==  crcResult[1] && data[9] ==  crcResult[2] && data[10] ==  crcResult[3]) {
                //计算进度
                int xlen = ByteUtil.byte2int(data[3]) * 256;
                int mlen = ByteUtil.byte2int(data[4]);
                // Same arithmetic as the XOR parser: offset 300 with packageTotal 120000 gives 0.5
                // and a percent of 50.
                double progress = ((xlen + mlen) * 200) / (double) packageTotal;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(progress);
                int percentResult = (int) (progress * 100);
                if (lastProgress != percentResult) {
                    lastProgress = percentResult;
                    //回报进度
                    callback.onUpgradeProgress(String.valueOf(percentResult));
                }
                // Offset×200 below packageTotal asks for more data (0); reaching it asks for the
                // closing instruction (1).
                if (((xlen + mlen) * 200) < packageTotal) {
                    receiveNumber = 0;
                } else {
                    receiveNumber = 1;
                }
            }
        }
        return receiveNumber;
    }

    /**
     * 设置配网信息
     *
     * @param ssid           网络名称
     * @param password       网络密码
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Always -3; no bytes are written.
        return -3;
    }

    /**
     * 设置标签类型
     *
     * @param mode           标签类型
     * @param version        主控固件版本
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setLabelType(int mode, String version, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Accepted modes are 1, 2, 3 and 5; 4, values below 1 and values above 5 return -3 without
        // sending anything.
        if (mode == 4) {
            //不支援
            return -3;
        }
        if (mode > 5) {
            //不支援
            return -3;
        }
        if (mode < 1) {
            //不支援
            return -3;
        }
        if (mode == 5){
            //判断主控固件版本
            if (Double.parseDouble(version) < 2.01) {
                //不支援
                return -3;
            }
        }
        // The result of DataSend is returned unchanged.
        return DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, setterCallback,false);
    }

    /**
     * 设置标签材质
     *
     * @param mode           标签材质
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setLabelMaterial(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        //不支持
        return -3;
    }

    /**
     * 设置打印方式
     *
     * @param mode           模式
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Mode 1 returns 0 without sending any instruction; every other mode returns -3.
        if (mode == 1) {
            return 0;
        }
        return -3;
    }

    /**
     * 设置浓度
     *
     * @param mode           模式
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPrinterDensity(String version, int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Valid densities are 1 to 5 inclusive; for example, 0 or 6 returns -3 before anything is
        // sent.
        if (mode > 5 || mode < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(mode, outputStream, inputStream, setterCallback,false);
    }

    /**
     * 设置速度
     *
     * @param mode           模式
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPrinterSpeed(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        //不支持
        return -3;
    }

    /**
     * 设置语言
     *
     * @param mode           模式
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPrinterLanguage(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Only modes 1 and 2 are sent on to the printer.
        if (mode > 2 || mode < 1) {
            return -3;
        }
        return DataSend.printerLanguageSetterInstructionSend(mode, outputStream, inputStream, setterCallback,false);
    }

    /**
     * 设置自动关机时间
     *
     * @param mode           模式
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPrinterAutoShutDownTime(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // Modes 1 to 4 are sent on; anything else returns -3 without any traffic.
        if (mode > 4 || mode < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(mode, outputStream, inputStream, setterCallback,false);
    }

    /**
     * 恢复打印机出厂设置
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // No parameter check; the reset instruction is always sent through DataSend.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, setterCallback,false);
    }

    /**
     * 设置校准位置
     *
     * @param mode           标签类型
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param setterCallback 回调
     * @return 返回说明 -3不支持
     */
    @Override
    public int setPositioningCalibration(int mode, OutputStream outputStream, InputStream inputStream, Callback setterCallback) {
        // The gate reads the static JCPrinter.printerInfo instead of an argument, so a stored
        // version of 1.13 returns -3. mode is passed on without a range check.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()  < 1.14 ) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(mode, outputStream, inputStream, setterCallback,false);
    }

}
