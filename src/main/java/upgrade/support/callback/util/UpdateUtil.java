/*
 * Passes a firmware upgrade failure unchanged to CallbackNotifier.notifyAbnormal, which reports
 * the code to the callback and sets the heartbeat flag as given.
 */
package upgrade.support.callback.util;

import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import support.common.callback.notifier.CallbackNotifier;

/**
 * The printer firmware upgrade's failure report (see CallbackNotifier.notifyAbnormal).
 */
public class UpdateUtil {

    public static void notifyAbnormal(UpDateDeviceSoftWareCallback callback, int code, boolean heartbeatEnabled) {
        CallbackNotifier.notifyAbnormal(callback, code, heartbeatEnabled);
    }
}
