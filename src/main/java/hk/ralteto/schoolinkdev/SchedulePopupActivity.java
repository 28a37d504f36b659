/*
 * Shows a substitution schedule record in a dialog. onCreate reads the record id and requests an
 * OAuth token. onTokenReceived builds a dialog that cannot be cancelled and loads the schedule
 * page with that token into a JavaScript-enabled WebView. Confirming runs the page's
 * substituteAck() script and finishes the activity, and dismissing the dialog also finishes it.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener {
    public Dialog dialog;
    public int recordId;
    public WebView webView;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped by MyContextWrapper.wrapWithLanguage before it is attached,
        // so this activity's resources resolve through the wrapped context.
        super.attachBaseContext(MyContextWrapper.wrapWithLanguage(newBase));
    }

    @Override
    public void onTokenReceived(final String accessToken) {
        // The user may have left before the token arrived; a finished activity has no window to
        // show the dialog in.
        if (isFinishing()) {
            return;
        }
        // The view work runs on the main thread whichever thread delivers the token.
        runOnUiThread(new Runnable() {
            public void run() {
                dialog = new Dialog(SchedulePopupActivity.this);
                // Back presses and outside touches cannot close the dialog, so the user leaves
                // through the confirm button.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_schedule);

                RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.layout);
                layout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));

                webView = (WebView)dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);

                Button confirmButton = (Button)dialog.findViewById(R.id.confirmButton);

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No result callback is given, and finish() follows at once without
                        // waiting for the script's result.
                        webView.evaluateJavascript("substituteAck();", null);

                        SchedulePopupActivity.this.finish();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SchedulePopupActivity.this.finish();
                    }
                });
                dialog.show();
                StringBuilder url = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(getApplicationContext()));
                // Bring the user to the website page
                webView.loadUrl(CallbackNotifier.appendFormatted("/schedule/viewSubstitution/%d?access_token=%s",
                        new Object[]{recordId, accessToken}, url));

            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_background);

        // The id comes from the "substituteScheduleID" extra. A missing extra gives 0, which
        // finishes the activity at once.
        recordId = getIntent().getIntExtra("substituteScheduleID", 0);
        if (recordId != 0) {
            // Get an access token to the server
            OAuthManager.requestToken(SchedulePopupActivity.this, this);
        } else {
            finish();
        }

    }
}
