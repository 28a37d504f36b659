/*
 * Queries printer density, speed, label type, identity, RFID data and printing history over the
 * given streams. Failure replies become negative codes: -3 when the printer answers that the
 * command is unsupported, -2 on timeout and -1 when nothing usable came back. Support flags either
 * come from the shared JCPrinter.printerInfo or are fixed answers.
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

public class PrinterQueryImpl extends GeneralPrinterInfoGetter {
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportrWriteRfid();
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_DENSITY_COMMAND, 8, callback, false);
    }

    /**
     * Returns -3, the unsupported code, without contacting the printer.
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 此机型不支持此方法
        return -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_SPEED_COMMAND, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.GET_LABEL_TYPE_COMMAND, 8, callback, false);
    }

    /**
     * Unsupported and timeout replies return an otherwise empty PrinterInfo whose only set field
     * is the support flag, -3 or -2. Any other reply is parsed in full.
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo info = new PrinterInfo();

        byte[] response = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);

        // 不支持此命令
        if (DataCheck.isContainData(response, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            info.setIsSupportGetPrinterInfo(-3);
            return info;
        }

        //超时
        if (DataCheck.isContainData(response, PrinterConstants.TIMEOUT_RESPONSE)) {
            info.setIsSupportGetPrinterInfo(-2);
            return info;
        }

        return DataCheck.checkPrinterInformation(response, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printer_version) {
        // Without RFID support no command is sent, and all seven keys are still filled: the
        // strings empty and the numbers -3.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> errorState = new HashMap<>(7);
            errorState.put("RfidUuid", "");
            errorState.put("RfidBarCode", "");
            errorState.put("RfidBatchSerialNumber", "");
            errorState.put("RfidAllPaperMetres", -3);
            errorState.put("RfidUsedPaperMetres", -3);
            errorState.put("RfidConsumablesType", -3);
            errorState.put("RfidDefaultState", -3);
            return errorState;
        }


        byte[] response = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);

        return DataCheck.checkPrinterRfidParameter(response);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The command bytes also serve as the header searched for in the reply, after the
        // unsupported and timeout checks.
        byte[] sendCMD = PrinterConstants.GET_SN_COMMAND;
        byte[] response = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, sendCMD, 12, callback, false);

        // 不支持此命令
        if (DataCheck.isContainData(response, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }

        // 超时
        if (DataCheck.isContainData(response, PrinterConstants.TIMEOUT_RESPONSE)) {
            return "-2";
        }

        byte[] result = DataCheck.parseContainHeadData(response, sendCMD);
        // A reply without that header returns "-1"; this method returns its codes as strings.
        if (result == null) {
            return "-1";
        }

        return DataCheck.checkPrinterSn(result, false);
    }

    /**
     * The result map always holds two keys: a status code and a list that stays empty unless the
     * reply is parsed. Here timeout is checked before unsupported.
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        HashMap<String, Object> result = new HashMap<>(2);
        ArrayList<PrintingHistoryData> printingHistoryDataList = new ArrayList<>();

        byte[] response = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);

        //超时
        if (DataCheck.isContainData(response, PrinterConstants.TIMEOUT_RESPONSE)) {
            result.put("rfidHistoryMetresStatusCode", -2);
            result.put("rfidHistoryMetres", printingHistoryDataList);
            return result;
        }

        //不支持此命令
        if (DataCheck.isContainData(response, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", printingHistoryDataList);
            return result;
        }

        // A reply with bytes is parsed and reported as 0; an empty reply gives -1 with the empty
        // list.
        if (response.length > 0) {
            printingHistoryDataList = DataCheck.printingHistoryData(response, callback, false);

            //获取打印机打印记录成功
            result.put("rfidHistoryMetresStatusCode", 0);
        } else {
            // 返回结果无数据，打印记录为空
            result.put("rfidHistoryMetresStatusCode", -1);
        }

        result.put("rfidHistoryMetres", printingHistoryDataList);
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The heartbeat is switched off for this exchange and switched back on once the reply has
        // been read.
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        byte[] response = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrintStateManager.getInstance().setHeartbeatEnabled(true);

        return DataCheck.getPrinterRfidSuccessTimes(response);
    }

    /**
     * History and RFID success-count queries are both reported as supported without asking the
     * printer.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
}
