/*
 * Answers printer information queries by sending one fixed command per query through DataSend and
 * decoding the reply with DataCheck. Each method takes the caller's streams and callback, and the
 * class keeps no state of its own. Several integer getters pass the raw reply to
 * DataCheck.checkPrinterInfo with a per-query selector. The string getters first map an
 * unsupported reply to "-3", a failure reply to "-2" where checked, and a reply that fails header
 * parsing to "-1". RFID and history queries return maps read by key name, and the is... methods
 * report fixed capabilities.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoGetterImpl4 implements PrinterInfoGetter {

    @Override
    public int getAutoShutDownTime(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_AUTO_SHUTDOWN_TIME_INSTRUCTION;
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(os, is, sendCmd, 8, callback, false));
    }

    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_LABEL_TYPE_INSTRUCTION;
        // Unlike getAutoShutDownTime, the int comes straight from DataSend without a
        // DataCheck.checkPrinterInfo pass.
        return DataSend.printerLabelGetterInstructionSend(os, is, sendCmd, 8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_PRINT_MODE_INSTRUCTION;
        return DataCheck.checkPrinterInfo(13, DataSend.getPrinterPrintMode(os, is, sendCmd, 8, callback, false));
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_BLUETOOTH_ADDRESS_INSTRUCTION;
        byte[] resp = DataSend.getPrinterBluetoothAddress(os, is, sendCmd, 13, callback, false);
        // The unsupported and failure markers are tested before header parsing, so either one
        // takes precedence over decoding the address.
        if (DataCheck.isContainData(resp, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        } else if (DataCheck.isContainData(resp, PrinterConstants.FAILURE_RESPONSE)) {
            return "-2";
        }
        resp = DataCheck.parseContainHeadData(resp, sendCmd);
        if (resp == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(resp);
    }

    @Override
    public int getPrinterDensity(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_DENSITY_INSTRUCTION;
        return DataSend.printerDensityGetterInstructionSend(os, is, sendCmd, 8, callback, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_ELECTRICITY_INSTRUCTION;
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(os, is, sendCmd, 8, callback, false));
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_HARDWARE_VERSION_INSTRUCTION;
        byte[] resp = DataSend.printerHardWareVersionGetterInstructionSend(os, is, sendCmd, 9, callback, false);
        // No unsupported or failure check is made here; any reply that fails header parsing
        // returns "-1".
        resp = DataCheck.parseContainHeadData(resp, sendCmd);
        if (resp == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(resp, false);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] resp = DataSend.getPrinterInformation(os, is, callback, false);
        // For unsupported (-3) or failure (-2) replies, only the support flag is set on the
        // returned object, and all other fields keep PrinterInfo's defaults.
        if (DataCheck.isContainData(resp, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        } else if (DataCheck.isContainData(resp, PrinterConstants.FAILURE_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(resp, false);
    }

    @Override
    public int getPrinterLanguage(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_LANGUAGE_INSTRUCTION;
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(os, is, sendCmd, 8, callback, false));
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String barcodeOrUuid) {
        byte[] resp = DataSend.printerRFIDInfoGetterInstructionSend(os, is, callback, true);
        HashMap<String, Object> data = DataCheck.checkPrinterRfidParameter(resp);

        // When RfidDefaultState is 0, both metre counts are multiplied by 10, so a decoded 12
        // becomes 120; any other state leaves them as decoded. The (int) casts throw if a value is
        // not an Integer.
        if (data.containsKey("RfidDefaultState")) {
            if ((int) data.get("RfidDefaultState") == 0) {
                if (data.containsKey("RfidAllPaperMetres")) {
                    data.put("RfidAllPaperMetres", (int) data.get("RfidAllPaperMetres") * 10);
                }
                if (data.containsKey("RfidUsedPaperMetres")) {
                    data.put("RfidUsedPaperMetres", (int) data.get("RfidUsedPaperMetres") * 10);
                }
            }
        }

        return data;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream os, InputStream is, Callback callback, String barcodeOrUuid) {
        // Wraps the single result, so callers that expect a list always get exactly one element.
        List<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> data = getPrinterRfidParameter(os, is, callback, barcodeOrUuid);
        list.add(data);
        return list;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        byte[] resp = DataSend.getPrinterRfidSuccessTimes(os, is, callback, false);
        return DataCheck.getPrinterRfidSuccessTimes(resp);
    }

    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_SN_INSTRUCTION;
        byte[] resp = DataSend.printerSnGetterInstructionSend(os, is, sendCmd, 12, callback, false);
        // Only the unsupported marker is checked; a failure reply goes on to header parsing.
        if (DataCheck.isContainData(resp, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        resp = DataCheck.parseContainHeadData(resp, sendCmd);
        if (resp == null) {
            return "-1";
        }
        // Reads the static JCPrinter.printerInfo, which must already be set. A software version
        // number below 1 selects the true mode of checkPrinterSn.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1) {
            return DataCheck.checkPrinterSn(resp, true);
        }
        return DataCheck.checkPrinterSn(resp, false);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_SOFTWARE_VERSION_INSTRUCTION;
        byte[] resp = DataSend.printerSoftWareVersionGetterInstructionSend(os, is, sendCmd, 9, callback, false);
        if (DataCheck.isContainData(resp, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        resp = DataCheck.parseContainHeadData(resp, sendCmd);
        if (resp == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(resp, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream os, InputStream is, Callback callback) {
        byte[] sendCmd = PrinterConstants.GET_SPEED_INSTRUCTION;
        return DataSend.printerSpeedGetterInstructionSend(os, is, sendCmd, 8, callback, false);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {

        List<PrintingHistoryData> printingHistoryData = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(os, is, callback, true);
        // An empty reply skips parsing, so the list stays empty and the status code becomes -1.
        if (bytes.length > 0) {
            printingHistoryData = DataCheck.printingHistoryData(bytes, callback, true);
        }

        // Status 0 means at least one history record was decoded, and -1 covers both an empty
        // reply and a reply that decoded to nothing. The list is stored under rfidHistoryMetres in
        // both cases.
        if (printingHistoryData.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printingHistoryData);
        return map;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // RFID writing is reported only for printerType 2050 and 2052, read from the static
        // JCPrinter.printerType.
        if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
            return true;
        }
        return false;
    }

    @Override
    public int getPrinterNetworkState(OutputStream os, InputStream is, Callback callback) {
        // Returns the constant -3, the value the string getters here use for an unsupported reply;
        // no command is sent and the streams are ignored.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return true;
    }


    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }
}
