/*
 * Reads information from one family of printers on top of LabelInfoGetter. Each query sends a
 * fixed command through DataSend over the given streams, and DataCheck turns the reply into an
 * int, a string result code or a map. String queries return "-1", "-2" or "-3" on failure instead
 * of throwing. This class also reports that printing history and successful-RFID queries are
 * supported.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PrinterInfoGetterImpl2 extends LabelInfoGetter {

    public PrinterInfoGetterImpl2(int printerType) {
        super(printerType);
    }

    /**
     * 类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The int produced by DataSend for the label type command is returned unchanged.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_CMD, 8, callback, false);
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取蓝牙MAC地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bluetoothAddress = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterConstants.BLUETOOTH_ADDRESS_CMD, 13, callback, false);
        // Replies are checked in order. An invalid response gives "-3" and an error response gives
        // "-2". A reply without the command's header gives "-1". Otherwise the payload after the
        // header becomes the MAC address string.
        if (DataCheck.isContainData(bluetoothAddress, PrinterConstants.RESPONSE_INVALID)) {
            return "-3";
        } else if (DataCheck.isContainData(bluetoothAddress, PrinterConstants.RESPONSE_ERROR)) {
            return "-2";
        }
        byte[] addressData = DataCheck.parseContainHeadData(bluetoothAddress, PrinterConstants.BLUETOOTH_ADDRESS_CMD);
        if (addressData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(addressData);
    }

    /**
     * 获取打印机的RFID参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String service) {
        // The raw RFID reply goes straight to DataCheck, which builds the result map. The service
        // argument plays no part in the result.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
    }

    /**
     * 序列号
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // If the SN command's header cannot be found in the reply, the result is "-1". Otherwise
        // checkPrinterSn formats the payload, with 5 as its extra argument.
        byte[] snData = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterConstants.SN_CMD, 12, callback, true), PrinterConstants.SN_CMD);
        if (snData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(snData, 5);
    }

    /**
     * 获取打印机打印历史（打印历史总米数）
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> printingHistoryData = new ArrayList<>();
        // The map always holds rfidHistoryMetresStatusCode and rfidHistoryMetres. The status code
        // is 0 when at least one history entry was parsed and -1 otherwise.
        HashMap<String, Object> printingHistoryDataMap = new HashMap<>(2);
        byte[] instructionBackBytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing, so the list stays empty and the status code becomes -1.
        if (instructionBackBytes.length > 0) {
            printingHistoryData = DataCheck.printingHistoryData(instructionBackBytes, callback, false);
        }
        if (printingHistoryData.size() > 0){
            printingHistoryDataMap.put("rfidHistoryMetresStatusCode", 0);
        }else {
            printingHistoryDataMap.put("rfidHistoryMetresStatusCode", -1);
        }
        printingHistoryDataMap.put("rfidHistoryMetres", printingHistoryData);
        return printingHistoryDataMap;
    }
}
