package support.common.callback.notifier;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Small shared helpers: string and URL building, the usual ActiveAndroid select, a one-field form
 * body, and the printer SDK's "upgrade failed" report.
 */
public class CallbackNotifier {

    /**
     * Starts an ActiveAndroid query; add conditions and execute it on the result.
     */
    public static <T extends Model> From<T> selectFrom(Class<T> table) {
        return new Select().from(table);
    }

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Like concat, but leaves a builder open for more appends.
     */
    public static StringBuilder joinToBuilder(String first, String second, String third) {
        // ("a", "b", "c") gives a builder holding "abc".
        return new StringBuilder(first).append(second).append(third);
    }

    public static String appendToString(StringBuilder builder, String first, String second) {
        // Appends to the given builder itself, not a copy.
        return builder.append(first).append(second).toString();
    }

    /**
     * Appends the formatted path to base (usually the OAuth base URL) and returns the whole text,
     * e.g. base "https://host/en" with "/spe/index?userID=%d" and 7 gives
     * "https://host/en/spe/index?userID=7".
     */
    public static String appendFormatted(String format, Object[] args, StringBuilder base) {
        // base is changed in place; String.format uses the default locale for numbers.
        return base.append(String.format(format, args)).toString();
    }

    /**
     * Adds name=value to the form and builds it.
     */
    public static RequestBody addIntField(int value, FormBody.Builder builder, String name) {
        // build() ends the builder, so add other fields before calling this.
        return builder.add(name, Integer.toString(value)).build();
    }

    /**
     * Reports a failed firmware step with its code and sets the printer state flag (true lets the
     * heartbeat run again).
     */
    public static void notifyAbnormal(UpDateDeviceSoftWareCallback callback, int code, boolean heartbeatEnabled) {
        // The callback hears of the failure before the heartbeat flag changes.
        callback.onUpdateAbnormal(code);
        PrintStateManager.getInstance().setHeartbeatEnabled(heartbeatEnabled);
    }

    public static void notifyUpdateAbnormal(UpDateDeviceSoftWareCallback callback, int code, boolean heartbeatEnabled) {
        // Same as notifyAbnormal.
        notifyAbnormal(callback, code, heartbeatEnabled);
    }

    public static void notifyUpdateResult(UpDateDeviceSoftWareCallback callback, int code, boolean heartbeatEnabled) {
        // Same as notifyAbnormal, even though the name speaks of a result.
        notifyAbnormal(callback, code, heartbeatEnabled);
    }

    public static void reportAbnormal(UpDateDeviceSoftWareCallback callback, int code, boolean heartbeatEnabled) {
        // Same as notifyAbnormal.
        notifyAbnormal(callback, code, heartbeatEnabled);
    }
}
