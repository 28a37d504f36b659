/*
 * Keeps one process-wide printer API instance, created and initialized on first request, plus a
 * connected flag that the shared callback sets on connect success and clears on disconnect.
 */
package hk.ralteto.schoolinkdev.printer;

import android.app.Application;

import com.melbebex.www.jcprintersdk.JCPrintApi;
import com.melbebex.www.jcprintersdk.callback.Callback;

public class PrintUtil {

    /**
     * Null until getPrintApi first runs; afterwards every caller shares this instance.
     */
    public static JCPrintApi printApi = null;
    public static boolean connected = false;

    /**
     * Only connect success and disconnect change state; the other events are ignored.
     */
    public static final Callback callback = new Callback() {
        @Override
        public void onHeartDisConnect() {
        }

        @Override
        public void onDisConnect() {
            connected = false;
        }

        @Override
        public void onCoverStatus(int i) {
        }

        @Override
        public void onConnectSuccess(String s) {
            connected = true;
        }

        @Override
        public void onElectricityChange(int i) {
        }

        @Override
        public void onPaperStatus(int i) {
        }
    };

    /**
     * Initializes once with the given application; later calls return the same instance and ignore
     * their argument.
     */
    public static JCPrintApi getPrintApi(Application application) {
        if (printApi == null) {
            printApi = JCPrintApi.getInstance(callback);
            printApi.init(application);
            printApi.initImageProcessingDefault("", "");
        }
        return printApi;
    }
}
