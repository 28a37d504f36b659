/*
 * Answers printer queries for the D11 model by sending fixed instructions over the given output
 * stream, reading the reply from the input stream and parsing it with DataCheck, or by returning
 * fixed values where no instruction is sent. Several answers depend on the shared static
 * JCPrinter.printerInfo. Its hardware and software version numbers decide whether a query is sent
 * at all and how the reply is parsed, so those fields must be filled in before calling
 * getLabelType, getPrinterSn, getPrintingHistory or the RFID success checks. String results are
 * "-1" when a reply cannot be parsed, and "-3" or -3 on paths where nothing is sent or the printer
 * answers with the unsupported response.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class D11PrinterInfoGetter implements PrinterInfoGetter {

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        LogFileUtils.d("D11PrinterInfoGetter",
                "SDK-功能测试-硬件版本号获取-进入D11获取打印机参数信息子类");
        byte[] b = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_HARDWARE_VERSION_INSTRUCTION, 9, callback, true);
        LogFileUtils.d("D11PrinterInfoGetter",
                "SDK-功能测试-硬件版本号获取-D11子类发送指令后返回的数据:" + ByteUtil.toHexLog(b));
        // parseContainHeadData looks for the part of the raw reply that belongs to the same
        // hardware-version instruction that was sent; it yields null when that part is not found,
        // and the method then returns "-1" instead of a version string.
        byte[] rb = DataCheck.parseContainHeadData(b, PrinterConstants.GET_HARDWARE_VERSION_INSTRUCTION);
        LogFileUtils.d("D11PrinterInfoGetter",
                "SDK-功能测试-硬件版本号获取-D11子类返回数据后解析后返回的数据" + ByteUtil.toHexLog(b));
        if (rb == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(rb, true);
    }

    /**
     * 获取打印机参数信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Sends nothing: it sets -3 on the shared JCPrinter.printerInfo and returns that same
        // shared object rather than a new one, so every other holder of printerInfo sees the
        // change.
        JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
        return JCPrinter.printerInfo;
    }

    /**
     * 检测打印机是否支持设置材质
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * 获取打印机软件版本
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] b = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_SOFTWARE_VERSION_INSTRUCTION, 9, callback, true), PrinterConstants.GET_SOFTWARE_VERSION_INSTRUCTION);
        if (b == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(b, true);
    }

    /**
     * 获取标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware versions below 2.0 get no query: the heartbeat is switched on in
        // PrintStateManager and the fixed label type 1 is returned, e.g. version 1.5 returns 1
        // without touching the streams.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return 1;
        } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            // From hardware version 2.0 on, the label type is the int that DataSend reads back
            // from the printer, returned unchanged.
            return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_LABEL_TYPE_INSTRUCTION, 8, callback, false);
        }
        // Reached only when the stored hardware version is NaN, since any other double satisfies
        // one of the two comparisons above.
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        return -1;
    }

    /**
     * 获取打印机SN
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The SN is queried only from software version 2.0 on; below that "-3" is returned and
        // nothing is sent.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }
        byte[] b = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_SN_INSTRUCTION, 12, callback, true), PrinterConstants.GET_SN_INSTRUCTION);
        if (b == null) {
            return "-1";
        }
        // The flag passed to checkPrinterSn follows the software version: true below 8.0 (e.g.
        // 7.5), false from 8.0 on (e.g. 8.0 itself).
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8.0) {
            return DataCheck.checkPrinterSn(b, true);
        } else {
            return DataCheck.checkPrinterSn(b, false);
        }
    }

    /**
     * 获取打印机蓝牙地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] b = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.GET_BLUETOOTH_ADDRESS_INSTRUCTION, 13, callback, false);
        // The raw reply is matched against the unsupported and failure responses before header
        // parsing, so those replies become "-3" and "-2" instead of falling through to the "-1"
        // parse failure.
        if (DataCheck.isContainData(b, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        } else if (DataCheck.isContainData(b, PrinterConstants.FAILURE_RESPONSE)) {
            return "-2";
        }
        byte[] rb = DataCheck.parseContainHeadData(b, PrinterConstants.GET_BLUETOOTH_ADDRESS_INSTRUCTION);
        if (rb == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(rb);
    }

    /**
     * 获取打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_SPEED_INSTRUCTION, 8, callback, false);
    }

    /**
     * 获取浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_DENSITY_INSTRUCTION, 8, callback, false);
    }

    /**
     * 获取打印模式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print mode is a fixed 1 for this model; no instruction is sent.
        return 1;
    }

    /**
     * 获取打印机RFID参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String fBt) {
        HashMap<String, Object> rfidParameter = new HashMap<String, Object>(7);
        // Double.parseDouble throws on a null or non-numeric fBt, so callers must pass a numeric
        // version string; from 3.0 on (e.g. "3.0") the RFID data is read from the printer, below
        // it the fixed map is returned.
        if (Double.parseDouble(fBt) >= 3.0) {
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
        } else {
            // Placeholder map with seven keys: empty strings for the text fields and -3 for every
            // numeric field.
            rfidParameter.put("RfidUuid", "");
            rfidParameter.put("RfidBarCode", "");
            rfidParameter.put("RfidBatchSerialNumber", "");
            rfidParameter.put("RfidAllPaperMetres", -3);
            rfidParameter.put("RfidUsedPaperMetres", -3);
            rfidParameter.put("RfidConsumablesType", -3);
            rfidParameter.put("RfidDefaultState", -3);
        }
        return rfidParameter;
    }


    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Wraps the single map from getPrinterRfidParameter in a one-element list; no further
        // query is sent.
        List<HashMap<String, Object>> hashMapList = new ArrayList<>();
        HashMap<String, Object> rfidParameter = getPrinterRfidParameter(outputStream, inputStream, callback, version);
        hashMapList.add(rfidParameter);
        return hashMapList;
    }

    /**
     * 获取打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_ELECTRICITY_INSTRUCTION, 8, callback, false));
    }

    /**
     * 获取静止自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_AUTO_SHUTDOWN_TIME_INSTRUCTION, 8, callback, true));
    }

    /**
     * 获取网络连接状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state is a fixed -3 for this model; the streams are not used.
        return -3;
    }

    /**
     * 获取打印机语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 检测打印机是否支持获取打印历史
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        // Uses the same 3.27 software-version threshold that getPrintingHistory checks before
        // sending its query.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
    }

    /**
     * 获取打印机成功读取RFID次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // When isSupportGetPrinterSuccessRfid is false, nothing is sent and a three-key map is
        // returned with state -3 and both counts -1.
        if (isSupportGetPrinterSuccessRfid()) {
            return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false));
        }
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("RfidDefaultState", -3);
        map.put("RfidReadTotalNumber", -1);
        map.put("RfidReadSuccessNumber", -1);
        return map;
    }

    /**
     * 获取打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);

        // Below software version 3.27 nothing is sent: the status is -3 and the history list is
        // empty.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", printingHistoryDataList);
            return map;
        }

        byte[] b = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing and keeps the empty list created above.
        if (b.length > 0) {
            printingHistoryDataList = DataCheck.printingHistoryData(b, callback, false);
        }
        // The status follows the parsed list, not the raw bytes: 0 when at least one history entry
        // was parsed, -1 when the reply was empty or parsed to no entries.
        if (printingHistoryDataList.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printingHistoryDataList);
        return map;
    }

    /**
     * 检测打印机是否支持写RFID
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    /**
     * 检测打印机是否支持获取打印机成功次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        // True for software 3.29 up to but not including 3.62, and again from 3.64: e.g. 3.50 and
        // 3.64 give true, while 3.20, 3.62 and 3.63 give false.
        double sv = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        return (sv >= 3.29 && sv < 3.62) || sv >= 3.64;
    }
}
