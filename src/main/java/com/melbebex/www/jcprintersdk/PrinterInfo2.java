/*
 * Reads printer information for one print mode: the label type comes from a query with a fixed
 * instruction and length 8, the print mode is always 2 without asking the printer, and RFID data
 * comes back as two maps, the inherited reading first and then a second RFID block that DataCheck
 * parses.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfo2 extends PrinterInfoGetterImpl3 {
    public PrinterInfo2(int printMode) {
        super(printMode);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterConstants.LABEL_TYPE,
                8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The streams and callback are not used; the printer is not queried.
        return 2;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String rfidVer) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, rfidVer));
        // The second RFID read is sent after the first, and its result is appended at index 1.
        list.add(DataCheck.checkPrinterRfidParameter2(
                DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false)));
        return list;
    }
}
