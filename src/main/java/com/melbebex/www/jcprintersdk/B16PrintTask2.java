/*
 * Singleton print task that writes each line of page data to the printer's output stream and then
 * blocks the calling thread for a delay read from that same line's bytes, so sending is paced line
 * by line. Stream errors surface as PrinterException 5632.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintPage.LineData;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class B16PrintTask2 extends PrintTask2 {
    public static B16PrintTask2 getInstance3() {
        if (instance2 == null) {
            synchronized (B16PrintTask2.class) {
                if (instance2 == null) {
                    instance2 = new B16PrintTask2();
                }
            }
        }
        return instance2;
    }

    /**
     * Picks the delay byte by layout: when data[2] is -124 it uses data[6], otherwise data[9]. Any
     * value other than 1 is halved and then incremented, so 10 gives 6, 0 gives 1, and 1 stays 1.
     */
    public final long getDelayTime(LineData lineData) {
        long result = 0;
        if (lineData.data[2] == -124) {
            result = ByteUtil.byte2int(lineData.data[6]);
        } else {
            result = ByteUtil.byte2int(lineData.data[9]);
        }
        if (result != 1) {
            result = result / 2 + 1;
        }
        return result;
    }


    @Override
    public int sendAllowPrintClear(String printJobId, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        return DataSend.allowPrintClearInstructionSend(outputStream, inputStream, callback);
    }

    @Override
    public void writeLine(LineData lineData) {
        try {
            DataSend.writeData(outputStream, lineData.data);
            // The pause runs only after a successful write and is measured in milliseconds.
            SystemClock.sleep(getDelayTime(lineData));
        } catch (IOException exception) {
            LogFileUtils.w("B16PrintTask", "exception in LineData " + exception.getMessage());
            throw new JCPrinter.PrinterException(5632);
        }
    }


    public static B16PrintTask2 instance2;
}
