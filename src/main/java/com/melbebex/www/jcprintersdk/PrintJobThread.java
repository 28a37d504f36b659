package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Heartbeat of a connected printer: asks for the status frame every interval and reports cover,
 * battery and paper changes. It stays quiet while the PrintStateManager flag is off (a job or a
 * request owns the streams), and reports onHeartDisConnect after three requests in a row get no
 * status frame or the link fails.
 */
public class PrintJobThread implements Runnable {

    /**
     * At a 3000 ms interval, three misses mean at least 9 s without a status frame before
     * onHeartDisConnect.
     */
    public static final int MAX_MISSED = 3;

    public final PrinterTransport transport;
    public volatile Callback callback;
    public final int interval;
    public final int deviceType;
    public volatile boolean connected;

    public PrintJobThread(PrinterTransport transport, Callback callback, int interval, int deviceType) {
        this.transport = transport;
        this.callback = callback;
        this.interval = interval;
        this.deviceType = deviceType;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        int missed = 0;
        // A newer heartbeat replaces this one in JCPrinter.printJobThread.
        while (connected && JCPrinter.printJobThread == this) {
            try {
                // Because the thread sleeps first, the first request goes out one interval after
                // the thread starts.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt ends the heartbeat without reporting a disconnect.
                return;
            }
            // A disconnect or a newer heartbeat may have arrived during the sleep.
            if (!connected || JCPrinter.printJobThread != this) {
                return;
            }
            if (!PrintStateManager.getInstance().isHeartbeatEnabled()) {
                // Misses already counted are kept, not cleared, while the heartbeat is paused.
                continue;
            }
            OutputStream outputStream = transport.getOutputStream();
            InputStream inputStream = transport.getInputStream();
            boolean answered = false;
            if (outputStream != null && inputStream != null) {
                try {
                    byte[] reply = DataSend.repeatRequestAndTimeoutProcessingForHeart(outputStream, inputStream, new byte[64], PrinterConstants.heartbeatCommand);
                    if (DataCheck.isContainData(reply, PrinterConstants.ADVANCED_DATA_HEADER)) {
                        answered = true;
                        DataCheck.parsePrinterAdvancedData(deviceType, 0, reply, callback);
                    }
                } catch (IOException e) {
                    // A broken link jumps straight to the limit, so the increment below reports
                    // the disconnect at once unless a job has taken the streams meanwhile.
                    missed = MAX_MISSED;
                }
            } else {
                missed = MAX_MISSED;
            }
            // A job may have taken the streams while the request was out; its replies are not
            // counted against the printer.
            if (answered || !PrintStateManager.getInstance().isHeartbeatEnabled()) {
                missed = 0;
            } else if (++missed >= MAX_MISSED) {
                connected = false;
                // connected is cleared first, so isConnected already returns false inside the
                // callback, which runs on this thread.
                callback.onHeartDisConnect();
                return;
            }
        }
    }
}
