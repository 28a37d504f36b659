/*
 * Forwards printer setting requests to the matching DataSend routine over the given streams,
 * always passing false as the last flag, and returns its int result unchanged. Network setup sends
 * nothing and returns -3. Print mode also sends nothing and accepts only rfidType 1.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultPrinterSetter extends PrinterInfoSetterImpl {

    @Override
    public int setPositioningCalibration(int Mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(Mode, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int ShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(ShutDownTime, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String macAddress, int Density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The MAC address is not used; only the density value reaches DataSend.
        return DataSend.printerDensitySetterInstructionSend(Density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int Speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(Speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String nwssid, String nwpassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns -3 without writing anything to the output stream.
        return -3;
    }

    @Override
    public int setPrintMode(int rfidType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // rfidType 1 reports 0 and any other value reports -3; in both cases no instruction is
        // sent.
        if (rfidType == 1){
            return 0;
        }
        return -3;
    }
}
