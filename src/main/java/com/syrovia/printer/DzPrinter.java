package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.StateMachine;
import com.syrovia.data.DataPacket;
import com.syrovia.lpapi.LPAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A Detong printer reached over classic Bluetooth (a PrinterConnection) or BLE (a
 * DzBluetoothLePrinter). It speaks DataPackets:
 * <ul>
 * <li>0x01 asks for the printer's details; the printer answers 0x81 with dpi (2 bytes), print
 * width in millimetres, then serial number, hardware version, software version and MAC address,
 * each as a length byte and ASCII text;</li>
 * <li>0x10 starts a page (width and height in dots, 2 bytes each, gap type, density), 0x11 sends
 * one row (row number, 2 bytes, then the dots, most significant bit first, 1 prints), 0x12 ends
 * the page and 0x13 cancels the job;</li>
 * <li>the printer reports a page with 0x90: 3 printed, or 4 and the failure reason (its
 * PrintFailReason ordinal plus one).</li>
 * </ul>
 */
public final class DzPrinter implements IDzPrinter {

    /**
     * Also accept printers listed by name for the LSPP link (BluetoothUtils).
     */
    public static boolean lsppEnabled = false;

    private static final byte CMD_INFO = 0x01;
    public static final byte CMD_PAGE_START = 0x10;
    public static final byte CMD_ROW = 0x11;
    public static final byte CMD_PAGE_END = 0x12;
    public static final byte CMD_CANCEL = 0x13;
    private static final byte REPLY_INFO = (byte) 0x81;
    private static final byte REPLY_PROGRESS = (byte) 0x90;

    public final LPAPI.Callback callback;
    public volatile PrinterConnection connection;
    public volatile DzBluetoothLePrinter blePrinter;
    public volatile PrinterAddress address;
    public volatile PrinterState state = PrinterState.Disconnected;
    public final PrinterInfo printerInfo = new PrinterInfo();
    public final IDzPrinter2.PrinterParam printerParam = new IDzPrinter2.PrinterParam();
    public final BluetoothUtils.PrinterConfig printerConfig = new BluetoothUtils.PrinterConfig();
    /**
     * Status the printer last sent as a one-byte command (0 ready).
     */
    public volatile int printerState = 0;

    /**
     * Receives the BLE link's write results.
     */
    public final StateMachine handler = new StateMachine("DzPrinter") {
        // Every message counts as a write result, with non-zero arg meaning success. Returning 1
        // stops it at this state.
        @Override
        public int processMessage(int state, int msg, int arg, Object param) {
            synchronized (writeLock) {
                writeOk = arg != 0;
                writeDone = true;
                writeLock.notifyAll();
            }
            return 1;
        }
    };
    private final Object writeLock = new Object();
    private boolean writeDone;
    private boolean writeOk;

    public DzPrinter(LPAPI.Callback callback) {
        this.callback = callback;
        // In state 0, sendMessage offers messages to no state. Without this transition, write
        // results would never reach processMessage.
        handler.transitionTo(1);
    }

    /**
     * Opens the link to the printer at the address and asks for its details.
     *
     * @return true when the link is up (BLE: when the connection has been started)
     */
    public boolean Z(PrinterAddress printerAddress, Object param) {
        // Any earlier link is closed first, so a new link never runs beside an old one.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || printerAddress == null || printerAddress.macAddress == null) {
            return false;
        }
        address = printerAddress;
        BluetoothDevice device;
        try {
            // getRemoteDevice rejects a malformed MAC address with IllegalArgumentException.
            device = adapter.getRemoteDevice(printerAddress.macAddress);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (printerAddress.addressType == AddressType.BLE) {
            blePrinter = new DzBluetoothLePrinter(DzApplication.getContext(), this);
            blePrinter.connect(device);
            // Returns before the BLE link is up. Later progress arrives through
            // onLinkStateChanged.
            return true;
        }
        changeState(PrinterState.Connecting);
        try {
            // Discovery is cancelled because it slows an RFCOMM connect.
            adapter.cancelDiscovery();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
            // Blocks until the socket connects or fails, so Z must not run on the main thread.
            socket.connect();
            connection = new PrinterConnection(this, socket);
        } catch (IOException | SecurityException e) {
            changeState(PrinterState.Disconnected);
            return false;
        }
        // The state is Connected2 until the printer answers the details request.
        onLinkStateChanged(PrinterState.Connected2);
        return true;
    }

    @Override
    public PrinterState l0() {
        return state;
    }

    public boolean isConnected() {
        // Printing counts as connected. Connecting does not.
        return state == PrinterState.Connected || state == PrinterState.Connected2 || state == PrinterState.Printing;
    }

    public void close() {
        // Fields are cleared before closing, so events from the closing link no longer match
        // isCurrentConnection or blePrinter.
        PrinterConnection current = connection;
        connection = null;
        if (current != null) {
            current.close();
        }
        DzBluetoothLePrinter ble = blePrinter;
        blePrinter = null;
        if (ble != null) {
            ble.closeGatt();
        }
        if (state != PrinterState.Disconnected) {
            changeState(PrinterState.Disconnected);
        }
    }

    /**
     * Sends the packet over the open link; a BLE write waits up to 10 s for its result.
     */
    public boolean send(DataPacket packet) {
        byte[] bytes = packet.toBytes();
        PrinterConnection current = connection;
        // The classic link wins. BLE is used only when no socket connection is set.
        if (current != null) {
            return current.write(bytes);
        }
        DzBluetoothLePrinter ble = blePrinter;
        if (ble == null) {
            return false;
        }
        synchronized (writeLock) {
            // Reset before the write, so a result left from an earlier write is not taken for this
            // one.
            writeDone = false;
            if (!ble.writeData(bytes, bytes.length)) {
                return false;
            }
            long end = System.currentTimeMillis() + 10000;
            // Waits in 100 ms steps, for 10 s at most. processMessage's notifyAll ends the wait
            // early. With no result by then, the write counts as failed.
            while (!writeDone && System.currentTimeMillis() < end) {
                try {
                    writeLock.wait(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return writeDone && writeOk;
        }
    }

    /**
     * A link came up (Connected2: details still to come), went down, or is being made.
     */
    public void onLinkStateChanged(PrinterState linkState) {
        if (linkState == PrinterState.Connected || linkState == PrinterState.Connected2) {
            changeState(PrinterState.Connected2);
            // Details are asked for at once. Their 0x81 reply moves the state to Connected.
            send(new DataPacket(CMD_INFO, new byte[0]));
        } else {
            changeState(linkState);
        }
    }

    public boolean isCurrentConnection(PrinterConnection current) {
        return current != null && current == connection;
    }

    public void onPackageReceived(DataPacket packet) {
        onDataReceived(packet);
    }

    public void onDataReceived(DataPacket packet) {
        if (packet.command == REPLY_INFO) {
            parseInfo(packet.data);
            changeState(PrinterState.Connected);
        } else if (packet.command == REPLY_PROGRESS && packet.data.length > 0) {
            // Any 0x90 report ends Printing, whether the page succeeded or failed.
            setPrinting(false);
            if (packet.data[0] == 3) {
                callback.onPrintProgress(address, null, PrintProgress.Success, null);
            } else {
                // Wire value 1 is the first PrintFailReason, so 5 gives reasons[4]. A 0, a missing
                // byte or a value past the last reason gives Other.
                int reason = packet.data.length > 1 ? (packet.data[1] & 0xff) - 1 : -1;
                PrintFailReason[] reasons = PrintFailReason.values();
                callback.onPrintProgress(address, null, PrintProgress.Failed,
                        reason >= 0 && reason < reasons.length ? reasons[reason] : PrintFailReason.Other);
            }
        }
    }

    /**
     * A text line from the printer carries nothing the SDK uses.
     */
    public void onTextReceived(PrinterConnection current) {
    }

    public void onConnectionLost() {
        connection = null;
        // Only the classic link is cleared. blePrinter is left as it is.
        changeState(PrinterState.Disconnected);
    }

    /**
     * @return the connected printer's address when it is the one asked for
     */
    public PrinterAddress getPrinterAddress(Object filter, String macAddress) {
        PrinterAddress current = address;
        // The MAC compare ignores case. A null macAddress never matches.
        if (current != null && current.macAddress != null && current.macAddress.equalsIgnoreCase(macAddress)) {
            return current;
        }
        return null;
    }

    /**
     * Passes a discovery (with signal strength) on to the callback.
     */
    public void onProgress(GeneralProgress progress, Object info) {
        callback.onProgressInfo(ProgressInfo.PrinterFound, info);
    }

    /**
     * The printer's status byte changed; a busy or error status while printing fails the page.
     */
    public void notifyChange(int flags) {
        // Only printerState is checked. flags play no part.
        if (printerState != 0 && state == PrinterState.Printing) {
            callback.onPrintProgress(address, null, PrintProgress.Failed, PrintFailReason.Other);
        }
    }

    public void setPrinting(boolean printing) {
        // Applies only while a link is up, so a late report cannot lift Disconnected back to
        // Connected.
        if (isConnected()) {
            changeState(printing ? PrinterState.Printing : PrinterState.Connected);
        }
    }

    private void changeState(PrinterState newState) {
        // Repeats are dropped, so the callback hears each state once per change.
        if (state == newState) {
            return;
        }
        state = newState;
        callback.onStateChange(address, newState);
    }

    private void parseInfo(byte[] data) {
        // Fewer than 3 bytes leave the earlier details untouched.
        if (data.length < 3) {
            return;
        }
        // dpi is big-endian, so 0x00 0xCB gives 203.
        printerInfo.o = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        printerInfo.p = data[2] & 0xff;
        printerParam.dpi = (short) printerInfo.o;
        printerConfig.dpi = printerInfo.o;
        // Millimetres times dots per millimetre. 48 mm at 203 dpi gives 9744 / 25.4 = 383.6, kept
        // as 383.
        printerParam.pageWidth = (short) (printerInfo.p * printerInfo.o / 25.4);
        String[] texts = new String[4];
        int index = 3;
        for (int i = 0; i < texts.length && index < data.length; i++) {
            // Each text is a length byte and that many bytes. A length running past the data is
            // cut at its end.
            int length = data[index] & 0xff;
            int end = Math.min(data.length, index + 1 + length);
            texts[i] = new String(data, index + 1, end - index - 1, StandardCharsets.US_ASCII);
            index = end;
        }
        printerInfo.j = texts[0] == null ? "" : texts[0];
        printerInfo.k = texts[1] == null ? "" : texts[1];
        printerInfo.l = texts[2] == null ? "" : texts[2];
        // With no MAC text, the address the link was opened with is used instead.
        printerInfo.m = texts[3] == null ? address.macAddress : texts[3];
    }
}
