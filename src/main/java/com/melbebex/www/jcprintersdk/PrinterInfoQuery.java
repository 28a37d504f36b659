/*
 * Asks the printer for its Bluetooth address, general information, serial number and hardware
 * version, and turns each reply into a result the caller can test. The string queries return "-3"
 * when the reply contains the unsupported marker, "-2" when it contains the failure marker, and
 * "-1" when no reply part can be found under the instruction's header. Replies that pass are
 * handed to DataCheck for parsing. Every query works on the caller's streams and callback, and
 * false is passed as the final argument each time.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterInfoQuery extends AbstractPrinterInfoQuery {
    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream in, Callback callback) {
        byte[] data = DataSend.getPrinterBluetoothAddress(os, in, PrinterConstants.GET_BLUETOOTH_ADDRESS_INSTRUCTION, 13, callback, false);
        // The unsupported marker is checked before the failure marker, so a reply containing both
        // returns "-3".
        if (DataCheck.isContainData(data, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        if (DataCheck.isContainData(data, PrinterConstants.FAILURE_RESPONSE)) {
            return "-2";
        }
        // Only a reply containing the instruction's own header is parsed as an address; anything
        // else falls through to "-1".
        byte[] dataContainHead = DataCheck.parseContainHeadData(data, PrinterConstants.GET_BLUETOOTH_ADDRESS_INSTRUCTION);
        if (dataContainHead != null) {
            return DataCheck.checkPrinterMacAddress(dataContainHead);
        }
        return "-1";
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream in, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();

        //返回打印机信息
        byte[] printerInfoData = DataSend.getPrinterInformation(os, in, callback, false);
        if (DataCheck.isContainData(printerInfoData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(printerInfoData, PrinterConstants.FAILURE_RESPONSE)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        printerInfo = DataCheck.checkPrinterInformation(printerInfoData, false);

        return printerInfo;
    }

    @Override
    public String getPrinterSn(OutputStream os, InputStream in, Callback callback) {
        // This reads the cached JCPrinter.printerInfo, which must already be filled in; a version
        // below 2.0 returns "-3" without sending anything. The reply is never checked for the
        // failure marker.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }
        byte[] SnData = DataSend.printerSnGetterInstructionSend(os, in, PrinterConstants.GET_SN_INSTRUCTION, 12, callback, false);
        if (DataCheck.isContainData(SnData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return "-3";
        }
        byte[] dataContainHead = DataCheck.parseContainHeadData(SnData, PrinterConstants.GET_SN_INSTRUCTION);
        if (dataContainHead != null) {
            return DataCheck.checkPrinterSn(dataContainHead, false);
        }
        return "-1";
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream os, InputStream in, Callback callback) {
        // Neither marker is checked here, so any reply without the expected header ends as "-1".
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(os, in, PrinterConstants.GET_HARDWARE_VERSION_INSTRUCTION, 9, callback, false);
        byte[] dataContainHead = DataCheck.parseContainHeadData(data, PrinterConstants.GET_HARDWARE_VERSION_INSTRUCTION);
        if (dataContainHead != null) {
            return DataCheck.checkPrinterHardWareVersion(dataContainHead, false);
        }
        return "-1";
    }
}
