/*
 * Robolectric shadow for BluetoothSocket in tests: connect() succeeds only while the static
 * printer is set, and the socket reads from and writes to that printer's two streams.
 */
package hk.ralteto.schoolinkdev.printer;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import labelprinter.LabelPrinter;

/**
 * Bluetooth socket whose other end is the stand-in LabelPrinter; without one, connecting fails.
 */
@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket {

    /**
     * Shared by every shadowed socket; volatile so that a value the test thread assigns is seen by
     * other threads.
     */
    public static volatile LabelPrinter printer;

    private boolean connected;

    @Implementation
    protected void connect() throws IOException {
        if (printer == null) {
            throw new IOException("no printer in range");
        }
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    /**
     * Reads the printer field at call time, so it must be set by then.
     */
    @Implementation
    protected InputStream getInputStream() {
        return printer.fromPrinter;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return printer.toPrinter;
    }

    @Implementation
    protected void close() {
        connected = false;
    }
}
