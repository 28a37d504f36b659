package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Prints through the SDK the way the app's printer bridge does (BasePrinterFragment.printLabel
 * through PrintUtil), to a stand-in B32 printer on the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowPrinterSocket.class)
public class JCPrintApiTest {

    private static final String MAC = "12:34:56:78:9A:BC";
    /**
     * What the web page hands the bridge: a 40 x 20 mm label with one text box.
     */
    private static final String PAGE = "{\"elements\":[{\"type\":\"text\",\"x\":2,\"y\":2,\"width\":30,\"height\":5,\"value\":\"Chan Tai Man\"}]}";
    private static final String PRINTER_INFO = "{\"printerImageProcessingInfo\":{\"width\":40,\"height\":20,\"orientation\":0,\"printQuantity\":1}}";

    private final FakeLabelPrinter printer = new FakeLabelPrinter();
    private final List<String> connection = Collections.synchronizedList(new ArrayList<>());
    private final List<String> printEvents = Collections.synchronizedList(new ArrayList<>());
    private JCPrintApi api;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("B32-12345678");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowPrinterSocket.printer = printer;
        // Keeps the heartbeat out of the exchanges under test.
        PrinterConstants.heartbeatInterval = 60000;
        JCPrintApi.jcPrint = null;
        api = JCPrintApi.getInstance(new Callback() {
            @Override
            public void onConnectSuccess(String address) {
                connection.add("connected " + address);
            }

            @Override
            public void onDisConnect() {
                connection.add("disconnected");
            }

            @Override
            public void onHeartDisConnect() {
            }

            @Override
            public void onCoverStatus(int coverStatus) {
            }

            @Override
            public void onElectricityChange(int powerLevel) {
            }

            @Override
            public void onPaperStatus(int paperStatus) {
            }
        });
        api.init(application);
        api.initImageProcessingDefault("", "");
    }

    @After
    public void tearDown() {
        api.close();
    }

    @Test
    public void printsOneLabelToThePrinter() {
        assertEquals(0, api.openPrinterByAddress(MAC));
        assertEquals(Collections.singletonList("connected " + MAC), connection);

        api.setTotalQuantityOfPrints(1);
        api.startPrintJob(5, 1, 2, new BridgeCallback());
        await(() -> printEvents.contains("ended true"));

        assertEquals(1, printer.pagesPrinted);
        // 20 mm at 11.81 dots per mm, each row sent once; the text box rows print.
        assertEquals(236, printer.pageHeight);
        assertEquals(236, printer.rowsReceived);
        assertEquals(59, printer.printedRows);
        assertTrue(printer.jobEnded);
        assertEquals(List.of("progress 1/1", "ended true"), printEvents);
    }

    @Test
    public void refusedLabelTypeReachesTheCallback() {
        printer.refuseLabelType = true;
        assertEquals(0, api.openPrinterByAddress(MAC));

        api.startPrintJob(5, 1, 2, new BridgeCallback());
        await(() -> !printEvents.isEmpty());

        // 2304 (printer busy or refusing) reaches the page as 2304 >> 8, at error level 3.
        assertEquals(List.of("error 9/3"), printEvents);
        assertEquals(0, printer.rowsReceived);
    }

    /**
     * The print callback of BasePrinterFragment.printLabel: one page on the first request, end the
     * job after progress 1 of 1.
     */
    private class BridgeCallback implements PrintCallback {
        private final List<String> pages = List.of(PAGE);
        private final List<String> infos = List.of(PRINTER_INFO);

        @Override
        public void onPause(boolean isPause) {
            api.cancelJob();
        }

        @Override
        public void onCancelJob(boolean isCancel) {
        }

        @Override
        public void onProgress(int index, int quantity, HashMap<String, Object> map) {
            printEvents.add("progress " + index + "/" + quantity);
            if (index == 1 && quantity == 1) {
                printEvents.add("ended " + api.endJob());
            }
        }

        @Override
        public void onError(int errorCode) {
            printEvents.add("error " + errorCode);
        }

        @Override
        public void onError(int errorCode, int level) {
            printEvents.add("error " + errorCode + "/" + level);
        }

        @Override
        public void onBufferFree(int index, int nums) {
            if (index > 1) {
                return;
            }
            api.commitData(pages.subList(index - 1, Math.min(index - 1 + nums, pages.size())), infos.subList(index - 1, Math.min(index - 1 + nums, pages.size())));
        }
    }

    /**
     * Runs the main looper (where the SDK posts its callbacks) until the condition holds.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
