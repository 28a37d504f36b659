/*
 * Connects a label printer over classic Bluetooth for a web page and prints one label from page
 * data that the page sends. The JavaScript bridge methods drive the flow. autoConnectPrinter
 * checks or requests permissions, then startScanningBluetooth enables the adapter or starts
 * discovery. The receiver registered in onCreate filters found devices by name and class, then
 * pairs them or opens the printer by address. A bond-state change opens matching bonded devices,
 * or restarts the scan when none match. mBluetoothAdapter is shared by the scan, the receiver and
 * checkConnection, and PrintUtil.connected decides whether discovery continues or stops.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.printer.PrintUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Builds on the scan-code fragment so one page can both scan codes and print; _currentContext and
 * application used below are inherited.
 */
public abstract class BasePrinterFragment extends BaseScanCodeFragment {
    /**
     * Stays null until startScanningBluetooth or a bond-state broadcast assigns it, so before then
     * checkConnection skips all Bluetooth work.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public final int REQUEST_BLUETOOTH = 25018;
    /**
     * When the user accepts the enable prompt, scanning is retried; the adapter is now on, so
     * discovery starts. A declined prompt ends the flow with no message.
     */
    public ActivityResultLauncher<Intent> openBluetoothResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == Activity.RESULT_OK){
                    startScanningBluetooth();
                }
            });

    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };
    /**
     * Scanning starts when coarse location (the pre-Android 12 request) or BLUETOOTH_CONNECT (the
     * Android 12+ request) was granted; the other permission in each request is not checked, and a
     * denial does nothing. containsKey runs before get, so a key absent from this request never
     * unboxes a null Boolean.
     */
    public ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if(result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) && result.get(Manifest.permission.ACCESS_COARSE_LOCATION)){
                    startScanningBluetooth();
                }else if(result.containsKey(Manifest.permission.BLUETOOTH_CONNECT) && result.get(Manifest.permission.BLUETOOTH_CONNECT)){
                    startScanningBluetooth();
                }
            });

    /**
     * True from API 21. When false, autoConnectPrinter and printLabel show the compatibility
     * dialog and stop, startScanningBluetooth returns silently, and checkConnection only sends its
     * answer.
     */
    @SuppressLint("AnnotateVersionCheck")
    public boolean checkDeviceIsCompatible() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    public void showPrinterCompatibility() {
        UIHelpers.showMessageDialog(getActivity(), R.string.printer_error_title, R.string.printer_error_message, null);
    }

    /**
     * Posts to the UI thread because bridge calls arrive on another thread and an activity-result
     * launcher is started from here. With the adapter off, it asks the user to enable it and the
     * launcher above retries; otherwise discovery starts and its results reach
     * searchDevicesBroadcastReceiver. A device with no Bluetooth gets no feedback here.
     */
    public void startScanningBluetooth() {
        if (!checkDeviceIsCompatible()) return;
        runOnUiThread(new Runnable() {
            public void run() {
                // The adapter is cached here; checkConnection relies on it being set by an
                // earlier scan.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    // Device supports Bluetooth.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        openBluetoothResultLauncher.launch(enableBtIntent);
                    } else {
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            }
        });
    }



    /**
     * Closes the printer connection and ignores any exception, including when nothing is open; the
     * handler is never completed, so the page gets no reply.
     */
    @JavascriptInterface
    public void disconnectPrinter(Object msg, CompletionHandler handler) {
        try{
            PrintUtil.getPrintApi(null).close();
        }catch (Exception e){}

    }

    /**
     * Start of the connect flow. From Android 12 it needs CONNECT and SCAN; before that, both
     * location permissions plus BLUETOOTH. When all are held it scans at once, otherwise it
     * requests them through requestPermissionLauncher. The printer is opened later in the
     * broadcast receiver, so the handler is not completed here.
     */
    @JavascriptInterface
    public void autoConnectPrinter(Object msg, CompletionHandler handler) {
        if (!checkDeviceIsCompatible()) {
            showPrinterCompatibility();
            return;
        }
        // Check Receiver Permission
        if (BluetoothAdapter.getDefaultAdapter() != null) { // 檢查是否有藍牙
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == (PackageManager.PERMISSION_GRANTED)
                         && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) == (PackageManager.PERMISSION_GRANTED)){

                    startScanningBluetooth();
                }else{
                    requestPermissionLauncher.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
                }
            }else{
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == (PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH) == (PackageManager.PERMISSION_GRANTED)){

                    startScanningBluetooth();
                }else{
                    requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH});
                }
            }

        } else {
            UIHelpers.showToast(getActivity(), "Bluetooth is not on this device.");
        }
    }

    /**
     * Answers the page with PrintUtil.connected as read on entry and uses the same value to steer
     * discovery. When connected, any running discovery is cancelled; when not, discovery restarts
     * so the receiver can find the printer again. The Bluetooth step needs API 21, the permissions
     * and an enabled cached adapter; otherwise only the answer is sent.
     */
    @JavascriptInterface
    public void checkConnection(Object msg, CompletionHandler handler) {
        boolean result = PrintUtil.connected;

        if (checkDeviceIsCompatible()) {
            boolean hasPermission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == (PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) == (PackageManager.PERMISSION_GRANTED);
            } else {
                hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == (PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED);
            }
            if(hasPermission){
                if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                    if(result){
                        if(mBluetoothAdapter.isDiscovering()){
                            mBluetoothAdapter.cancelDiscovery();
                        }
                    }else{
                        mBluetoothAdapter.startDiscovery();
                    }
                }
            }
        }
        handler.complete(result);
    }

    /**
     * Prints one label built from the "page" and "printerInfo" JSON objects of msg, which must be
     * a JSONObject. The work runs on a new single-thread executor so the bridge thread is not
     * blocked. A missing key prints the JSONException and the page gets no answer; any other
     * exception stays inside the discarded Future.
     */
    @JavascriptInterface
    public void printLabel(Object msg, CompletionHandler handler) {
        if (!checkDeviceIsCompatible()) {
            showPrinterCompatibility();
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
                    try {
                        JSONObject args = (JSONObject)msg;
                        args.toString();
                        Slog.flush();

                        // The page and its printer info travel as parallel one-element lists that
                        // onBufferFree slices with the same indexes.
                        ArrayList<String> pageList = new ArrayList<String>();
                        pageList.add(args.getJSONObject("page").toString());

                        ArrayList<String> subsetList = new ArrayList<String>();
                        subsetList.add(args.getJSONObject("printerInfo").toString());

                        // 设置 CallBack 监听
                        PrintUtil.getPrintApi(null).setTotalQuantityOfPrints(1);
                        // The page is answered "true" on progress 1 of 1 and "false" on an error;
                        // pause or cancel leave the handler unanswered.
                        PrintUtil.getPrintApi(null).startPrintJob(5, 1, 2, new PrintCallback() {
                            // A pause reported by the printer cancels the job rather than waiting
                            // for it to resume.
                            @Override
                            public void onPause(boolean isPause) {
                                PrintUtil.getPrintApi(null).cancelJob();
                            }

                            @Override
                            public void onCancelJob(boolean isCancel) {
                                // 打印进程被打断
                            }

                            // The total is set to 1, so progress index 1 of quantity 1 means the
                            // only label is done; any other pair is ignored.
                            @Override
                            public void onProgress(int index, int quantity, HashMap<String, Object> map) {
                                // 打印进度回调 成功或失败
                                if (index == 1 && quantity == 1) {
                                    PrintUtil.getPrintApi(null).endJob();
                                    //After a label is finished printing
                                    handler.complete("true");
                                }
                            }

                            // Both error overloads answer "false"; the error code and percentage
                            // are not passed to the page.
                            @Override
                            public void onError(int errorCode) {
                                // 获取err错误
                                handler.complete("false");
                            }

                            @Override
                            public void onError(int errorCode, int percentage) {
                                // 获取err错误
                                handler.complete("false");
                            }

                            // The printer asks for nums pages starting at a 1-based index, and
                            // only the first request is served. For example, index 1 with nums 3
                            // gives subList(0, min(3, 1)) = subList(0, 1), which sends the single
                            // page. Requests at index 2 or more return before subList, whose start
                            // index would then pass the list size.
                            @Override
                            public void onBufferFree(int index, int nums) {
                                // 打印机完成回调事件之后，可以填充数据到打印机
                                if (index > 1) {
                                    return;
                                }
                                // subsetList is also bounded by pageList.size(); this works
                                // because both lists hold exactly one entry.
                                PrintUtil.getPrintApi(null).commitData(pageList.subList(index-1,Math.min(index-1 + nums, pageList.size())), subsetList.subList(index-1,Math.min(index-1 + nums, pageList.size())));
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register the BroadcastReceiver once, so that it also hears the bond change while the
        // pairing dialog pauses this screen.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Bond changes are heard so that a pairing started by createBond in the receiver ends with
        // the printer being opened.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        _currentContext.registerReceiver(searchDevicesBroadcastReceiver, filter); // Don't forget to unregister during onDestroy
    }

    @Override
    public void onDestroy() {
        // Unregister the ACTION_FOUND receiver.
        _currentContext.unregisterReceiver(searchDevicesBroadcastReceiver);

        // Close is tried only while PrintUtil.connected reports a connection; its exceptions are
        // ignored so super.onDestroy still runs.
        if (PrintUtil.connected) {
            try {
                PrintUtil.getPrintApi(null).close();
            } catch (Exception e) {

            }
        }
        super.onDestroy();
    }

    /**
     * Handles two broadcasts. For ACTION_FOUND, a device is kept when its name contains "B32" or
     * "B50", its address is non-empty, it is not LE-only and its device class is 1664. A kept
     * device is paired with createBond if it is unbonded, or opened by address if it is already
     * bonded. For ACTION_BOND_STATE_CHANGED, every bonded device passing the same filter is
     * opened, and the scan restarts if none passes.
     */
    public final BroadcastReceiver searchDevicesBroadcastReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                if (deviceName == null || (!deviceName.contains("B32") && !deviceName.contains("B50"))) {
                    return;
                }
                String address = device.getAddress(); // mac address
                if (address.isEmpty()) {
                    return;
                }
                // createBond leads to ACTION_BOND_STATE_CHANGED, whose branch below opens the
                // printer once pairing finishes.
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE
                        && device.getName() != null
                        && device.getBluetoothClass().getDeviceClass() == 1664) {
                        //check bond state
                    if(device.getBondState() != BluetoothDevice.BOND_BONDED){
                        device.createBond();
                    }else{
                        PrintUtil.getPrintApi(application).openPrinterByAddress(address);
                    }


                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                // The receiver hears bond changes from any app, so this can run before any scan in
                // this fragment has set the adapter.
                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                boolean addressFound = false;
                if (pairedDevices.size() > 0) {
                    // There are paired devices. Get the name and address of each paired device.
                    for (BluetoothDevice device : pairedDevices) {
                        String deviceName = device.getName();
                        if (deviceName != null
                                && (deviceName.contains("B32") || deviceName.contains("B50"))
                                && device.getType() != BluetoothDevice.DEVICE_TYPE_LE
                                && device.getBluetoothClass().getDeviceClass() == 1664) {
                            // select devices
                            PrintUtil.getPrintApi(application).openPrinterByAddress(device.getAddress());
                            addressFound = true;
                        }
                    }
                }
                // When no bonded device matches, for example after pairing is refused, the scan
                // loop starts again.
                if(!addressFound){
                    startScanningBluetooth();
                }
            }
        }
    };

}
