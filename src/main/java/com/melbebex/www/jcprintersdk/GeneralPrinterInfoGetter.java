/*
 * Queries printers through the general protocol, overriding PrinterInfoGetterImpl so that most
 * reads go straight through DataSend and DataCheck. History and RFID success counts are reported
 * as supported without any version check. RFID reads and RFID writing follow flags stored on the
 * shared JCPrinter.printerInfo. Raw replies are matched against the unsupported and failure
 * responses before parsing, and those matches become -3 and -2 status results.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeneralPrinterInfoGetter extends PrinterInfoGetterImpl {

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A fresh PrinterInfo carries the -3 or -2 status on the early returns, leaving the shared
        // JCPrinter.printerInfo untouched; a normal reply is turned into a PrinterInfo by
        // checkPrinterInformation instead.
        PrinterInfo printerInformation = new PrinterInfo();
        byte[] b = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // Unsupported is tested before failure, so a reply containing both patterns is reported as
        // -3.
        if (DataCheck.isContainData(b, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            printerInformation.setIsSupportGetPrinterInfo(-3);
            return printerInformation;
        } else if (DataCheck.isContainData(b, PrinterConstants.FAILURE_RESPONSE)) {
            printerInformation.setIsSupportGetPrinterInfo(-2);
            return printerInformation;
        }
        return DataCheck.checkPrinterInformation(b, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String fBt) {
        // RFID data is read only when the shared printerInfo reports RFID support; otherwise a
        // seven-key placeholder map with empty strings and -3 values is returned without sending.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> rfidParameter = new HashMap<String, Object>(7);
            rfidParameter.put("RfidUuid", "");
            rfidParameter.put("RfidBarCode", "");
            rfidParameter.put("RfidBatchSerialNumber", "");
            rfidParameter.put("RfidAllPaperMetres", -3);
            rfidParameter.put("RfidUsedPaperMetres", -3);
            rfidParameter.put("RfidConsumablesType", -3);
            rfidParameter.put("RfidDefaultState", -3);
            return rfidParameter;
        }
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false));
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_DENSITY_INSTRUCTION, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_LABEL_TYPE_INSTRUCTION, 8, callback, false);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] b = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Failure is tested before unsupported here, the reverse of getPrinterInformation, so a
        // reply containing both patterns gives -2.
        if (DataCheck.isContainData(b, PrinterConstants.FAILURE_RESPONSE)) {
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres", printingHistoryDataList);
            return map;
        } else if (DataCheck.isContainData(b, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", printingHistoryDataList);
            return map;
        }
        // The status follows the raw reply length: any non-empty reply gives 0 even when parsing
        // yields no entries, and an empty reply gives -1 with an empty list.
        if (b.length > 0) {
            printingHistoryDataList = DataCheck.printingHistoryData(b, callback, false);
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printingHistoryDataList);
        return map;
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_SPEED_INSTRUCTION, 8, callback, false);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state is a fixed -3; nothing is sent.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Returns the flag held on the shared printerInfo, so the answer reflects whatever was
        // last stored on that object.
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
}
