/*
 * Overrides label-type setting, positioning calibration and firmware update from
 * B3sPrinterInfoSetter. Label settings are sent through DataSend, and the firmware transfer is
 * handed to the inherited updateWithVerification.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class FirmwareAndLabelSetter extends B3sPrinterInfoSetter {

    @Override
    public int setLabelType(int labelType, String f, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only label types 1, 2, 3 and 5 are sent to the printer; 4, anything above 5 and anything
        // below 1 return -3 without touching the streams.
        if (labelType == 4) {
            return -3;
        } else if (labelType > 5) {
            return -3;
        } else if (labelType < 1) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback,false);
    }

    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibration, outputStream, inputStream, callback,false);
    }

    @Override
    public void runFirmwareUpdate(String fBt, String f, String d, byte[] firmwareBytes, String firmwareCheckSum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Resets the inherited updateCancelled flag at the start of each run, before any input
        // checks.
        updateCancelled = false;
        if (firmwareBytes == null) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
        } else {
            // The update instruction is built from fBt; if firmwareBytes is null or no instruction
            // can be built, abnormal code 4 goes to the callback and nothing is sent.
            byte[] instructionBytes = DataGenerator.generateUpdateFirmwareInstruction(false,fBt);
            if (instructionBytes == null) {
                upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            } else {
                updateWithVerification(firmwareCheckSum, outputStream, inputStream, upDateDeviceSoftWareCallback, firmwareBytes, instructionBytes);
            }
        }
    }
}
