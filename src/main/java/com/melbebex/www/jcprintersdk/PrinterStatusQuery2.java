/*
 * Printer queries that send a fixed instruction through DataSend and turn the reply into a result
 * with DataCheck. String results use "-3", "-2" and "-1" as failure codes. The history query wraps
 * its list in a map with a status code. This getter also reports support for the RFID success
 * count and printing history queries.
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

public class PrinterStatusQuery2 extends LabelInfoGetter {

    public PrinterStatusQuery2(int deviceType) {
        super(deviceType);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns DataSend's int directly, passing 8 and the false flag; this query does no
        // DataCheck parsing.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE_INSTRUCTION,
                8, callback, false);
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.MAC_ADDRESS_INSTRUCTION;
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, instruction, 13, callback, false);
        // Busy is tested before data error, so a reply holding both markers yields "-3".
        if (DataCheck.isContainData(data, PrinterConstants.DEVICE_BUSY)) {
            return "-3";
        }
        if (DataCheck.isContainData(data, PrinterConstants.DATA_ERROR)) {
            return "-2";
        }

        // The header is stripped only after both error checks pass; a null result maps to "-1"
        // before any address formatting.
        byte[] macAddress = DataCheck.parseContainHeadData(data, instruction);
        if (macAddress == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(macAddress);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String equipmentModel) {
        // Passes the true flag, unlike the address query, and hands the raw reply to DataCheck
        // with no busy or error check first.
        byte[] getRfidParameterBuffer = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true);
        return DataCheck.checkPrinterRfidParameter(getRfidParameterBuffer);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] instruction = PrinterConstants.SN_INSTRUCTION;
        byte[] data = DataSend.printerSnGetterInstructionSend(outputStream,
                inputStream, instruction, 12, callback, true);
        // Unlike the address query, there is no busy or error marker check here; a null result
        // from header parsing yields "-1".
        byte[] serialNumber = DataCheck.parseContainHeadData(data, instruction);
        if (serialNumber == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(serialNumber, 5);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> maps = new HashMap<>(2);
        byte[] getHistroyBuffer = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing, which leaves the list empty so the status becomes -1.
        if (getHistroyBuffer.length > 0) {
            rfidHistoryMetres = DataCheck.printingHistoryData(getHistroyBuffer, callback, false);
        }
        if (rfidHistoryMetres.size() > 0) {
            maps.put("rfidHistoryMetresStatusCode", 0);
        } else {
            maps.put("rfidHistoryMetresStatusCode", -1);
        }
        // The list is stored even when empty, so callers always find both keys.
        maps.put("rfidHistoryMetres", rfidHistoryMetres);
        return maps;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }
}
