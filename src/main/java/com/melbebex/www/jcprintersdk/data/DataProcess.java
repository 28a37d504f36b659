package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

/**
 * Reads the printer's unsolicited frames out of a reply: error frames and status frames.
 */
public class DataProcess {

    /**
     * Printer error codes the current page has said it can live with.
     */
    public static volatile byte[] ignoredErrors = new byte[0];

    /**
     * The array itself is stored, not a copy. An empty array ignores no codes.
     */
    public static void setIgnoredErrors(byte[] codes) {
        ignoredErrors = codes;
    }

    /**
     * @return the printer's error code shifted left by 8 when the reply holds an error frame
     * (0x55 0x55 0xDB, length, code, ...), otherwise 0
     */
    public static int parseException(byte[] data) {
        if (data == null) {
            return 0;
        }
        byte[] payload = DataCheck.parseContainHeadData(data, PrinterConstants.errorResponseHead);
        // A code of 0 counts as no error.
        if (payload == null || payload.length == 0 || payload[0] == 0) {
            return 0;
        }
        for (byte ignored : ignoredErrors) {
            if (ignored == payload[0]) {
                return 0;
            }
        }
        // The mask keeps codes of 0x80 and above positive. Example: code 0x85 gives 0x8500.
        return (payload[0] & 0xff) << 8;
    }

    /**
     * Passes a status frame found in the reply to the connection callback (cover, battery,
     * paper).
     */
    public static void electricityChangeProcess(byte[] data, Callback callback) {
        if (data == null || callback == null) {
            return;
        }
        if (DataCheck.isContainData(data, PrinterConstants.ADVANCED_DATA_HEADER)) {
            // The type passed on is whatever was last stored in JCPrinter.printerType.
            DataCheck.parsePrinterAdvancedData(JCPrinter.printerType, 0, data, callback);
        }
    }
}
