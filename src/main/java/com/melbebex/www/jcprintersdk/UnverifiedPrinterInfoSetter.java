/*
 * Printer settings variant that overrides the PrinterInfoSetterImpl setters to pass values
 * straight to DataSend, with no range or version checks. Every DataSend call here passes false as
 * its final argument. Bluetooth network setup still returns -3, and print mode accepts only 1,
 * returning 0 without sending anything.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class UnverifiedPrinterInfoSetter extends PrinterInfoSetterImpl {

    /**
     * Any density is forwarded, including values FirmwareUpdateSetter2 rejects such as 5;
     * hardwareVersion is not read.
     */
    @Override
    public int setPrinterDensity(String hardwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * Only labelType is sent; deviceSerial is ignored, and no hardware or software version gate
     * applies.
     */
    @Override
    public int setLabelType(int labelType, String deviceSerial, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    /**
     * Calibration steps reach the printer unchecked, whereas FirmwareUpdateSetter2 returns -3 for
     * this request.
     */
    @Override
    public int setPositioningCalibration(int calibrationSteps, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibrationSteps, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiAccount, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (mode == 1) {
            return 0;
        } else {
            return -3;
        }
    }
}
