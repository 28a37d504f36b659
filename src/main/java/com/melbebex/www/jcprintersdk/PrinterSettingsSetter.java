/*
 * Validates printer setting requests locally and only then sends them through DataSend. When an
 * argument is out of range or the firmware is too old, the setters return -3 without touching the
 * streams. A firmware update first checks for a binary and for an upgrade instruction built for
 * the printer type, and only then starts the inherited runProtocolUpdateWithCheck. Either failure
 * is reported to the callback with code 4.
 */
package com.melbebex.www.jcprintersdk;

import support.common.callback.notifier.CallbackNotifier;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 设置打印机参数实现类
 */
public class PrinterSettingsSetter extends PrinterInfoSetterImpl2 {


    public PrinterSettingsSetter() {
    }

    @Override
    public void checkAndStartUpdate(String printerType, String printerFlag, String advancedUpdateVersion, byte[] firmwareFileBinary, String firmwareName, OutputStream outputstream, InputStream inputstream, UpDateDeviceSoftWareCallback callback) {
        // Clears the inherited cancel flag first, so it is reset even when a check below ends the
        // update early.
        isCancelUpdateFirmware = false;
        if (firmwareFileBinary == null) {
            CallbackNotifier.notifyUpdateResult(callback, 4, true);
            //固件文件错误
            return;
        }
        // The instruction is built from printerType; a null result is treated like a missing
        // binary and reported as code 4.
        byte[] uartMcuUpgradeInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, printerType);
        if (uartMcuUpgradeInstruction == null) {
            CallbackNotifier.notifyUpdateResult(callback, 4, true);
            //固件文件错误
            return;
        }
        runProtocolUpdateWithCheck(firmwareName, outputstream, inputstream, callback,
                firmwareFileBinary, uartMcuUpgradeInstruction);
    }

    @Override
    public int setLabelType(int labelSensorType, String printerType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only sensor types 1 and 5 are sent on to the printer; for example, 2 returns -3.
        if (!(labelSensorType == 1 || labelSensorType == 5)) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelSensorType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int labelSensorType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 软件版本低于3.0时不支持
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.0) {
            return -3;
        }
        // The version check runs first, so firmware 2.9 returns -3 whatever the sensor type; from
        // 3.0 on, only types 1 and 5 pass.
        if (!(labelSensorType == 1 || labelSensorType == 5)) {
            return -3;
        }

        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelSensorType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterDensity(String printerType, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {

        // 设置打印机浓度
        if (density < -2 || density > 3) {
            // Accepted densities are -2 through 3 inclusive; for example, 4 or -3 returns -3
            // before anything is sent.
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }


}
