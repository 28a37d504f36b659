package hk.ralteto.schoolinkdev.ui.webview;

import android.content.Context;
import android.util.AttributeSet;

import wendu.dsbridge.DWebView;

/**
 * The app's web view: a bridge web view (pages call Java through addJavascriptObject) whose
 * full-screen video is shown by VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends DWebView {

    /**
     * Both constructors pass straight through; the AttributeSet one lets layouts inflate it.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
