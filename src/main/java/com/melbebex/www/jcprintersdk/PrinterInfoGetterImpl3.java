/*
 * Reads printer facts over a pair of streams for one printer family. Each query sends a request
 * through DataSend, then DataCheck finds the reply body by matching it against the same command
 * bytes that were sent, and decodes it. Version and SN queries return "-1" when no body is found,
 * and the Bluetooth query has two more codes of its own. RFID parameters and printing history come
 * back as maps. The SN decoder's flag depends on the software version held in the shared
 * JCPrinter.printerInfo, so that value should be recorded before the SN is read.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取打印机数据实现类3
 */

public class PrinterInfoGetterImpl3 extends LabelInfoGetter {


    /**
     * Passes the label source type on to the LabelInfoGetter constructor; this class keeps no
     * fields of its own.
     */
    public PrinterInfoGetterImpl3(int labelSourceType) {
        super(labelSourceType);
    }

    /**
     * Fixed capability answers for this family: RFID writing is reported false, while reading
     * successful RFID data and printing history are reported true.
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }


    @Override
    public String getPrinterSoftWareVersion(OutputStream printerOutputStream, InputStream printerInputStream, Callback callback) {
        final byte[] solid = PrinterConstants.cmdShortI;

        int frameBodyLength = 9;
        //获取打印机软件版本
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(printerOutputStream, printerInputStream, solid, frameBodyLength, callback, true);

        // The same command bytes given to the send step are passed here so the parser can locate
        // the matching reply; when no body is found the method returns "-1" instead of decoding.
        byte[] bodyData = DataCheck.parseContainHeadData(data, solid);


        if (bodyData == null) {
            return "-1";
        }
        String softWareInro = DataCheck.checkPrinterSoftWareVersion(bodyData, false);
        return softWareInro;

    }

    @Override
    public String getPrinterHardWareVersion(OutputStream printerOutputStream, InputStream printerInputStream, Callback callback) {
        final byte[] solid = PrinterConstants.cmdShortL;
        int frameBodyLength = 9;
        //获取打印机硬件版本
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(printerOutputStream, printerInputStream, solid, frameBodyLength, callback, true);

        byte[] bodyData = DataCheck.parseContainHeadData(data, solid);


        if (bodyData == null) {
            return "-1";
        }
        String hardWareInro = DataCheck.checkPrinterHardWareVersion(bodyData, false);

        return hardWareInro;
    }

    @Override
    public String getPrinterSn(OutputStream printerOutputStream, InputStream printerInputStream, Callback callback) {
        final byte[] solid = PrinterConstants.cmdShortT;
        int frameBodyLength = 12;
        //获取打印机Sn
        byte[] data = DataSend.printerSnGetterInstructionSend(printerOutputStream, printerInputStream, solid, frameBodyLength, callback, true);
        byte[] bodyData = DataCheck.parseContainHeadData(data, solid);


        if (bodyData == null) {
            return "-1";
        }
        // Firmware below 1.0 (e.g. 0.9) decodes the SN with the flag true, and 1.0 and above use
        // false; the version comes from shared printer state, not from this reply.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            return DataCheck.checkPrinterSn(bodyData, true);
        }
        return DataCheck.checkPrinterSn(bodyData, false);
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream printerOutputStream, InputStream printerInputStream, Callback callback) {
        final byte[] solid = PrinterConstants.cmdShortM;
        int frameBodyLength = 13;
        //获取打印机蓝牙Mac地址
        byte[] data = DataSend.getPrinterBluetoothAddress(printerOutputStream, printerInputStream, solid, frameBodyLength, callback, false);

        // Error markers are checked on the raw reply before any parsing, in this order: a reply
        // containing cmdZeroOne gives "-3" even if it also contains cmdNegSixtyZero, which alone
        // gives "-2"; only after both checks is the body parsed, with "-1" when none is found.
        if (DataCheck.isContainData(data, PrinterConstants.cmdZeroOne)) {
            return "-3";
        }
        if (DataCheck.isContainData(data, PrinterConstants.cmdNegSixtyZero)) {
            return "-2";
        }
        //parseContainHeadData 取出有效数据
        byte[] bodyData = DataCheck.parseContainHeadData(data, solid);
        if (bodyData == null) {
            return "-1";
        }
        String address = DataCheck.checkPrinterMacAddress(bodyData);
        return address;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream printerOutputStream, InputStream printerInputStream, Callback callback, String plateReaderAddress) {
        // Unlike the other queries, no command bytes or frame length are supplied here, and the
        // raw reply goes straight to the decoder that builds the returned map.
        byte[] rfidData = DataSend.printerRFIDInfoGetterInstructionSend(printerOutputStream, printerInputStream, callback, true);
        return DataCheck.checkPrinterRfidParameter(rfidData);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<PrintingHistoryData> rfid = new ArrayList<>();
        // The map gets exactly two entries, a status code and the decoded list, so callers find
        // both keys even when nothing was read.
        HashMap<String, Object> hashMap = new HashMap<>(2);

        byte[] historyBytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips decoding and leaves the list empty, which gives status -1; for
        // example, a reply that decodes to three entries gives status 0 with those three under
        // rfidHistoryMetres.
        if (historyBytes.length > 0) {
            rfid = DataCheck.printingHistoryData(historyBytes, callback, false);
        }

        //获取状态码
        if (rfid.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);

        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }

        hashMap.put("rfidHistoryMetres", rfid);

        return hashMap;
    }
}
