/*
 * Adapts the LPAPI printer library to the factory interface. The constructor builds a listener,
 * the LPAPI instance that reports to it, and a DetongPrintTask wrapping that instance. The
 * listener turns connection states into Callback notifications, sets the task's dots per mm from
 * the reported dpi, and forwards print completion or failure to the task. Info getters and setters
 * are not provided and come back as null.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Looper;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class DetongPrinterFactory extends LegacyPrinterProvider {
    public LPAPI.Callback lpapiCallback;
    public LPAPI lpapi;
    public DetongPrintTask printTask;
    public Callback callback;

    /**
     * The callback is stored before initLpapi because the listener it installs reads this field.
     */
    public DetongPrinterFactory(Callback callback) {
        this.callback = callback;
        initLpapi();
    }

    public LPAPI getLpapi() {
        return lpapi;
    }

    public final void initLpapi() {
        lpapiCallback = new LPAPI.Callback() {
            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo pi, Object addInfo) {
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress pa, IDzPrinter.PrinterInfo info) {
            }

            @Override
            public void onStateChange(IDzPrinter.PrinterAddress pa, IDzPrinter.PrinterState ps) {
                //按状态的枚举序号分支
                switch (ps.ordinal()) {
                    case 1:
                    case 2:
                        IDzPrinter.PrinterInfo printerInfo = lpapi.d();
                        String macAddress = printerInfo.m;

                        int dpi = printerInfo.o;//dpi（300/203）

                        // 203 dpi maps to 8 dots per mm and 300 dpi to 12 (300 / 25.4 rounded).
                        // Any other value leaves the task's previous setting.
                        if (203 == dpi) {
                            printTask.setDotsPerMm(8);
                        } else if (300 == dpi) {
                            printTask.setDotsPerMm(12);
                        }
                        if (callback != null) {
                            callback.onConnectSuccess(macAddress);
                        }
                        break;
                    case 5:
                        // A non-zero connectionFlag swallows one disconnect notification and
                        // resets the flag, so only the next disconnect reaches the callback.
                        if (PrinterConstants.connectionFlag == 0) {
                            if (callback != null) {
                                callback.onDisConnect();
                            }
                        } else {
                            PrinterConstants.connectionFlag = 0;
                        }
                        PrintLog.logDebug("DetongFactory", "keepConnectionInBackground", "detong断开连接");
                        // Every disconnect also fails the task with Cancelled, so a job in
                        // progress ends.
                        printTask.handleException(IDzPrinter.PrintFailReason.Cancelled);
                        break;
                    default:
                }
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress pa, Object addInfo, IDzPrinter.PrintProgress pp, Object pd) {
                //按进度的枚举序号分支
                switch (pp.ordinal()) {
                    // Ordinal 3 completes the job; for ordinal 4 the failure detail in pd is
                    // handed to the task unchanged.
                    case 3://打印完成
                        printTask.onPrintSuccess();
                        break;
                    case 4:
                        printTask.handleException(pd);
                        //打印失败
                        break;
                    default:
                }
            }
        };
        try {
            // A thread may be prepared as a Looper only once, so prepare runs only on threads that
            // lack one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Creating these in finally means lpapi and printTask exist even if preparing the
            // Looper throws.
            lpapi = new LPAPI(lpapiCallback);
            printTask = new DetongPrintTask(lpapi);
        }
    }

    @Override
    public PrintTask createPrintTask() {
        return printTask;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        // Callers get null here and in createInfoSetter, and must check for it before use.
        return null;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }
}
