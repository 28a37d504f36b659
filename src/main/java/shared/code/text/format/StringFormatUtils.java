package shared.code.text.format;

import support.common.callback.notifier.CallbackNotifier;

/**
 * Builds a web page URL: the formatted path appended to the base in the builder (see
 * CallbackNotifier.appendFormatted).
 */
public class StringFormatUtils {

    public static String appendFormatted(String format, Object[] args, StringBuilder base) {
        // base is changed in place, so afterwards it holds the whole URL too.
        return CallbackNotifier.appendFormatted(format, args, base);
    }
}
