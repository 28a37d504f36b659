/*
 * Adapts the B16PrintTask flow for label printing with a lazily created shared instance, a
 * print-clear request gated on firmware version, and a readiness check that turns failure codes
 * into exceptions. checkPrinterReady passes the task's stored firmware version, streams and
 * callback to allowPrintClear, so those must be set before it runs. endJob marks jobEnded before
 * handing over to the parent.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LabelPrintTask extends B16PrintTask {
    public static LabelPrintTask instance;

    public LabelPrintTask() {
        new ArrayList<>();
    }

    public static LabelPrintTask getInstance12() {
        if (instance == null) {
            synchronized (com.melbebex.www.jcprintersdk.LabelPrintTask.class) {
                if (instance == null) {
                    instance = new com.melbebex.www.jcprintersdk.LabelPrintTask();
                }
            }
        }
        return instance;
    }

    @Override
    public int allowPrintClear(String mFirmwareVersion, OutputStream outputStream, InputStream inputStream,
                               com.melbebex.www.jcprintersdk.callback.PrintCallback callback) {
        // The firmware string must parse as a number: "3.1" sends the clear request, "2.9" returns
        // 0 without touching the printer, and a non-numeric string makes parseDouble throw
        // NumberFormatException.
        if (Double.parseDouble(mFirmwareVersion) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(outputStream, inputStream,
                    callback);
        }
        return 0;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream,
                          com.melbebex.www.jcprintersdk.callback.PrintCallback callback) {
        jobEnded = 1;
        return super.endJob(outputStream, inputStream, callback);
    }

    @Override
    public void checkPrinterReady() {
        int ret = allowPrintClear(firmwareVersion, outputStream,
                inputStream, callback);
        // Only -3 and -1 raise here; the 0 that older firmware gets, and any other code, passes
        // without error.
        if (ret == -3 || ret == -1) {
            throw new JCPrinter.PrinterException(ret);
        }
    }

}
