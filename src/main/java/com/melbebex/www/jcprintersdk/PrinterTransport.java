package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The byte link to a printer that speaks the SDK's own frame protocol.
 */
public interface PrinterTransport {

    /**
     * @return true when the link is up
     */
    boolean open();

    void close();

    /**
     * Reports the current state of the link; a link that dropped by itself can report false
     * without close having been called.
     */
    boolean isOpen();

    /**
     * Meant for reading the printer's replies, while getOutputStream carries the frames sent to
     * it.
     */
    InputStream getInputStream();

    OutputStream getOutputStream();

    /**
     * @return true when the link is open and the device's Bluetooth is on
     */
    boolean isAvailable(Context context);
}
