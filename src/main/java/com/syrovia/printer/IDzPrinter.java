package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Detong label printer and the types its callbacks carry.
 */
public interface IDzPrinter {

    /**
     * Values are listed here without documentation; their meaning comes from the code that uses
     * them.
     */
    enum AddressType {
        SPP, BLE, DUAL
    }

    /**
     * Connection states; Connected2 is a link that is up but still being set up.
     */
    enum PrinterState {
        Connecting, Connected, Connected2, Printing, Working, Disconnected
    }

    /**
     * Stages of a print job; a job ends in Success or Failed.
     */
    enum PrintProgress {
        Connected, StartCopy, DataEnded, Success, Failed
    }

    /**
     * Why a job failed, as the printer reports it (code = ordinal + 1).
     */
    enum PrintFailReason {
        /**
         * Keep this order: a reported code is ordinal + 1, so IsPrinting is 1, CoverOpened 9 and
         * Other 17. Inserting or moving a value shifts every later code.
         */
        IsPrinting, IsRotating, VolTooLow, VolTooHigh, TphNotFound, TphTooHot, TphTooCold, TphOpened,
        CoverOpened, No_Paper, No_Ribbon, Unmatched_Ribbon, Usedup_Ribbon, Usedup_Ribbon2, Timeout,
        Cancelled, Other
    }

    enum GeneralProgress {
        Info
    }

    enum ProgressInfo {
        PrinterFound
    }

    PrinterState l0();

    final class PrinterAddress {
        public final String name;
        public final String macAddress;
        public final String shownName;
        public final AddressType addressType;

        /**
         * shownName is final and set from name, so it always equals name.
         */
        public PrinterAddress(String name, String macAddress, AddressType addressType) {
            this.name = name;
            this.macAddress = macAddress;
            this.shownName = name;
            this.addressType = addressType;
        }
    }

    /**
     * What the printer reports about itself: serial number, hardware and software version, MAC
     * address, dots per inch and print width in millimetres.
     */
    final class PrinterInfo {
        public String j = "";
        public String k = "";
        public String l = "";
        public String m = "";
        public int o = 203;
        public int p = 48;
    }

    final class Factory {

        /**
         * The paired printers (devices whose name parses as a printer name).
         */
        public static List<PrinterAddress> getPrinterAddresses(Object filter) {
            List<PrinterAddress> addresses = new ArrayList<>();
            // Without a Bluetooth adapter the result is an empty list, never null.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return addresses;
            }
            try {
                // getBondedDevices can throw SecurityException when the Bluetooth permission is
                // missing; the printers added before that point are still returned.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    String name = device.getName();
                    AddressType type = BluetoothUtils.getAddressType(name);
                    // A device whose name yields no address type is left out.
                    if (type != null) {
                        addresses.add(new PrinterAddress(name, device.getAddress(), type));
                    }
                }
            } catch (SecurityException e) {
                return addresses;
            }
            return addresses;
        }
    }
}
