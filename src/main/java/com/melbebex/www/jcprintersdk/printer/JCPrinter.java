/*
 * Drives a label printer over one of three paths chosen at connect time: printerType 99 goes
 * through DetongPrinterFactory and its LPAPI, 52993 goes through BluetoothPrinter, and every other
 * type goes through a PrinterTransport stream whose LegacyPrinterProvider is picked from the type
 * the printer reports. connectByAddress chooses the path from the Bluetooth device name. On the
 * stream path, connectPrinter does the handshake, createConnection picks the provider and
 * startConnectionTask starts the shared PrintJobThread. Most getters and setters send one command
 * and clear the PrintStateManager heartbeat flag around that exchange. A job is startJob followed
 * by commitData or commitTextData, and printState coordinates the caller, PrintQueue's worker and
 * the callbacks.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.LegacyPrinterProvider;
import com.melbebex.www.jcprintersdk.PrinterTransport;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.LabelPrinterConnection;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.PrintProgress;
import com.melbebex.www.jcprintersdk.SerialPrinterConnection;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrinterTypeFactory;
import com.melbebex.www.jcprintersdk.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.DefaultPrinterFactory;
import com.melbebex.www.jcprintersdk.ZpBluetoothPrintTask;
import com.melbebex.www.jcprintersdk.PrinterFactoryImpl;
import com.melbebex.www.jcprintersdk.B21PrinterFactory;
import com.melbebex.www.jcprintersdk.DetongPrinterFactory;
import com.melbebex.www.jcprintersdk.B3PrinterFactory;
import com.melbebex.www.jcprintersdk.DetongPrintTask;
import com.melbebex.www.jcprintersdk.PrinterModelFactory;
import com.melbebex.www.jcprintersdk.PrinterSeriesFactory;
import com.melbebex.www.jcprintersdk.StreamPrinterTransport;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.ShortPrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.PrintJobThread;
import com.melbebex.www.jcprintersdk.PrinterComponentFactory;
import com.melbebex.www.jcprintersdk.PrinterProviderV1;
import com.melbebex.www.jcprintersdk.PrinterProviderByType;
import com.melbebex.www.jcprintersdk.PrinterFactory;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import zpSDK.zpSDK.zpBluetoothPrinter;

public class JCPrinter {

    /**
     * Unchecked error that carries a numeric errorCode. connectPrinter catches it to report a
     * disconnect and return -1, while pausePrint and cancelPrint catch it only to log it and carry
     * on.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    // 打印机类型：99 为德通打印机，52993 为 zpSDK 蓝牙打印机
    public static volatile int printerType = -1;

    /**
     * Static, so a single heartbeat/print thread is shared by every JCPrinter instance.
     * startPrintThread replaces it, and close and releaseConnection clear its connected flag
     * before dropping the reference.
     */
    public static PrintJobThread printJobThread;
    /**
     * Static cache of what the printer reported. The version getters fill it lazily and treat "-1"
     * and "-2" as not yet known, while resetConnectionState, releaseTransport and connectPrinter
     * call refreshData on it.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * Static connection flag set by the three connect paths. isConnected also clears it when the
     * transport is closed or has lost a stream.
     */
    public static volatile boolean connected = false;
    /**
     * Last resolution stored by getDotsPerMm or by the 52993 connect path. Any type getDotsPerMm
     * does not list keeps whatever value is stored here, which is 8.0 until something changes it.
     */
    public static float dotsPerMm = 8.0F;

    /**
     * Set to true only after a BluetoothPrinter connect succeeds. close and releaseConnection call
     * BluetoothPrinter.close only while it is true.
     */
    public static boolean classicConnected = false;

    /**
     * Stream connection used by every type except 99 and 52993. connectByAddress creates it per
     * address, and each stream-path command takes its output and input streams from here.
     */
    public volatile PrinterTransport transport;
    /**
     * Provider for the active path: a DetongPrinterFactory for type 99, a BluetoothPrinter for
     * 52993, otherwise whatever createConnection returned. Many methods cast it according to
     * printerType, so the two must be changed together.
     */
    public volatile LegacyPrinterProvider printerConnection;
    /**
     * Last value passed to applyLabelType, stored before the printer answers. commitTexts passes
     * it to generatePageData for every text page.
     */
    public int labelTypeCode;
    /**
     * Address of the current or pending device. releaseConnection and resetConnectionState empty
     * it, which is why connectByAddress assigns it again after releasing.
     */
    public String deviceAddress = "";
    public volatile String deviceName;
    public Context context;
    public Application application;
    public Callback callback;
    public PrintCallback printCallback;
    /**
     * "-1" and "-3" mark the address as not cached, so getBluetoothAddress queries the printer.
     * Any other value is returned as-is, and resetConnectionState puts back "-1".
     */
    public volatile String bluetoothAddress = "-1";
    /**
     * "-1", "-2" and "-3" mark the serial as not cached. getSerialNumber returns any other value
     * without sending a command.
     */
    public volatile String serialNumber = "-1";
    // 打印状态：0 空闲，1 提交中，2 暂停，3 结束，4 出错
    public volatile int printState = 0;
    /**
     * Set when a stream-path connectPrinter returns 0. connectByAddress reuses a live connection
     * to the same address only within 3000 ms of this time.
     */
    public long lastConnectTime = 0L;
    /**
     * Executor running the current PrintQueue worker. Each job start shuts the previous one down
     * and replaces it, and end, cancel and non-pause errors shut it down and clear it.
     */
    public ExecutorService executor = null;
    /**
     * Set by initFonts to the font folder under the app's external files dir. initImageProcessing
     * falls back to it when given no image path, and it stays empty until initFonts succeeds.
     */
    public String fontPath = "";

    /**
     * Main-looper handler that removeDetongLifecycleCallbacks uses to run its reflection one
     * second later.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Integer division puts every type from 768 to 1023 in this group: 775 / 256 = 3 gives true,
     * while 1025 / 256 = 4 gives false. isSupportRfid answers false for this group without asking
     * the printer.
     */
    public final boolean isSeriesThree() {
        return printerType / 256 == 3;
    }

    /**
     * callbackHandler is bound to the main looper here, so reportError and the queue's error
     * reports reach PrintCallback on the UI thread.
     */
    public JCPrinter(Callback callback) {
        this.callback = callback;
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns 0 when the active path is usable and -1 otherwise. Type 99 checks the LPAPI printer
     * state and 52993 checks the BluetoothPrinter state. The stream path sends a connect
     * instruction and returns its status unchanged, so that branch can return more than 0 and -1.
     */
    @RequiresApi(api = 5)
    public int ensureConnected() {
        if (printerType == 99) {
            return !isPrinterStateReady() ? -1 : 0;
        } else if (printerType == 52993) {
            return !isConnectionReady() ? -1 : 0;
        } else {
            if (isConnected()) {
                int status = DataSend.printerConnectInstructionSend(transport.getOutputStream(), transport.getInputStream(), callback, false);
                return status;
            } else {
                return -1;
            }
        }
    }

    /**
     * Checks run in a fixed order. A null transport gives false. A closed transport, or one
     * missing a stream, gives false and also clears connected. After that, a non-null context
     * defers to the transport, a live print thread defers to its flag, and otherwise the answer is
     * whether the default Bluetooth adapter is enabled.
     */
    public final boolean isConnected() {
        if (transport == null) {
            return false;
        }
        if (!transport.isOpen()
                || transport.getOutputStream() == null
                || transport.getInputStream() == null) {
            connected = false;
            return false;
        }
        if (context != null) {
            return transport.isAvailable(context);
        }
        if (printJobThread != null) {
            return printJobThread.isConnected();
        }
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Any exception from the info getter is swallowed and reported as false, so a broken link
     * reads as no RFID write support.
     */
    public boolean supportsRfidWrite() {
        try {
            if (printerConnection != null && isConnected()) {
                return printerConnection.getInfoGetter().isPrinterSupportrWriteRfid();
            }
        } catch (Exception e) {
            String error = "isPrinterSupportWriteRfid: " + e.getMessage();
        }
        return false;
    }

    /**
     * Answers false when there is no provider or the link is down, without sending anything.
     */
    public boolean supportsRfidReadSuccess() {
        if (printerConnection != null && isConnected()) {
            return printerConnection.getInfoGetter().isSupportGetPrinterSuccessRfid();
        }
        return false;
    }

    /**
     * The answer depends on the model group. 512 and 513 compare the hardware version number with
     * 3.0, the 768 group and unlisted types answer false, 2816 uses the cached info only when the
     * printer reports no info support, and the listed stream types may query the printer first.
     */
    public boolean isSupportRfid() {
        boolean supportRfid;
        if (printerType == 512
                || printerType == 513) {
            // Called for its side effect of filling printerInfo before the numeric hardware
            // version is read; a version number of 2.5, for example, gives false.
            getHardwareVersion();
            supportRfid = printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        } else if (isSeriesThree()) {
            supportRfid = false;
        } else if (printerType == 2816) {
            if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
                supportRfid = printerInfo.isSupportRfid();
            } else {
                supportRfid = true;
            }
        } else if (printerType == 1024
                || printerType == 1792
                || printerType == 3584
                || printerType == 1025
                || printerType == 2049
                || printerType == 2050
                || printerType == 2051
                || printerType == 2052
                || printerType == 2304
                || printerType == 2560) {
            // When getIsSupportGetPrinterInfo is not 0, the full info is re-read and copied into
            // the cache. If that value is still non-zero afterwards, RFID support is forced to
            // true before the cached flag is read.
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                PrinterInfo info = queryPrinterInfo();
                printerInfo.setData(info);
            }
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                printerInfo.setSupportRfid(true);
            }
            supportRfid = printerInfo.isSupportRfid();
        } else {
            supportRfid = false;
        }
        return supportRfid;
    }

    /**
     * Only the stream path can support material setting. Types 99 and 52993, or a missing
     * provider, give false.
     */
    public boolean supportsMaterial() {
        if (printerType != 99 && printerType != 52993) {
            if (printerConnection == null) {
                return false;
            } else {
                return printerConnection.getInfoGetter().isSupportSetMaterial();
            }
        } else {
            return false;
        }
    }

    /**
     * One second later on the main thread, fetches the running Application through
     * ActivityThread.currentApplication by reflection and reads its private
     * mActivityLifecycleCallbacks list. Any registered callback whose canonical class name equals
     * the fixed name below is unregistered. Any reflection failure is caught and only logged.
     */
    public final void removeDetongLifecycleCallbacks() {
        mainHandler.postDelayed(() -> {
            try {
                Application application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                        .invoke((Object) null);

                Field mActivityLifecycleCallbacksField = Class.forName("android.app.Application").getDeclaredField("mActivityLifecycleCallbacks");
                mActivityLifecycleCallbacksField.setAccessible(true);
                ArrayList<Application.ActivityLifecycleCallbacks> mActivityLifecycleCallbacks =
                        (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksField.get(application);

                for (Application.ActivityLifecycleCallbacks callbacks : mActivityLifecycleCallbacks) {
                    // The null check comes first because anonymous and local classes have no
                    // canonical name.
                    if (callbacks.getClass().getCanonicalName() != null
                            && "com.syrovia.common.c".equals(callbacks.getClass().getCanonicalName())) {
                        PrintLog.logInfo("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                        application.unregisterActivityLifecycleCallbacks(callbacks);
                    }
                }
            } catch (Exception e) {
                LogFileUtils.e("JCPrinter", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
            }
        }, 1000);
    }

    /**
     * Only resets the flag to idle; no command is sent and the queue and its executor are left as
     * they are.
     */
    public void resetPrintState() {
        printState = 0;
    }

    /**
     * Returns -3 for types 99 and 52993, -1 with no stream connection, and otherwise the setter's
     * own result.
     */
    public int resetPrinter() {
        if (printerType == 99 || printerType == 52993) {
            return -3;
        }
        int result;
        if (printerConnection != null && isConnected()) {
            // The heartbeat flag is cleared for the reset exchange and set again afterwards. If
            // the setter throws, the second call is skipped and the flag stays cleared. Many
            // methods below follow the same pattern.
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoSetter().setPrinterReset(transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Tears down whichever path is active without calling callback.onDisConnect, which is how it
     * differs from close. connectByAddress calls it before every new attempt and again after a
     * failed attempt.
     */
    public final void releaseConnection() {
        deviceAddress = "";
        if (printerType == 99) {
            // PrinterConstants.detongState is set to 1 before anything else on this branch, even
            // when there is no provider to close.
            PrinterConstants.detongState = 1;
            if (printerConnection == null) {
                printerType = -1;
                deviceName = "";
                bluetoothAddress = "-1";
                serialNumber = "-1";
                return;
            }
            // The LPAPI printer is closed only if it reports itself open. The provider and every
            // identity field are then cleared, so a later getter queries the printer again.
            if (((DetongPrinterFactory) printerConnection).getLpapi().isPrinterOpened()) {
                PrintLog.logInfo("JCPrinter", "switchClose", "关闭德通打印机");
                ((DetongPrinterFactory) printerConnection).getLpapi().closePrinter();
            }
            printerConnection = null;
            printerType = -1;
            deviceName = "";
            bluetoothAddress = "-1";
            serialNumber = "-1";
        } else if (printerType == 52993) {
            // On this branch printerConnection and classicConnected keep their values; only the
            // type and identity fields are reset.
            if (classicConnected) {
                ((BluetoothPrinter) printerConnection).close();
            }
            printerType = -1;
            deviceName = "";
            bluetoothAddress = "-1";
            serialNumber = "-1";
        } else {
            if (transport == null) {
                resetConnectionState();
                return;
            }
            // The shared print thread is told it is disconnected before its reference is dropped,
            // so it is not left believing the old transport is live.
            if (printJobThread != null) {
                printJobThread.setConnected(false);
                printJobThread = null;
            }
            // The transport field is cleared only when it was still open. A transport that was
            // already closed stays referenced until connectByAddress replaces it.
            if (transport.isOpen()) {
                transport.close();
                transport = null;
            }
            if (printerConnection != null) {
                printerConnection = null;
            }
            resetConnectionState();
        }
    }

    /**
     * Precondition: printerConnection must be a non-null BluetoothPrinter, so call this only when
     * printerType is 52993. It is ready when getPrinterState() returns 3.
     */
    public final boolean isConnectionReady() {
        return ((BluetoothPrinter) printerConnection).getPrinterState() == 3;
    }

    /**
     * Returns -3 for types 99 and 52993, -1 with no stream connection, and otherwise the printer's
     * answer to the auto-shutdown setting.
     */
    public int setAutoShutDownTime(int time) {
        int result;
        if (printerType == 99 || printerType == 52993) {
            return -3;
        } else if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoSetter().setPrinterAutoShutDownTime(time, transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return result;
        } else {
            return -1;
        }
    }

    public int setDensity(int density) {
        return applyDensity(density);
    }

    /**
     * -100 is rejected with -3 before any path is chosen. Type 99 hands the density to
     * DetongPrintTask, 52993 sends it through zpBluetoothPrinter, and the stream path sends a
     * density command that needs the hardware version.
     */
    public final int applyDensity(int density) {
        int result;
        if (density == -100) {
            return -3;
        } else {
            if (printerType == 99) {
                ((DetongPrintTask) printerConnection.getPrintTask()).setDensity(density);
                return 0;
            } else if (printerType == 52993) {
                // The 52993 path clamps the value to 1..5, so 7 is sent as 5 and 0 is sent as 1.
                if (density > 5) {
                    density = 5;
                }
                if (density < 1) {
                    density = 1;
                }
                zpBluetoothPrinter zp = (zpBluetoothPrinter) ((BluetoothPrinter) printerConnection).getPrinterInterface();
                zp.c(density);
                return 0;
            } else if (printerConnection != null && isConnected()) {
                // setPrinterDensity takes the hardware version string, so the cache is filled
                // first; this may send an info query of its own.
                this.getHardwareVersion();
                PrintStateManager.getInstance().setHeartbeatEnabled(false);
                result = printerConnection.getInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density, transport.getOutputStream(), transport.getInputStream(), callback);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                // A -4 from the setter is reported to the caller as -1; every other result is
                // passed through.
                if (-4 == result) {
                    return -1;
                } else {
                    return result;
                }
            } else {
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return -1;
            }
        }
    }


    /**
     * Updates the static dotsPerMm and returns it. The first group gives 8.0, the second gives
     * 11.81, and type 99 asks its DetongPrintTask. Any other type, for example 768, gets whatever
     * value was stored last.
     */
    public float getDotsPerMm() {
        if (printerType == 256
                || printerType == 260
                || printerType == 262
                || printerType == 257
                || printerType == 258
                || printerType == 512
                || printerType == 513
                || printerType == 2560
                || printerType == 2304
                || printerType == 1536) {
            dotsPerMm = 8.0F;
        } else if (printerType == 1024
                || printerType == 1025
                || printerType == 2049
                || printerType == 2050
                || printerType == 2051
                || printerType == 2052) {
            dotsPerMm = 11.81F;
        } else if (printerType == 99
                && printerConnection instanceof DetongPrinterFactory) {
            // The instanceof check keeps a type of 99 left over without a DetongPrinterFactory
            // from failing the cast.
            dotsPerMm = ((DetongPrintTask) printerConnection.getPrintTask()).getDotsPerMm();
        }
        return dotsPerMm;
    }

    /**
     * Sends the printer-type request and expects an 8-byte reply. Returns -1 when the reply does
     * not contain the request's header, otherwise the type that DataCheck.checkPrinterType decodes
     * from it. Precondition: transport is non-null.
     */
    public final int readPrinterType() {
        OutputStream outputStream = transport.getOutputStream();
        InputStream inputStream = transport.getInputStream();
        byte[] type = DataSend.printerTypeGetterInstructionSend(outputStream, inputStream,
                PrinterConstants.printerTypeCommand, 8, callback, false);
        byte[] newData = DataCheck.parseContainHeadData(type, PrinterConstants.printerTypeCommand);
        if (newData == null) {
            return -1;
        }
        int newType = DataCheck.checkPrinterType(newData);
        return newType;
    }

    /**
     * The total is only forwarded to the print task; nothing is sent, and without a provider the
     * value is dropped.
     */
    public void setTotalQuantity(int totalQuantity) {
        if (printerConnection != null) {
            printerConnection.getPrintTask().setTotalQuantityOfPrints(totalQuantity);
        }
    }

    /**
     * Returns the cached address when it holds a real value. Type 52993 always gives "-3" and an
     * unusable connection gives "-1".
     */
    public String getBluetoothAddress() {
        if (printerType == 52993) {
            return "-3";
        }
        if (bluetoothAddress != null
                && !bluetoothAddress.equals("-3")
                && !bluetoothAddress.equals("-1")) {
            return bluetoothAddress;
        }
        if (printerType == 99) {
            if (printerConnection == null) {
                return "-1";
            }
            // The value read from the LPAPI is cached without validation, so an empty result is
            // also cached and returned by later calls.
            bluetoothAddress = ((DetongPrinterFactory) printerConnection).getLpapi().d().m;
            return bluetoothAddress;
        } else if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            // The hardware version is loaded before the address request. The reply is cached even
            // when it is an error marker such as "-1", which makes the next call ask the printer
            // again.
            getHardwareVersion();
            bluetoothAddress =
                    printerConnection.getInfoGetter().getPrinterBluetoothAddress(transport.getOutputStream(),
                            transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return bluetoothAddress;
        }
        return "-1";
    }

    /**
     * Returns -3 for types 99 and 52993, -1 without a stream connection, and otherwise the density
     * value read from the printer.
     */
    public int getPrinterDensity2() {
        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "getPrinterDensity", "getPrinterDensity-打印机类型: " + printerType);
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        int result;
        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "getPrinterDensity", "开始判断工厂类是否实例化以及蓝牙socket是否连接");
        if (printerConnection != null && isConnected()) {
            PrintLog.logInfo(JCPrinter.class.getSimpleName(), "getPrinterDensity", "工厂类已实例化以及蓝牙socket已连接-开始暂停心跳");
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getPrinterDensity(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            PrintLog.logInfo(JCPrinter.class.getSimpleName(), "getPrinterDensity", "向接口调用方返回浓度-浓度为:" + result);
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }

        return result;
    }

    /**
     * Same contract as the other stream getters: -3 for types 99 and 52993, -1 when not connected,
     * and otherwise the printer's answer.
     */
    public int getPrinterElectricity2() {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getPrinterElectricity(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -1;
        }
        return result;
    }

    /**
     * Returns the cached hardware version unless it is "-1" or "-2", so the printer is queried at
     * most until a real value arrives. Type 52993 gives "-3".
     */
    public String getHardwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterHardwareVersion().equals("-1")
                || printerInfo.getPrinterHardwareVersion().equals("-2")) {
            if (printerType == 99) {
                // ensureConnected checks the LPAPI printer state, so a closed or missing printer
                // stores "-1" and returns it.
                if (ensureConnected() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }
                if (printerConnection == null) {
                    return "-1";
                }
                String hardwareVersion = ((DetongPrinterFactory) printerConnection).getLpapi().d().k;
                if (!TextUtils.isEmpty(hardwareVersion)) {
                    printerInfo.setPrinterHardwareVersion(hardwareVersion);
                } else {
                    printerInfo.setPrinterHardwareVersion("-1");
                }
            } else if (printerConnection != null && isConnected()) {
                PrintStateManager.getInstance().setHeartbeatEnabled(false);

                // The full info query is tried first. When it reports -3 for
                // getIsSupportGetPrinterInfo, a dedicated version command is sent instead;
                // otherwise the whole PrinterInfo is copied into the cache, version included.
                PrinterInfo info = queryPrinterInfo();
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    printerInfo.setPrinterHardwareVersion(printerConnection.getInfoGetter().getPrinterHardWareVersion(transport.getOutputStream(),
                            transport.getInputStream(), callback));
                } else {
                    printerInfo.setData(info);
                }
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            } else {
                printerInfo.setPrinterHardwareVersion("-1");
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * Precondition: printerConnection and transport are both non-null. Callers check this through
     * isConnected first.
     */
    public final PrinterInfo queryPrinterInfo() {
        PrinterInfo info = printerConnection.getInfoGetter().getPrinterInformation(transport.getOutputStream(),
                transport.getInputStream(), callback);
        return info;
    }

    /**
     * Returns -3 for types 99 and 52993, -1 when not connected, and otherwise the language code
     * the printer reports.
     */
    public int getPrinterLanguage2() {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getPrinterLanguage(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -1;
        }
        return result;
    }


    /**
     * Returns -3 for types 99 and 52993, -1 when not connected, and otherwise the print mode the
     * printer reports.
     */
    public int getPrintMode2() {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getPrintMode(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -1;
        }
        return result;
    }

    /**
     * Starts from a map of placeholders, with empty strings for the text fields and -3 for the
     * numbers. That map is returned unchanged for types 99 and 52993 and also when the stream
     * connection is down, so callers see -3 rather than -1 here.
     */
    public HashMap<String, Object> getRfidParameters() {
        PrintStateManager.getInstance().setHeartbeatEnabled(false);

        HashMap<String, Object> result = new HashMap<>(16);
        result.put("RfidUuid", "");
        result.put("RfidBarCode", "");
        result.put("RfidBatchSerialNumber", "");
        result.put("RfidAllPaperMetres", -3);
        result.put("RfidUsedPaperMetres", -3);
        result.put("RfidConsumablesType", -3);
        result.put("RfidDefaultState", -3);
        if (printerType == 99
                || printerType == 52993) {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return result;
        }
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        if (printerConnection != null && isConnected()) {
            getHardwareVersion();
            HashMap<String, Object> data;

            // The RFID read holds DataSend.sendDataLock, so no other sender that takes the same
            // lock can write to the streams during this exchange.
            synchronized (DataSend.sendDataLock) {
                data = printerConnection.getInfoGetter().getPrinterRfidParameter(transport.getOutputStream(),
                        transport.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return data;
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return result;
        }
    }

    /**
     * Every value is -3 when read-success counting is unsupported and -1 when the link is down. A
     * null provider already makes supportsRfidReadSuccess false, which gives -3, so the -1 branch
     * is reached only if the link drops between the two checks.
     */
    public HashMap<String, Object> getRfidSuccessTimes() {
        HashMap<String, Object> map = new HashMap<>(3);
        this.getSoftwareVersion();
        if (!this.supportsRfidReadSuccess()) {
            map.put("RfidDefaultState", -3);
            map.put("RfidReadTotalNumber", -3);
            map.put("RfidReadSuccessNumber", -3);
            return map;
        } else if (printerConnection == null || !this.isConnected()) {
            map.put("RfidDefaultState", -1);
            map.put("RfidReadTotalNumber", -1);
            map.put("RfidReadSuccessNumber", -1);
            return map;
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            synchronized (DataSend.sendDataLock) {
                HashMap<String, Object> data = printerConnection.getInfoGetter().getPrinterRfidSuccessTimes(transport.getOutputStream(), transport.getInputStream(), callback);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return data;
            }
        }
    }

    /**
     * Cached serials other than "-1", "-2" and "-3" are returned without sending anything. Type
     * 52993 gives "-3", and type 99 reads the serial from the LPAPI and caches it.
     */
    public String getSerialNumber() {
        String result;
        if (printerType == 52993) {
            return "-3";
        }
        if (serialNumber != null
                && !"-2".equals(serialNumber)
                && !"-1".equals(serialNumber)
                && !"-3".equals(serialNumber)) {
            return serialNumber;
        }
        if (printerType == 99) {
            if (printerConnection == null) {
                return "-1";
            }
            String sn = ((DetongPrinterFactory) printerConnection).getLpapi().d().j;
            return serialNumber = sn;
        } else if (printerConnection != null && isConnected()) {
            this.getSoftwareVersion();
            if (TextUtils.isEmpty(printerInfo.getPrinterSoftwareVersion())) {
                return "-1";
            }
            // The parsed value is not used. The parse only gates the request, so "3.12" lets the
            // serial query run while "V3" or an empty version returns "-1".
            try {
                double version = Double.parseDouble(printerInfo.getPrinterSoftwareVersion().trim());
            } catch (NumberFormatException e) {
                return "-1";
            }
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result =
                    printerConnection.getInfoGetter()
                            .getPrinterSn(transport.getOutputStream(), transport.getInputStream(), callback);

            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return serialNumber = result;
        } else {
            return "-1";
        }
    }

    /**
     * Mirrors getHardwareVersion: cached unless the value is "-1" or "-2", filled from the LPAPI
     * for type 99, and from the info query or the dedicated command on the stream path.
     */
    public String getSoftwareVersion() {
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterSoftwareVersion().equals("-1")
                || printerInfo.getPrinterSoftwareVersion().equals("-2")
        ) {
            if (printerType == 99) {
                // There is no separate null check on this branch. A null provider makes
                // isPrinterStateReady false, so ensureConnected returns -1 and the method stops
                // before the cast.
                if (ensureConnected() != 0) {
                    printerInfo
                            .setPrinterSoftwareVersion("-1");
                    return printerInfo.getPrinterSoftwareVersion();
                }
                String softwareVersion = ((DetongPrinterFactory) printerConnection).getLpapi().d().l;
                if (!TextUtils.isEmpty(softwareVersion)) {
                    printerInfo.setPrinterSoftwareVersion(softwareVersion);
                } else {
                    printerInfo
                            .setPrinterSoftwareVersion("-1");
                }
            } else if (printerConnection != null && isConnected()) {
                PrintStateManager.getInstance().setHeartbeatEnabled(false);
                PrinterInfo info = queryPrinterInfo();
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    printerInfo.setPrinterSoftwareVersion(printerConnection.getInfoGetter().getPrinterSoftWareVersion(transport.getOutputStream(),
                            transport.getInputStream(), callback));
                } else {
                    printerInfo.setData(info);
                }
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            } else {
                printerInfo
                        .setPrinterSoftwareVersion("-1");
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }


    /**
     * Returns -3 for types 99 and 52993 and -1 when not connected. The not-connected branch also
     * sets the heartbeat flag again.
     */
    public int getPrinterSpeed2() {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getPrinterSpeed(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }

        return result;
    }

    /**
     * Only type 99 with a known device name is refined from the name; every other case returns
     * printerType as it stands.
     */
    public int getPrinterModel() {
        if (printerType == 99
                && !TextUtils.isEmpty(deviceName)) {
            return resolvePrinterModel(deviceName);
        }
        return printerType;
    }

    /**
     * The patterns are tried in order, are case-sensitive, and all require 8 to 12 digits after
     * the dash. "T7-123456789" gives 51716, while "s1-12345678" matches nothing and keeps
     * printerType.
     */
    public final int resolvePrinterModel(String name) {
        int model = printerType;
        if (name.matches("^S[1][a-zA-Z]?-\\d{8,12}$")) {
            model = 51458;
        } else if (name.matches("^S[2][a-zA-Z]?-\\d{8,12}$")) {
            model = 51459;
        } else if (name.matches("^S[3][a-zA-Z]?-\\d{8,12}$")) {
            model = 51460;
        } else if (name.matches("^B[5][0]-\\d{8,12}$")) {
            model = 51713;
        } else if (name.matches("^B[5][0][W]?-\\d{8,12}$")) {
            model = 51714;
        } else if (name.matches("^B[1]{2}[a-zA-Z]?-\\d{8,12}$")) {
            model = 51457;
        } else if (name.matches("^[T][6]-\\d{8,12}$")) {
            model = 51715;
        } else if (name.matches("^[T][7]-\\d{8,12}$")) {
            model = 51716;
        } else if (name.matches("^[T][8]-\\d{8,12}$")) {
            model = 51717;
        } else if (name.matches("^JC-M[9][0]-\\d{8,12}$")) {
            model = 51461;
        }
        return model;
    }

    /**
     * Opens a printer by Bluetooth address and returns 0 on success and -1 on failure. The device
     * must already be bonded and must have a name. The name then selects the LPAPI path (type 99),
     * the BluetoothPrinter path (52993) or the stream path.
     */
    public int connectByAddress(String address) {
        BluetoothDevice currentDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(address);
        int bondState = currentDevice.getBondState();
        boolean isBind = false;

        // An unbonded device resets all connection state and fires onDisConnect. A bonded device
        // without a name fires onDisConnect only and keeps the current state.
        if (bondState == BluetoothDevice.BOND_BONDED) {
            isBind = true;
        }
        String name = currentDevice.getName();
        if (!isBind) {
            connected = false;
            resetConnectionState();
            callback.onDisConnect();
            return -1;
        } else if (TextUtils.isEmpty(name)) {
            callback.onDisConnect();
            return -1;
        } else {
            boolean matchA9, matchB3S;
            // Unlike resolvePrinterModel these patterns ignore case. They also accept U-prefixed
            // names and any letter after B50, so some names take the type-99 path but keep
            // printerType 99 as their model.
            matchA9 = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                    || Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                    || Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                    || Pattern.compile("^[S][1-3]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                    || Pattern.compile("^[T][6-8]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                    || Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
            matchB3S = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
            if (matchA9) {
                deviceAddress = address;
                connected = false;
                // releaseConnection empties deviceAddress, so the address is assigned again before
                // the LPAPI printer is opened with it.
                releaseConnection();
                printerConnection = new DetongPrinterFactory(callback);
                deviceAddress = address;

                LPAPI lpapi = ((DetongPrinterFactory) printerConnection).getLpapi();
                IDzPrinter.PrinterAddress printerAddr = new IDzPrinter.PrinterAddress(null, deviceAddress, IDzPrinter.AddressType.SPP);
                connected = ((DzPrinter) lpapi.a).Z(printerAddr, null);
                removeDetongLifecycleCallbacks();
                // printerType is set to 99 before the result is checked. On failure the provider
                // is then nulled, so releaseConnection takes its type-99 branch with no provider
                // and only clears the identity fields.
                printerType = 99;
                if (!connected) {
                    printerConnection = null;
                    releaseConnection();
                } else {
                    printerType = 99;
                    deviceAddress = address;
                    deviceName = name;
                }
            } else if (matchB3S) {
                deviceAddress = address;
                connected = false;
                // ensureConnected runs with whatever type is still active. If the old connection
                // answers ready it is released first; otherwise the new BluetoothPrinter is built
                // straight away, with the application stored by initFonts.
                if (ensureConnected() == 0) {
                    releaseConnection();
                    printerConnection = new BluetoothPrinter(application);
                    connected = ((BluetoothPrinter) printerConnection).connect(address);
                } else {
                    printerConnection = new BluetoothPrinter(application);
                    connected = ((BluetoothPrinter) printerConnection).connect(address);
                    printerType = 52993;
                }
                if (connected) {
                    deviceAddress = address;
                    classicConnected = true;
                    connected = true;
                    printerType = 52993;
                    deviceName = name;
                    dotsPerMm = 8.0F;
                    callback.onConnectSuccess(deviceAddress);
                } else {
                    printerConnection = null;
                    releaseConnection();
                }
            } else {
                // A repeat call for the same address is answered from the live connection only
                // within 3000 ms of the last successful connect. With lastConnectTime at 10000 and
                // a call at 12500, the gap is 2500, so after a 2 s wait the existing thread's
                // state decides whether 0 is returned at once.
                boolean bluetoothTakingTooLong = System.currentTimeMillis() - lastConnectTime >= 3000;
                if (this.deviceAddress != null
                        && this.deviceAddress.equals(address)
                        && connected
                        && transport != null
                        && transport.isOpen()
                        && !bluetoothTakingTooLong
                        && printJobThread != null) {
                    try {
                        Thread.sleep(2000);
                        if (printJobThread.isConnected()
                                && PrintStateManager.getInstance().isHeartbeatEnabled()) {
                            return 0;
                        }
                    } catch (Exception e) {
                        String error = "openPrinterByAddress: " + e.getMessage();
                    }
                }
                deviceAddress = address;
                connected = false;
                releaseConnection();
                deviceAddress = address;
                // 256 is only a provisional type for the handshake; connectPrinter replaces it
                // with the type the printer reports.
                transport = new StreamPrinterTransport(address);
                printerType = 256;
                deviceName = name;
                if (transport.open()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        String error = "openPrinterByAddress: " + e.getMessage();
                    }
                    // The handshake's result is returned directly, and only a 0 records the
                    // connect time that the reuse window above relies on.
                    int result = connectPrinter();
                    if (result == 0) {
                        lastConnectTime = System.currentTimeMillis();
                    }
                    return result;
                } else {
                    connected = false;
                    resetConnectionState();
                    callback.onDisConnect();
                }
                return -1;
            }
        }
        return connected ? 0 : -1;
    }

    /**
     * Resets identity, type and the printer info cache to their not-known values. The transport,
     * provider and print thread are left to the caller.
     */
    public final void resetConnectionState() {
        deviceName = "";
        deviceAddress = "";
        printerInfo.refreshData();
        printerType = -1;
        context = null;
        connected = false;
        bluetoothAddress = "-1";
        serialNumber = "-1";
    }

    /**
     * Like releaseConnection, but it always stops the shared print thread first, and on the 52993
     * and stream paths it also fires callback.onDisConnect. On the type-99 path the provider
     * object is kept.
     */
    public void close() {
        PrintLog.logInfo("JCPrinter", "close", "外部调用");
        deviceAddress = "";
        if (printJobThread != null) {
            printJobThread.setConnected(false);
            printJobThread = null;
        }
        if (printerType == 99) {
            if (printerConnection == null) {
                resetConnectionState();
                return;
            }
            PrintLog.logInfo("JCPrinter", "close", "关闭德通打印机");
            if (((DetongPrinterFactory) printerConnection).getLpapi().isPrinterOpened()) {
                ((DetongPrinterFactory) printerConnection).getLpapi().closePrinter();
            }
            resetConnectionState();
        } else if (printerType == 52993) {
            if (classicConnected) {
                ((BluetoothPrinter) printerConnection).close();
            }
            resetConnectionState();
            callback.onDisConnect();
        } else {
            if (transport == null) {
                resetConnectionState();
                callback.onDisConnect();
                return;
            }
            if (transport.isOpen()) {
                transport.close();
            }
            if (printerConnection != null) {
                printerConnection = null;
            }
            resetConnectionState();
            callback.onDisConnect();
        }
    }

    /**
     * Precondition: transport is non-null. When it is still open it is closed, the info cache is
     * refreshed and onDisConnect fires; when it is already closed only the flag is cleared.
     */
    public final void releaseTransport() {
        if (!transport.isOpen()) {
            connected = false;
        } else {
            transport.close();
            printerInfo.refreshData();
            connected = false;
            context = null;
            callback.onDisConnect();
        }
    }

    /**
     * Ready means the LPAPI printer state is neither Disconnected nor Connecting, so states such
     * as printing also count as ready. A missing provider or a null state gives false.
     */
    public final boolean isPrinterStateReady() {
        if (printerConnection == null) {
            return false;
        }
        IDzPrinter.PrinterState state = ((DzPrinter) ((DetongPrinterFactory) printerConnection).getLpapi().a).l0();
        if (state == null) {
            return false;
        }
        return !state.equals(IDzPrinter.PrinterState.Disconnected)
                && !state.equals(IDzPrinter.PrinterState.Connecting);
    }

    /**
     * Unlike the other setters this returns -3, not -1, when the stream connection is down.
     */
    public int setLanguage(int language) {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoSetter().setPrinterLanguage(language,
                    transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -3;
        }
        return result;
    }

    /**
     * Returns null instead of failing when no transport exists. The print-task calls in PrintQueue
     * rely on this when the stream path is not in use.
     */
    public final InputStream getInputStreamOrNull() {
        if (transport == null) {
            return null;
        }
        return transport.getInputStream();
    }

    /**
     * A null callback is ignored. The new callback also reaches the running print thread, and a
     * DetongPrinterFactory is rebuilt around it after its LPAPI printer is closed, so that path
     * must be reconnected before use.
     */
    public void setCallback(Callback nativeCallback) {
        if (nativeCallback != null) {
            callback = nativeCallback;
            if (printJobThread != null) {
                printJobThread.setCallback(nativeCallback);
            }
            if (printerConnection instanceof DetongPrinterFactory) {
                if (((DetongPrinterFactory) printerConnection).getLpapi().isPrinterOpened()) {
                    ((DetongPrinterFactory) printerConnection).getLpapi().closePrinter();
                }
                printerConnection = new DetongPrinterFactory(callback);
            }
        }
    }

    public final OutputStream getOutputStreamOrNull() {
        if (transport == null) {
            return null;
        }
        return transport.getOutputStream();
    }

    /**
     * Returns -3 for types 99 and 52993, -1 when not connected, and otherwise the printer's answer
     * to the speed setting.
     */
    public int setSpeed(int speed) {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoSetter().setPrinterSpeed(speed,
                    transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
        return result;
    }

    /**
     * The software version is loaded before the calibration command is sent. Returns -3 for types
     * 99 and 52993 and -1 without a stream connection.
     */
    public int calibratePosition(int type) {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            this.getSoftwareVersion();
            result = printerConnection.getInfoSetter().setPositioningCalibration(type,
                    transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
        return result;
    }

    /**
     * Type 99 sets the direction mode and 52993 sets the rotation through their print tasks. The
     * stream path loads both version strings and passes the software version to setLabelType,
     * because the command depends on it.
     */
    public final int applyLabelType(int type) {
        labelTypeCode = type;
        if (printerType == 99) {
            return ((DetongPrintTask) printerConnection.getPrintTask()).setDirectionMode(type);
        } else if (printerType == 52993) {
            return ((ZpBluetoothPrintTask) printerConnection.getPrintTask()).setRotation(type);
        } else {
            int result;
            if (printerConnection != null && isConnected()) {
                PrintStateManager.getInstance().setHeartbeatEnabled(false);
                this.getHardwareVersion();
                this.getSoftwareVersion();
                result = printerConnection.getInfoSetter().setLabelType(type,
                        printerInfo.getPrinterSoftwareVersion(),
                        transport.getOutputStream(), transport.getInputStream(), callback);
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
            } else {
                PrintStateManager.getInstance().setHeartbeatEnabled(true);
                return -1;
            }
            return result;
        }
    }

    /**
     * Returns -3 for types 99 and 52993, -1 when not connected, and otherwise the printer's
     * answer. startJob uses this answer to pick its error code.
     */
    public int setPrintMode2(int mode) {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoSetter().setPrintMode(mode,
                    transport.getOutputStream(), transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -1;
        }
        return result;
    }


    /**
     * Returns -3 for types 99 and 52993, -1 when not connected, and otherwise the auto-shutdown
     * time read from the printer.
     */
    public int getAutoShutDownTime2() {
        int result;
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            result = printerConnection.getInfoGetter().getAutoShutDownTime(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
        } else {
            return -1;
        }
        return result;
    }

    /**
     * The finally block forces printState back to 0 even though endPrint sets it to 3, so after
     * this call a new startJob is accepted.
     */
    public boolean endPrintJob() {
        try {
            PrintQueue queue = this.printQueue;
            if (queue == null) {
                return false;
            }
            return queue.endPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * The hardware version is loaded before the request. Returns -3 for types 99 and 52993 and -1
     * when not connected.
     */
    public int getLabelType2() {
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        if (printerConnection != null && isConnected()) {
            this.getHardwareVersion();
            PrintStateManager.getInstance().setHeartbeatEnabled(false);
            int result = printerConnection.getInfoGetter().getLabelType(transport.getOutputStream(),
                    transport.getInputStream(), callback);
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return result;
        } else {
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
    }

    /**
     * The switch is on printerType; the argument is the protocol type, passed to the provider and
     * used to choose between some providers. Known types map directly. Any other type falls back
     * on its 256-aligned family and rewrites printerType to that family's representative, and an
     * unknown family returns null.
     */
    public final LegacyPrinterProvider createConnection(int type) {
        switch (printerType) {
            case 256:
            case 257:
            case 258:
                return new PrinterFactoryImpl(type);
            case 260:
            case 262:
                return new B3PrinterFactory(type);
            case 512:
            case 1536:
                return new PrinterTypeFactory(type);
            case 513:
                return new PrinterModelFactory(type);
            case 768:
            case 769:
                return new PrinterProviderV1();
            case 771:
                return new PrinterSeriesFactory(type);
            case 775:
                return new ShortPrinterConnection(type);
            case 1025:
                return new PrinterProviderByType(type);
            case 1792:
                return new PrinterFactory(type);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new SerialPrinterConnection(type);
            case 2304:
                return new LabelPrinterConnection(type);
            case 2560:
                return new PrinterComponentFactory(type);
            case 2816:
                return new B21PrinterFactory(type);
            case 3584:
                return new DefaultPrinterFactory(type);
            default:
                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "conn", "走默认配置");

                // Shifting right then left by 8 clears the low eight bits, so 772 becomes 768.
                // With protocol type 2 that gives printerType 775 and a ShortPrinterConnection;
                // 259 with type 2 becomes 260.
                int baseType = printerType >> 8 << 8;
                if (baseType == 768) {
                    if (type == 2) {
                        printerType = 775;
                        return new ShortPrinterConnection(type);
                    } else {
                        printerType = 771;
                        return new PrinterSeriesFactory(type);
                    }
                } else if (baseType == 256) {
                    if (type == 2) {
                        printerType = 260;
                        return new B3PrinterFactory(type);
                    } else {
                        printerType = 256;
                        return new PrinterFactoryImpl(type);
                    }
                } else if (baseType == 512) {
                    printerType = 512;
                    return new PrinterTypeFactory(type);
                } else if (baseType == 1024) {
                    // A 1024-family model is served by the 1025 provider and printerType is
                    // rewritten to 1025, so getDotsPerMm reports 11.81 dots/mm for it from then on.
                    printerType = 1025;
                    return new PrinterProviderByType(type);
                } else if (baseType == 1536) {
                    printerType = 1536;
                    return new PrinterTypeFactory(type);
                } else if (baseType == 1792) {
                    printerType = 1792;
                    return new PrinterFactory(type);
                } else if (baseType == 2048) {
                    printerType = 2049;
                    return new SerialPrinterConnection(type);
                } else if (baseType == 2304) {
                    printerType = 2304;
                    return new LabelPrinterConnection(type);
                } else if (baseType == 2560) {
                    printerType = 2560;
                    return new PrinterComponentFactory(type);
                } else if (baseType == 2816) {
                    printerType = 2816;
                    return new B21PrinterFactory(type);
                } else if (baseType == 3584) {
                    printerType = 3584;
                    return new DefaultPrinterFactory(type);
                } else {
                    return null;
                }
        }
    }

    /**
     * Returns -3 for types 99 and 52993 before applyLabelType runs, so labelTypeCode is left
     * unchanged for them here.
     */
    public int setLabelType2(int type) {
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        }
        int result = applyLabelType(type);
        //失败时返回-1;
        return (-4 == result) ? -1 : result;
    }

    /**
     * The previous thread is only dereferenced here, not stopped, and the flag and heartbeat are
     * enabled for the new one. The new thread then runs on ThreadUtil's single-thread pool.
     */
    public final void startPrintThread(PrinterTransport transport, Callback callback, int deviceType) {
        if (printJobThread != null) {
            connected = false;
            printJobThread = null;
        }
        // The last-seen cover, power, paper, RFID and charge statuses all start again from -1 for
        // the new thread.
        PrinterConstants.lastCoverStatus = -1;
        PrinterConstants.lastPowerStatus = -1;
        PrinterConstants.lastPaperStatus = -1;
        PrinterConstants.lastRfidStatus = -1;
        PrinterConstants.lastChargeStatus = -1;
        printJobThread =
                new PrintJobThread(transport, callback, PrinterConstants.heartbeatInterval, deviceType);
        connected = true;
        printJobThread.setConnected(connected);
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(printJobThread);
    }

    /**
     * 连接打印机
     */
    public final int connectPrinter() {
        // Handshake for the stream path. It classifies the connect reply, reads the real printer
        // type, builds the provider, tunes protocol-2 packets, and then starts the print thread.
        // Returns 0 on success, -1 on failure and -3 on an error reply.
        int result;
        try {
            if (!isConnected()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            // 命令检查部分.
            byte[] data = DataSend.getConnectData(transport.getOutputStream(), transport.getInputStream());
            int protocolType;
            // The reply is matched against the known responses in order. The three protocol
            // responses give result 0 with protocol 0, 1 or 2, the compatible response gives -4
            // with protocol 0, an error header gives -3, and anything else gives -1.
            if (DataCheck.isContainData(data, PrinterConstants.connectResponseProtocol0)) {
                result = 0;
                protocolType = 0;
            } else if (DataCheck.isContainData(data, PrinterConstants.connectResponseProtocol1)) {
                result = 0;
                protocolType = 1;
            } else if (DataCheck.isContainData(data, PrinterConstants.connectResponseProtocol2)) {
                result = 0;
                protocolType = 2;
            } else if (DataCheck.isContainData(data, PrinterConstants.connectResponseCompatible)) {
                result = -4;
                protocolType = 0;
            } else if (DataCheck.isContainDataHead(data, PrinterConstants.errorResponseHead, 8)) {
                result = -3;
                protocolType = 0;
            } else {
                result = -1;
                protocolType = 0;
            }
            // 检查命令发送结果并进行处理.
            if (result == 0 || result == -4) {
                // A -4 reply is handled like a success, and result is set to 0 at the end of this
                // branch.
                connected = true;
                // A printer that cannot report its type closes the transport and returns -1 before
                // any provider is built.
                printerType = readPrinterType();
                if (printerType == -1) {
                    connected = false;
                    releaseTransport();
                    return -1;
                }

                // createConnection may rewrite printerType to a family representative;
                // startConnectionTask below reads the rewritten value.
                printerConnection = createConnection(protocolType);

                if (printerConnection == null) {
                    releaseConnection();
                    callback.onDisConnect();
                    return -1;
                }
                // For protocol 2 the status reply is searched for a fixed three-byte header.
                // Fields at fixed offsets from it give the packet size and, when byte 3 after the
                // header equals 10, a speed and a density. Any exception, including a reply too
                // short for those offsets, is only logged and the connect goes on.
                if (protocolType == 2) {
                    try {
                        ProtocolV3PrinterTask task = (ProtocolV3PrinterTask) printerConnection.getPrintTask();
                        byte[] statusData = DataSend.getPrinterStatusData(getOutputStreamOrNull(), getInputStreamOrNull());

                        final byte[] head = new byte[]{(byte) 85, (byte) 85, (byte) 181};
                        int index = DataResloveUtil.getByteIndexOf(statusData, head);
                        if (index != -1) {
                            // Each size is a big-endian pair whose high byte is used as a signed
                            // Java byte. Bytes 0x01 and 0x40 give (1 << 8) + 64 = 320.
                            int width = (statusData[index + 6] << 8) + ByteUtil.byte2int(statusData[index + 7]);
                            int height = (statusData[index + 8] << 8) + ByteUtil.byte2int(statusData[index + 9]);
                            task.setPacketSize(width, height);
                            if (statusData[index + 3] == (byte) 10) {
                                int printSpeed = (statusData[index + 10] << 8) + ByteUtil.byte2int(statusData[index + 11]);
                                int printDensity = ByteUtil.byte2int(statusData[index + 12]);
                                task.setChunkOption(printSpeed, printDensity);
                            }
                        }

                    } catch (Exception e) {
                        PrintLog.logInfo("JCPrinter", "checkPrinterConnect", "set packet param error");
                    }
                }

                // Every type createConnection can leave in printerType is listed in
                // startConnectionTask, so a successful provider always gets a running print
                // thread.
                printerInfo.refreshData();
                callback.onConnectSuccess(deviceAddress);
                startConnectionTask(callback);
                result = 0;
            } else if (-1 == result) {
                releaseTransport();
                result = -1;
            } else {
                releaseTransport();
                result = -3;
            }
        } catch (PrinterException e) {
            // Only PrinterException is turned into a disconnect here; other runtime exceptions
            // reach the caller.
            callback.onDisConnect();
            result = -1;
        }
        return result;
    }

    /**
     * Like endPrintJob, the finally block leaves printState at 0 whatever cancelPrint returned.
     */
    public boolean cancelPrintJob() {
        try {
            PrintQueue queue = this.printQueue;
            if (queue == null) {
                return false;
            }
            return queue.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * Configures a job and starts feeding pages. Here heightDots is sent as the label type,
     * widthDots as the print mode and printQty as the density. Every failure goes through
     * reportError, which resets printState to 0 and reports the code shifted right by 8: 5888
     * gives 23 and 2304 gives 9.
     */
    public void startJob(int printQty, int heightDots, int widthDots, PrintCallback printCallback) {
        if (printerConnection == null) {
            // A missing provider is reported before printState is checked, so the state is reset
            // to 0 even if a job was in progress.
            reportError(5888, printCallback);
            return;
        }

        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");

        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
        // Only an idle printer starts a job. Any other state reports 2304 (9 to the app) and,
        // through reportError, resets printState to 0.
        if (printState != 0) {
            PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printState);
            reportError(2304, printCallback);
            return;
        }
        printState = 1;

        this.printCallback = printCallback;
        int result;
        if (printerType == 99) {
            result = ((DetongPrintTask) printerConnection.getPrintTask()).setDirectionMode(heightDots);
        } else if (printerType == 52993) {
            result = ((ZpBluetoothPrintTask) printerConnection.getPrintTask()).setRotation(heightDots);
        } else {
            try {
                result = applyLabelType(heightDots);
            } catch (Exception e) {
                PrintLog.logInfo(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                reportError(5888, printCallback);
                return;
            }
            // When the label-type command fails, a wake-up command is written and the link is
            // checked again. If the link is still up, the -1 falls through to the switch below and
            // is reported as 2304.
            if (result == -1) {
                try {
                    OutputStream out = getOutputStreamOrNull();
                    if (out != null) {
                        out.write(PrinterConstants.wakeUpCommand);
                    }
                } catch (Exception e) {
                    reportError(5888, printCallback);
                    return;
                }
                if (!isConnected()) {
                    reportError(5888, printCallback);
                    return;
                }
            }
        }

        // Label-type results map to app codes: -4 to 17, -3 to 16, and -2 or -1 to 9. Any other
        // value continues the job.
        switch (result) {
            case -4:
                reportError(4352, printCallback);
                return;
            case -3:
                reportError(4096, printCallback);
                return;
            case -2:
            case -1:
                reportError(2304, printCallback);
                return;
            default:
                break;
        }
        // Print mode is set only on the stream path. There its -3 reports 31, -2 reports 9 and -1
        // reports 18.
        if (printerType == 99
                || printerType == 52993) {
            result = 0;
        } else {
            result = setPrintMode2(widthDots);
        }
        switch (result) {
            case -3:
                reportError(7936, printCallback);
                return;
            case -2:
                reportError(2304, printCallback);
                return;
            case -1:
                reportError(4608, printCallback);
                return;
            default:
                break;
        }
        // applyLabelType and setPrintMode2 re-enable the heartbeat, so it is cleared again for the
        // density exchange. Nothing later in this method sets it back.
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        //设置浓度
        if (printerType == 99) {
            ((DetongPrintTask) printerConnection.getPrintTask()).setDensity(printQty);
            result = 0;
        } else if (printerType == 52993) {
            if (printQty > 5) {
                printQty = 5;
            }
            if (printQty < 1) {
                printQty = 1;
            }
            zpBluetoothPrinter zp = (zpBluetoothPrinter) ((BluetoothPrinter) printerConnection).getPrinterInterface();
            zp.c(printQty);
            result = 0;
        } else {
            // The stream path uses the hardware version already cached by applyLabelType.
            result = printerConnection.getInfoSetter().setPrinterDensity(
                    printerInfo.getPrinterHardwareVersion(), printQty,
                    transport.getOutputStream(), transport.getInputStream(), callback);
        }
        // Density results -4 and -3 are reported as 19 and 30 with the current printState, but the
        // job still starts. Only -2 and -1 stop it.
        switch (result) {
            case -4:
                printCallback.onError(19, printState);
                break;
            case -3:
                printCallback.onError(30, printState);
                break;
            case -2:
            case -1:
                reportError(2304, printCallback);
                return;
            default:
                break;
        }

        // Protocol 2 hands off to startNeedDataPrint, which starts the task itself. Every other
        // protocol, 0 and 1 included, gets the polling loop and then startJob3. Pages must be
        // committed after this point, because both starts clear the queue.
        int type = printerConnection.getProtocolType();
        if (type != 0 && type != 1) {
            if (type == 2) {
                printQueue.startNeedDataPrint();
            } else {
                printQueue.startCommitLoop();
                printQueue.startJob3();
            }
        } else {
            printQueue.startCommitLoop();
            printQueue.startJob3();
        }
    }

    /**
     * The listed types are exactly the ones createConnection can leave in printerType. Any other
     * type, such as 99 or 52993, gets no print thread.
     */
    public final void startConnectionTask(Callback callback) {
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 512:
            case 513:
            case 768:
            case 769:
            case 771:
            case 775:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
                startPrintThread(transport, callback, printerType);
                break;
            default:
                break;
        }
    }

    /**
     * Returns -3 when supportsMaterial is false and maps a -4 from the printer to -1. The
     * heartbeat is cleared only around the material exchange.
     */
    public int setLabelMaterial2(int type) {
        if (!supportsMaterial()) {
            return -3;
        }
        PrintStateManager.getInstance().setHeartbeatEnabled(false);
        int result = applyMaterial(type);
        PrintStateManager.getInstance().setHeartbeatEnabled(true);
        //失败时返回-1;
        return (-4 == result) ? -1 : result;
    }

    /**
     * Precondition: on the stream path printerConnection and transport must be non-null.
     * supportsMaterial covers the provider but not the transport.
     */
    public final int applyMaterial(int type) {
        if (printerType == 99
                || printerType == 52993) {
            return -3;
        } else {
            return printerConnection.getInfoSetter().setLabelMaterial(type,
                    transport.getOutputStream(), transport.getInputStream(), callback);
        }
    }

    /**
     * The arguments are passed to JcImageSdkApi in the reverse order, format first and content
     * second.
     */
    public int checkQrcodeFormat(String qrcodeInfo, int format) {
        return JcImageSdkApi.qrcodeFormatCheck(format, qrcodeInfo);
    }

    public int checkBarcodeFormat(String content, int format) {
        return JcImageSdkApi.barcodeFormatCheck(format, content);
    }

    /**
     * 通过 handler 将回调切换到 UI 线程
     */
    public final Handler callbackHandler;

    /**
     * One queue per JCPrinter; it holds the pages and the worker for the current job.
     */
    public final PrintQueue printQueue = new PrintQueue();

    /**
     * Holds committed pages and feeds them to the provider's print task. Inside this class, plain
     * printCallback means the adapter below; JCPrinter.this.printCallback is the app's callback.
     */
    public class PrintQueue {

        /**
         * Pages waiting to print. Unfinished or failed pages are pushed back to the head, so they
         * go out before newer ones.
         */
        public final LinkedBlockingDeque<PrintProgress> pageQueue = new LinkedBlockingDeque<>();
        /**
         * Monitor the commit loop waits on while printState is 2. cancelPrint and the job starts
         * notify it to release a waiting loop.
         */
        public final Object lock = new Object();
        /**
         * Page id source, reset to 1 at each job start. Each commit takes the current value and
         * adds one, so after three pages it reads 4, and that is the first argument of
         * onBufferFree.
         */
        public final AtomicInteger pageCounter = new AtomicInteger();
        /**
         * Adapter handed to the print task. Most events pass straight through to the app's
         * callback, while onError(int) also updates printState and stops or pauses the job.
         */
        public final PrintCallback printCallback = new PrintCallback() {
            // Final errors reach the app shifted right by 8 with level 3; for example 1543 becomes
            // 6.
            private void reportError(int errorCode) {
                JCPrinter.this.printCallback.onError(errorCode >> 8, 3);
            }

            @Override
            public void onBufferFree(int totalRemaining, int batchRemaining) {
                JCPrinter.this.printCallback.onBufferFree(totalRemaining, batchRemaining);
            }

            @Override
            public void onCancelJob(boolean b) {
                JCPrinter.this.printCallback.onCancelJob(b);
            }

            // Every task error first sets printState to 4. A pause error then moves to pausePrint
            // (state 2) and reports level 2. Any other error cancels unless it is a stop error,
            // returns to 0, stops the worker and reports level 3 on the main thread.
            @Override
            public void onError(int errorCode) {
                PrintLog.logError(PrintQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
                printState = 4;
                if (PrinterConstants.ErrorCode.isPauseError(errorCode)) {
                    PrintQueue.this.pausePrint();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JCPrinter.this.printCallback.onError(errorCode >> 8, 2);
                        }
                    });
                } else {
                    // cancelPrint accepts state 4: it sets 3 while the task cancels and then 0,
                    // before printState is set to 0 again here.
                    if (!PrinterConstants.ErrorCode.isStopError(errorCode)) {
                        PrintQueue.this.cancelPrint();
                    }
                    printState = 0;
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                    callbackHandler.post(() -> reportError(errorCode));
                }
            }

            @Override
            public void onPause(boolean b) {
                JCPrinter.this.printCallback.onPause(b);
            }

            @Override
            public void onProgress(int finishJob, int jobTotal, HashMap<String, Object> hashMap) {
                JCPrinter.this.printCallback.onProgress(finishJob, jobTotal, hashMap);
            }

            @Override
            public void onError(int errorCode, int errorLevel) {
                // Tasks report SDK codes; the app is given them shifted, as reportError does.
                JCPrinter.this.printCallback.onError(errorCode >> 8, errorLevel);
            }
        };

        /**
         * 停止打印机上一个正在执行的 打印任务
         *
         * @return 如果成功停止返回true, 否则返回false
         */
        public boolean endPrint() {
            // Ends the running job on the printer, stops the worker and reports onCancelJob(true),
            // returning the task's endJob result. Without a provider it reports 23 at level 2 and
            // onCancelJob(false).
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "endPrint", "begin");
            if (printerConnection == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onCancelJob(false);
                return false;
            }

            // The end command is sent before printState becomes 3, so the worker keeps running
            // during the exchange.
            boolean result = printerConnection.getPrintTask().endJob(getOutputStreamOrNull(), getInputStreamOrNull(), printCallback);

            //打印状态
            printState = 3;
            // The local copy keeps the reference used by the shutdown. isShutdown turns true as
            // soon as shutdownNow is called, so the wait returns without waiting for the worker's
            // current task to finish.
            ExecutorService service = executor;
            if (service != null) {
                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = null;
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "endPrint", "end");

            printCallback.onCancelJob(true);

            return result;
        }

        /**
         * Pausing is allowed only from submitting (1) or error (4); any other state reports
         * onPause(false). Setting 2 before the pause command makes the commit loop wait on the
         * lock at its next pass.
         */
        public boolean pausePrint() {
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "pausePrint", "begin");
            if (printState != 1 && printState != 4) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onPause(false);
                }
                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "pausePrint", "end1");
                return false;
            }
            if (printerConnection == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                return false;
            }

            printState = 2;
            try {
                printerConnection.getPrintTask().pause(getInputStreamOrNull(), getOutputStreamOrNull());
            } catch (PrinterException e) {
                PrintLog.logException(JCPrinter.class.getSimpleName(), "pausePrint", e);
            }
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "pausePrint", "end2");
            return true;
        }

        /**
         * 根据位图生成打印数据,用户的打印排程数据将暂存入预定义的队列中
         *
         * @param bitmap 发送的位图
         */
        public void commitBitmapData(int widthDots, Bitmap bitmap, int heightDots, int direction, int printQty, int horizontalOffset, int verticalOffset, int obliqueOffset, int bw, String secondaryPayload) {
            // A null bitmap is ignored. The page is generated right away on the caller's thread
            // and queued with the next page id and its quantity. The direction argument is stored
            // in retryCount.
            if (bitmap == null) {
                return;
            }
            Object pageData = printerConnection.getPrintTask().generatePageData(widthDots, bitmap, heightDots, direction, printQty, horizontalOffset, verticalOffset, obliqueOffset, bw);
            PrintProgress progress = new PrintProgress(pageCounter.getAndAdd(1), pageData, printQty);
            progress.retryCount = direction;
            //写入RFID数据
            if (supportsRfidWrite() && secondaryPayload != null && secondaryPayload.length() != 0) {
                // RFID bytes are attached only when the printer supports RFID writing and a
                // payload is given. A payload that cannot be converted reports 1543 through the
                // adapter, which sets printState to 4, and the page is not queued.
                try {
                    PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + secondaryPayload);
                    progress.payload = ByteUtil.convertRFIDStringToBytes(secondaryPayload);
                } catch (NumberFormatException e) {
                    printCallback.onError(1543);
                    return;
                }
            }
            try {
                PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + progress);
                pageQueue.add(progress);
            } catch (Exception e) {
                PrintLog.logException(PrintQueue.class.getSimpleName(), "commitData", e);
            }
        }

        /**
         * 根据文本数据生成打印数据,用户的打印排程数据将暂存入预定义的队列中
         *
         * @param payload 如果需要写RFID此参数为RFID码，如果不需要，传入的数组为空数组
         */
        public void commitTexts(@NonNull String[] pages, @NonNull String[] params, @NonNull String[] payload) {
            // Mismatched array lengths drop the whole batch with no report. commitTextData checks
            // the lengths first and reports them.
            if (pages.length != params.length) {
                return;
            }
            for (int index = 0; index < pages.length; index++) {
                // An error or ended state, or a lost provider, stops the batch midway; pages
                // already queued stay queued.
                if (printState == 4
                        || printState == 3
                        || printerConnection == null) {
                    break;
                }

                Object pageData = printerConnection.getPrintTask().generatePageData(pages[index],
                        params[index], labelTypeCode);

                PrintProgress progress = new PrintProgress(
                        pageCounter.getAndAdd(1), pageData,
                        getPrintQuantity(params[index]));
                try {
                    // Each params entry must be JSON holding a printerImageProcessingInfo object
                    // with integer width and height, for example
                    // {"printerImageProcessingInfo":{"width":400,"height":240,"printQuantity":2}}.
                    // The height becomes retryCount, and a missing field reports 1540 and abandons
                    // the rest of the batch.
                    JSONObject param = new JSONObject(params[index]).getJSONObject("printerImageProcessingInfo");
                    int param1 = param.getInt("width");
                    int param2 = param.getInt("height");
                    progress.retryCount = param2;
                } catch (JSONException | NullPointerException e) {
                    printCallback.onError(1540);
                    return;
                }
                //写入RFID数据
                if (supportsRfidWrite() && payload.length != 0) {
                    try {
                        // When payloads are given, payload[index] is used for page index, so the
                        // payload array must be at least as long as the page array.
                        progress.payload = ByteUtil.convertRFIDStringToBytes(payload[index]);
                    } catch (NumberFormatException e) {
                        printCallback.onError(1543);
                        return;
                    }
                }
                try {
                    PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + progress);
                    pageQueue.add(progress);
                } catch (Exception e) {
                    PrintLog.logException(PrintQueue.class.getSimpleName(), "commitData", e);
                }
            }
        }

        /**
         * Reads printQuantity from the same printerImageProcessingInfo object; bad or missing JSON
         * gives a quantity of 0 instead of failing the page.
         */
        public final int getPrintQuantity(String params) {
            try {
                JSONObject param = new JSONObject(params).getJSONObject("printerImageProcessingInfo");
                return param.getInt("printQuantity");
            } catch (JSONException e) {
                String error = "getPrintQuantity: " + e.getMessage();
                return 0;
            }
        }

        /**
         * 取消打印机上一个正在执行的 打印任务
         *
         * @return 如果成功停止返回true
         */
        public boolean cancelPrint() {
            // An already ended job (state 3) counts as cancelled and returns true without sending
            // anything. Without a provider it reports 23 at level 2 and onCancelJob(false).
            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "cancelPrint", "begin");
            if (printState == 3) {
                PrintLog.logDebug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            if (printerConnection == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onCancelJob(false);
                return false;
            }

            // State 3 during the cancel exchange makes a running commit loop stop at its next
            // check. The finally block then returns to 0 and reports the result even when the task
            // throws.
            printState = 3;
            boolean result = false;
            try {
                result = printerConnection.getPrintTask().cancelJob(getOutputStreamOrNull(), getInputStreamOrNull(), printCallback);
            } catch (PrinterException e) {
                PrintLog.logException(JCPrinter.class.getSimpleName(), "cancelPrint", e);
            } finally {
                printState = 0;
                printCallback.onCancelJob(result);
            }
            // Releases a loop that is waiting in the paused state. It then sees state 0 and
            // returns.
            synchronized (lock) {
                lock.notify();
            }
            if (executor != null) {
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = null;
            return result;
        }

        /**
         * Starts the polling worker for protocols other than 2. The worker reports free buffer
         * space, takes the next unfinished page, commits it with the cached versions and requeues
         * it at the head until the task marks it finished. It runs until the state is 0 or 3 or
         * the thread is interrupted.
         */
        public void startCommitLoop() {
            // The counter and queue are reset before the old worker is stopped, so any page
            // committed before this call is lost.
            pageCounter.set(1);//页数复位
            pageQueue.clear();//清空任务队列
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            // Each job gets a fresh executor with a unique name. loopExecutor captures it so the
            // loop can tell later whether it is still the current one.
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            final ExecutorService loopExecutor = executor;
            loopExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            // While paused the loop blocks on the lock. After a notify it
                            // re-checks the state, so a cancel that set 0 ends the loop.
                            if (printState == 2) {
                                synchronized (lock) {
                                    lock.wait();
                                }
                            }
                            if (printState == 0 || printState == 3) {
                                return;
                            }

                            // onBufferFree fires on every pass while four or fewer pages are
                            // queued, including passes where the poll below times out.
                            synchronized (lock) {
                                if (pageQueue.size() <= 4
                                        && printState != 3) {
                                    JCPrinter.this.printCallback.onBufferFree(pageCounter.get(), 4);
                                }
                            }
                            // 以2秒的频率循环获取任务队列中的任务
                            PrintProgress printTask = pageQueue.poll(2, TimeUnit.SECONDS);
                            if (printTask == null) {
                                continue;
                            }

                            // Finished entries are skipped; a poll timeout here leaves no page,
                            // and the loop asks for more again.
                            while (printTask != null && printTask.isFinished()) {
                                printTask = pageQueue.poll(2, TimeUnit.SECONDS);
                            }
                            if (printTask == null) {
                                continue;
                            }
                            // The version getters return cached values after the first query, so
                            // normally no extra command is sent per page.
                            printerConnection.getPrintTask().commitData(printTask, getSoftwareVersion(), getHardwareVersion());
                            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + printTask.isFinished() + "taskSize:" + pageQueue.size());
                            // A page the task did not finish goes back to the head and is retried
                            // on the next pass, before any newer page.
                            if (!printTask.isFinished()) {
                                pageQueue.addFirst(printTask);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including interruption from shutdownNow, ends the loop; the
                        // executor is forgotten only if it is still this loop's and not shut down.
                        if (executor == loopExecutor && !loopExecutor.isShutdown()) {
                            executor = null;
                        }
                    }

                }
            });
        }

        /**
         * Runs the task's printPage on the job's executor. Any exception only clears the executor
         * field, so the next job start finds nothing to shut down.
         */
        private void runEndJob(final ProtocolV3PrinterTask task) {
            try {
                task.printPage();
            } catch (Exception e) {
                executor = null;
            }
        }

        /**
         * Starts a protocol-2 job, where the task asks for pages instead of being polled. The data
         * callback is installed before startJob3, and printPage is queued on the same executor
         * that serves the page requests.
         */
        public void startNeedDataPrint() {
            pageCounter.set(1);//页数复位
            pageQueue.clear();//清空任务队列
            if (executor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                executor.shutdownNow();
                while (!executor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());

            ProtocolV3PrinterTask task = (ProtocolV3PrinterTask) printerConnection.getPrintTask();
            task.setDataCallBack(new NeedDataCallBack() {
                @Override
                public void need() {
                    // Each page request becomes one task on the job's executor. It may report free
                    // buffer space and then waits up to 2 s for a page; if none arrives, sendPage
                    // receives null.
                    executor.execute(() -> {
                        if (pageQueue.size() <= 4
                                && printState != 3) {
                            JCPrinter.this.printCallback.onBufferFree(pageCounter.get(), 4);
                        }
                        try {
                            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + pageQueue.size());
                            PrintProgress poll = pageQueue.poll(2, TimeUnit.SECONDS);
                            task.sendPage(poll);
                        } catch (Exception e) {
                            e.printStackTrace();
                            PrintLog.logDebug(PrintQueue.class.getSimpleName(), "need()", "error:" + e.getMessage());
                        }

                    });
                }

                @Override
                public synchronized void onError(ArrayList<PrintProgress> progresses) {
                    // Failed pages are pushed to the head from last to first so they keep their
                    // order: [p3, p4, p5] goes back as p3, p4, p5 ahead of newer pages. Pages
                    // already queued are skipped.
                    if (progresses != null && progresses.size() > 0) {
                        for (int index = progresses.size() - 1; index >= 0; index--) {
                            PrintProgress progress = progresses.get(index);
                            if (!pageQueue.contains(progress)) {
                                pageQueue.addFirst(progress);
                            }
                        }
                    }
                }
            });
            // The task is started before printPage is queued.
            startJob3();
            executor.execute(() -> runEndJob(task));
        }

        /**
         * Starts the provider's task with the adapter callback and the current streams, which are
         * null off the stream path. A missing provider reports 23 at level 2 to the app.
         */
        public void startJob3() {
            if (printerConnection == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                return;
            }
            printerConnection.getPrintTask().startJob(printCallback, getInputStreamOrNull(), getOutputStreamOrNull());
        }
    }


    /**
     * Resets printState to 0 at once, then posts the code shifted right by 8 at level 3 to the
     * main thread; 5888 reaches the app as 23. A null callback is skipped.
     */
    public final void reportError(int errorCode, PrintCallback printCallback) {
        printState = 0;
        callbackHandler.post(() -> {
            if (printCallback != null) {
                printCallback.onError(errorCode >> 8, 3);
            }
        });
    }

    /**
     * Text pages are accepted only while submitting (state 1), not while paused. Empty page or
     * param lists do nothing.
     */
    public void commitTextData(List<String> pages, List<String> params, List<String> payloads) {
        if (printState != 1) {
            return;
        }
        if (!pages.isEmpty() && !params.isEmpty()) {
            int result = 0;
            // A size mismatch reports 6 at level 0, which is 1541 shifted right by 8, and nothing
            // is queued. An empty payload list is allowed and means no RFID data.
            if (pages.size() != params.size()) {
                PrintCallback callback = this.printCallback;
                if (callback != null) {
                    callback.onError(6, 0);
                }
                result = 1541;
            }
            if (!payloads.isEmpty() && pages.size() != payloads.size()) {
                PrintCallback callback = this.printCallback;
                if (callback != null) {
                    callback.onError(6, 0);
                }
                result = 1541;
            }
            if (result != 0) {
                return;
            }
            printQueue.commitTexts(pages.toArray(new String[0]), params.toArray(new String[0]), payloads.toArray(new String[0]));
        }
    }

    /**
     * 提交位图数据到打印队列，仅在提交中或暂停状态下生效
     */
    public void commitData(int widthDots, Bitmap bitmap, int heightDots, int direction, int printQuantity, int horizontalOffset, int verticalOffset, int obliqueOffset, int mCodeType, String secondaryPayload) {
        PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "");
        // Bitmap pages are accepted while submitting or paused; they wait in the queue until the
        // loop resumes.
        if (printState == 2 || printState == 1) {
            if (null == bitmap) {
                return;
            }
            printQueue.commitBitmapData(widthDots, bitmap, heightDots, direction, printQuantity, horizontalOffset, verticalOffset, obliqueOffset, mCodeType, secondaryPayload);
        }
    }

    /**
     * Stores the application, which the BluetoothPrinter path in connectByAddress also uses, so
     * this should run before connecting. Returns false on a null application, a folder that cannot
     * be created or a failed asset copy; language.json is copied before ZT001.ttf.
     */
    public boolean initFonts(Application application) {
        if (application == null) {
            return false;
        }
        this.application = application;
        // Creates the font folder under the app's external files dir; mkdir creates only this last
        // folder, not missing parents.
        fontPath = application.getExternalFilesDir(null).getPath() + File.separator + "font";
        File fileName = new File(fontPath);
        if (!fileName.exists() && !fileName.mkdir()) {
            return false;
        }
        if (!FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontPath)) {
            return false;
        }
        return FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontPath);
    }

    /**
     * With no image path it initialises from fontPath under the "fontFamilyPath" key, which is
     * empty until initFonts has succeeded. Otherwise both arguments are passed through and
     * JcImageSdkApi's result is returned.
     */
    public int initImageProcessing(String nativeInitContent, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            LogFileUtils.d("JCPrinter", "initImageProcessingDefault default path " + fontPath);
            return JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", fontPath);
        } else {
            LogFileUtils.d("JCPrinter", "initImageProcessingDefault default path " + imagePath);
            return JcImageSdkApi.initImageProcessingDefault(nativeInitContent, imagePath);
        }
    }
}
