package hk.ralteto.schoolinkdev.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import labelprinter.LabelPrinter;

import wendu.dsbridge.CompletionHandler;

/**
 * A web page in the app (a BaseWebFragment shown in MainActivity) connects a B32 label printer and
 * prints labels through its JS bridge: BasePrinterFragment, PrintUtil, the printer SDK, the
 * Bluetooth socket, and a stand-in printer on the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterSocket.class)
public class LabelPrintTest {

    private static final String MAC = "12:34:56:78:9A:BC";
    /** What the page hands printLabel: a 40 x 20 mm label with one text box. */
    private static final String LABEL = "{\"page\":{\"elements\":[{\"type\":\"text\",\"x\":2,\"y\":2,\"width\":30,\"height\":5,\"value\":\"Chan Tai Man\"}]},"
            + "\"printerInfo\":{\"printerImageProcessingInfo\":{\"width\":40,\"height\":20,\"orientation\":0,\"printQuantity\":1}}}";

    private final LabelPrinter printer = new LabelPrinter();
    /**
     * Synchronized because the SDK may answer on its own threads while await() polls from the test
     * thread.
     */
    private final List<Object> pageAnswers = Collections.synchronizedList(new ArrayList<>());
    private final CompletionHandler<Object> handler = new CompletionHandler<Object>() {
        @Override
        public void complete(Object value) {
            pageAnswers.add(value);
        }

        @Override
        public void complete() {
            pageAnswers.add(null);
        }
    };
    private AppTestSupport app;
    private AboutSchoolFragment page;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        // Static state from an earlier test would carry over. Each test starts with no API, no
        // connection and no facade.
        PrintUtil.printApi = null;
        PrintUtil.connected = false;
        JCPrintApi.jcPrint = null;
        // Keeps the heartbeat out of the exchanges under test.
        PrinterConstants.heartbeatInterval = 60000;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        // Name, type, class and bond state set up a bonded classic device for discovery to find.
        shadowOf(device).setName("B32-12345678");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBluetoothClass(new BluetoothClass(1664));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

        app = new AppTestSupport();
        // The page is pushed as content so its bridge methods run inside MainActivity.
        app.start().pushContent(page = new AboutSchoolFragment());
        AppTestSupport.settle();
    }

    @After
    public void tearDown() {
        app.stop();
        // Cleared so the next test has no printer unless it sets one.
        ShadowPrinterSocket.printer = null;
    }

    @Test
    public void pagePrintsOneLabel() throws Exception {
        // Set before connecting, otherwise the socket's connect() throws.
        ShadowPrinterSocket.printer = printer;
        connectFromThePage();
        // Only the connection check has answered at this point.
        assertEquals(List.of(true), pageAnswers);

        page.printLabel(new JSONObject(LABEL), handler);
        await(() -> pageAnswers.size() == 2);

        // The print answer arrives as the string "true", not a boolean.
        assertEquals(List.of(true, "true"), pageAnswers);
        assertEquals(1, printer.pagesPrinted);
        // 20 mm at 11.81 dots per mm, each row sent once; the text box rows print.
        assertEquals(236, printer.pageHeight);
        assertEquals(236, printer.rowsReceived);
        // The text box is 5 mm tall: 5 x 11.81 = 59.05, so 59 rows.
        assertEquals(59, printer.printedRows);
        assertTrue(printer.jobEnded);

        // A second label over the same connection is answered once: the printer counts the pages
        // of the current job.
        page.printLabel(new JSONObject(LABEL), handler);
        await(() -> pageAnswers.size() == 3);
        // Gives a second, unwanted answer time to arrive before the list is checked.
        Thread.sleep(500);
        AppTestSupport.settle();
        assertEquals(List.of(true, "true", "true"), pageAnswers);
    }

    @Test
    public void absentPrinterErrorReachesTheAppsPrintCallback() throws Exception {
        List<String> appCallback = Collections.synchronizedList(new ArrayList<>());
        // The facade PrintUtil hands out, noting what the SDK tells the bridge's print callback.
        JCPrintApi.jcPrint = new JCPrintApi(PrintUtil.callback) {
            @Override
            public void startPrintJob(int threshold, int count, int density, PrintCallback bridge) {
                super.startPrintJob(threshold, count, density, (PrintCallback) Proxy.newProxyInstance(PrintCallback.class.getClassLoader(),
                        new Class<?>[]{PrintCallback.class}, (proxy, method, args) -> {
                            appCallback.add(method.getName() + Arrays.toString(args));
                            return method.invoke(bridge, args);
                        }));
            }
        };
        connectFromThePage();
        // No printer is set, so the socket connect fails and the page hears false.
        assertEquals(List.of(false), pageAnswers);

        page.printLabel(new JSONObject(LABEL), handler);
        await(() -> !appCallback.isEmpty());

        // 5888 (no printer connection) reaches the bridge as 5888 >> 8, at error level 3, and the
        // page is answered that the label was not printed.
        await(() -> pageAnswers.size() == 2);
        // 5888 = 23 x 256, so 5888 >> 8 = 23.
        assertEquals(List.of("onError[23, 3]"), appCallback);
        assertEquals(List.of(false, "false"), pageAnswers);
    }

    /**
     * The page asks to connect, discovery finds the bonded printer, and the page asks whether it
     * is connected.
     */
    private void connectFromThePage() {
        page.autoConnectPrinter(null, handler);
        AppTestSupport.settle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppTestSupport.settle();
        page.checkConnection(null, handler);
    }

    /** Runs the main looper (where the SDK posts its callbacks) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds without failing. The caller's assertions then report what is
        // missing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
        AppTestSupport.settle();
    }
}
