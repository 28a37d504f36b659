// Replacement for dsbridge's DWebView (library not served): a WebView whose page can call methods of Java objects through a bridge.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The page calls {@code window._dsbridge.call("namespace.method", argsJson)}, where argsJson is
 * {@code {"data": arg, "_dscbstub": "callbackName"}}. The Java method must carry
 * {@code @JavascriptInterface} and take {@code (Object arg)} (its return value comes back at once)
 * or {@code (Object arg, CompletionHandler handler)} (each complete(..) calls
 * {@code window[callbackName](result)}). arg is the JSON value of "data": a JSONObject, String,
 * number, boolean or null. The call returns {@code {"code": 0, "data": result}}, or code -1 when
 * there is no such method.
 */
public class DWebView extends WebView {

    private final Map<String, Object> mJavascriptObjects = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // No built-in "_dsb" namespace is registered here, unlike dsbridge, so page calls such as
        // "_dsb.hasNativeMethod" get code -1.
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /**
     * Methods of object become callable from the page as "namespace.method".
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        synchronized (mJavascriptObjects) {
            mJavascriptObjects.put(namespace, object);
        }
    }

    private class Bridge {

        @JavascriptInterface
        public String call(String methodName, String argsJson) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", -1);
                int dot = methodName.lastIndexOf('.');
                String namespace = dot < 0 ? "" : methodName.substring(0, dot);
                String name = methodName.substring(dot + 1);
                Object target;
                synchronized (mJavascriptObjects) {
                    target = mJavascriptObjects.get(namespace);
                }
                if (target == null) {
                    return result.toString();
                }
                JSONObject args = argsJson == null || argsJson.isEmpty() ? new JSONObject() : new JSONObject(argsJson);
                Object arg = args.isNull("data") ? null : args.get("data");
                String callback = args.optString("_dscbstub", null);

                Method async = find(target, name, Object.class, CompletionHandler.class);
                if (async != null) {
                    async.invoke(target, arg, new Completion(callback));
                    result.put("code", 0);
                    return result.toString();
                }
                Method sync = find(target, name, Object.class);
                if (sync != null) {
                    Object value = sync.invoke(target, arg);
                    result.put("code", 0);
                    result.put("data", value == null ? JSONObject.NULL : value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result.toString();
        }
    }

    private static Method find(Object target, String name, Class<?>... parameterTypes) {
        try {
            Method method = target.getClass().getMethod(name, parameterTypes);
            return method.isAnnotationPresent(JavascriptInterface.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private class Completion implements CompletionHandler<Object> {

        private final String mCallback;

        Completion(String callback) {
            mCallback = callback;
        }

        @Override
        public void complete(Object retValue) {
            if (mCallback == null) {
                return;
            }
            String value;
            if (retValue == null) {
                value = "null";
            } else if (retValue instanceof JSONObject || retValue instanceof Number || retValue instanceof Boolean) {
                value = retValue.toString();
            } else {
                value = JSONObject.quote(retValue.toString());
            }
            String name = JSONObject.quote(mCallback);
            final String script = "try{window[" + name + "](" + value + ");delete window[" + name + "];}catch(e){}";
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }

        @Override
        public void complete() {
            complete(null);
        }
    }
}
