/*
 * Answers printer-information queries by sending one command per query through DataSend and
 * decoding the reply with DataCheck. Failures come back as -3 for an unsupported reply, -2 for a
 * communication error and -1 when the expected header is missing; the String getters return these
 * as strings. Print mode, language, speed, network state and the combined info object return fixed
 * values without contacting the printer. The history query and the support flags for history and
 * RFID success counts require a stored firmware version of at least 1.19.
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

public class PrinterInfoGetterImpl implements PrinterInfoGetter {

    /**
     * Asks whether the printer is busy first, and returns a -2 or -1 busy code without sending the
     * shutdown-time query. Any other busy result lets the query go ahead, and checkPrinterInfo
     * decodes the reply.
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result;
        int checkBusyCode = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);

        if (checkBusyCode == -2) {
            return -2;
        }
        if (checkBusyCode == -1) {
            return checkBusyCode;
        }

        byte[] bytes = DataSend.printerAutoShutDownTimeGetterInstructionSend(
                outputStream, inputStream, PrinterConstants.AUTO_SHUTDOWN_TIME_COMMAND, 8, callback, false);
        result = DataCheck.checkPrinterInfo(6, bytes);
        return result;
    }

    /**
     * Returns the helper's int directly, so any status mapping for label type, and likewise
     * density below, happens inside DataSend.
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.LABEL_TYPE_COMMAND, 8, callback, false);
    }

    /**
     * Checks run in a fixed order: an unsupported marker wins over a communication error. Only
     * then is the payload located, using the command bytes as its header, and a missing header
     * gives "-1".
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String result;
        byte[] content = PrinterConstants.BLUETOOTH_ADDRESS_COMMAND;
        byte[] bytes = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, content, 13, callback, false);
        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            result = "-3";
            return result;
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.COMMUNICATION_ERROR_RESPONSE)) {
            result = "-2";
            return result;
        }
        byte[] bytes1 = DataCheck.parseContainHeadData(bytes, content);
        if (bytes1 == null) {
            result = "-1";
        } else {
            result = DataCheck.checkPrinterMacAddress(bytes1);
        }
        return result;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.DENSITY_COMMAND, 8, callback, false);
    }

    /**
     * Turns the heartbeat off before the exchange; this method does not turn it back on.
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        int result;
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        byte[] bytes = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.ELECTRICITY_COMMAND, 8, callback, false);
        result = DataCheck.checkPrinterInfo(9, bytes);
        return result;
    }

    /**
     * Uses the same check order and "-3", "-2", "-1" strings as the Bluetooth address query, then
     * decodes with the boolean argument fixed to false.
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String result;
        byte[] content = PrinterConstants.HARDWARE_VERSION_COMMAND;
        byte[] bytes = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream,
                content, 9, callback, false);
        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            result = "-3";
            return result;
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.COMMUNICATION_ERROR_RESPONSE)) {
            result = "-2";
            return result;
        }
        bytes = DataCheck.parseContainHeadData(bytes, content);
        if (bytes == null) {
            result = "-1";
        } else {
            result = DataCheck.checkPrinterHardWareVersion(bytes, false);
        }
        return result;
    }

    /**
     * Reports the combined info query as unsupported (-3) without any printer traffic.
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    /**
     * Wraps the single reply in a one-element list; batchNumber is passed along, but
     * getPrinterRfidParameter does not use it.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String batchNumber) {
        List<HashMap<String, Object>> resultList = new ArrayList<>();
        HashMap<String, Object> result = getPrinterRfidParameter(outputStream, inputStream, callback, batchNumber);
        resultList.add(result);
        return resultList;
    }

    /**
     * Material setting and RFID writing are reported as unsupported without asking the printer.
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    /**
     * Compares the firmware version as a number, so 1.2 passes and 1.18 does not.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return ((JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()) >= 1.19) ? true : false;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return ((JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()) >= 1.19) ? true : false;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String batchNumber) {
        byte[] bytes = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(bytes);
    }

    /**
     * The heartbeat is paused only for the duration of this one exchange.
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrintStateManager manager = PrintStateManager.getInstance();
        manager.setHeartbeatEnabled(false);
        byte[] bytes = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        manager.setHeartbeatEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(bytes);
    }

    /**
     * Uses the same "-3", "-2", "-1" handling. The decode flag depends on the firmware version
     * already stored in JCPrinter.printerInfo, so the result varies with that stored value.
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String result;
        byte[] content = PrinterConstants.SN_COMMAND;
        byte[] bytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, content, 12, callback, false);
        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            result = "-3";
            return result;
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.COMMUNICATION_ERROR_RESPONSE)) {
            result = "-2";
            return result;
        }
        bytes = DataCheck.parseContainHeadData(bytes, content);
        if (bytes == null) {
            result = "-1";
        } else {

            //2.0.0以下固件
            if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
                result = DataCheck.checkPrinterSn(bytes, true);
            } else {
                result = DataCheck.checkPrinterSn(bytes, false);
            }
        }
        return result;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String result;
        byte[] content = PrinterConstants.SOFTWARE_VERSION_COMMAND;
        byte[] bytes = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, content, 9, callback, false);
        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            result = "-3";
            return result;
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.COMMUNICATION_ERROR_RESPONSE)) {
            result = "-2";
            return result;
        }
        bytes = DataCheck.parseContainHeadData(bytes, content);
        if (bytes == null) {
            result = "-1";
        } else {
            result = DataCheck.checkPrinterSoftWareVersion(bytes, false);
        }
        return result;
    }

    /**
     * Always returns a map with a status code and a list, and the list is empty unless the code is
     * 0. Firmware below 1.19 yields -3 without contacting the printer. Here a communication error
     * is checked before the unsupported marker, the reverse of the String getters, and an empty
     * reply gives -1.
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> logDataArrayList = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        if ((JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()) < 1.19) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", logDataArrayList);
            return hashMap;
        }
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);


        if (DataCheck.isContainData(bytes, PrinterConstants.COMMUNICATION_ERROR_RESPONSE)) {
            hashMap.put("rfidHistoryMetresStatusCode", -2);
            hashMap.put("rfidHistoryMetres", logDataArrayList);
            return hashMap;
        }
        if (DataCheck.isContainData(bytes, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", logDataArrayList);
            return hashMap;
        }

        if (bytes.length > 0) {
            logDataArrayList = DataCheck.printingHistoryData(bytes, callback, false);
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", logDataArrayList);
        return hashMap;
    }

    /**
     * Fixed answers with no printer traffic: mode 1, and -3 (not supported) for language and speed
     * below.
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // These printers have no network; -3 means not supported.
        return -3;
    }


}
