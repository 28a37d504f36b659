/*
 * Shows one message as a modal dialog over a background layout, using the "userID" and "messageID"
 * extras. When a default user is signed in, onCreate looks the message up locally and builds the
 * dialog at once. If the message is missing, it loads the API config and asks AppManager to fetch
 * it. The fetch answers through onSuccess, which repeats the lookup and builds the same dialog, or
 * through onFailure, which closes the activity. The Open button passes the ids to the app's launch
 * activity, and any dismissal finishes this activity.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PopupActivity extends Activity implements AppManager.CompletionCallback {
    public AppUser user;
    public Messages message;
    /**
     * Both ids come from the launch intent and default to 0 when absent; onSuccess and the Open
     * button reuse them after the fetch.
     */
    public int messageId;
    public int userId;
    public WebView webView;
    public Dialog dialog;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrapWithLanguage(base));
    }

    @Override
    public void onFailure() {
        // A failed fetch closes the activity with nothing shown.
        finish();
    }

    @Override
    public void onSuccess() {
        final PopupActivity activity = this;
        // The fetched message is looked up again locally; if it still cannot be found, the
        // activity simply finishes.
        message = Messages.findMessage(messageId, userId);
        if (message != null) {
            user = AppUser.findUser(userId);

            Activity activity1 = PopupActivity.this;
            // runOnUiThread lets this callback arrive on any thread, since views may only be built
            // on the UI thread.
            activity1.runOnUiThread(new Runnable() {
                public void run() {
                    // The user may have left before the fetch ended; a finished activity has no
                    // window to show the dialog in.
                    if (isFinishing()) {
                        return;
                    }
                    dialog = new Dialog(activity);
                    // Not cancelable, so back or a tap outside does not close it; only the two
                    // buttons do.
                    dialog.setCancelable(false);
                    dialog.requestWindowFeature(1);
                    dialog.setContentView(R.layout.dialog);
                    int color = UIHelpers.getTopBarColor(getApplicationContext());
                    ((RelativeLayout) dialog.findViewById(R.id.layout)).setBackgroundColor(color);

                    webView = (WebView) dialog.findViewById(R.id.webView);
                    // JavaScript is on, so any scripts in the message HTML run inside the dialog.
                    webView.getSettings().setJavaScriptEnabled(true);

                    TextView titleView = (TextView) dialog.findViewById(R.id.messageTitle);
                    titleView.setText(message.getTitle());

                    TextView subTitleView = (TextView) dialog.findViewById(R.id.messageSubTitle);
                    subTitleView.setText(user.getName());

                    Button openButton = (Button) dialog.findViewById(R.id.openButton);
                    openButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View button) {
                            finish();
                            dialog.dismiss();

                            Bundle extras = new Bundle();
                            extras.putBoolean("OPEN_FROM_NOTIFICATION", true);
                            // "Message" and "USER" are the same key names MainActivity.onResume
                            // reads from a BaseMessageDetailFragment's arguments;
                            // OPEN_FROM_NOTIFICATION marks the launch as coming from this popup.
                            extras.putInt("Message", messageId);
                            extras.putInt("USER", userId);
                            PackageManager pm = getPackageManager();
                            // Uses the app's own launcher intent, so the request goes to whichever
                            // activity the launcher starts.
                            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });

                    Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
                    closeButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View button) {
                            finish();
                            dialog.dismiss();
                        }
                    });

                    dialog.setOnDismissListener(new OnDismissListener() {
                        // Ends the activity whenever the dialog goes away, so the bare background
                        // is not left on screen.
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    dialog.show();
                    // Loaded after show; relative references in the message HTML resolve against
                    // the base returned by APIHttpClient.getAbsoluteUrl for an empty path.
                    webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
                }
            });

        } else {
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This background stays under the dialog, and is shown alone while a fetch is running.
        setContentView(R.layout.dialog_background);

        final PopupActivity activity = this;
        AppUser defaultUser = AppUser.getDefaultUser();
        if (defaultUser != null) {
            // A missing extra gives 0 for that id, and 0 is then passed to findMessage and, if no
            // message is found, to the server fetch.
            userId = getIntent().getIntExtra("userID", 0);
            messageId = getIntent().getIntExtra("messageID", 0);
            message = Messages.findMessage(messageId, userId);
            if (message != null) {
                user = AppUser.findUser(userId);
                // onCreate already runs on the UI thread, so this block runs at once; it builds
                // the same dialog as onSuccess, without the isFinishing check.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog = new Dialog(activity);
                        dialog.setCancelable(false);
                        dialog.requestWindowFeature(1);
                        dialog.setContentView(R.layout.dialog);
                        int color = UIHelpers.getTopBarColor(getApplicationContext());
                        ((RelativeLayout) dialog.findViewById(R.id.layout)).setBackgroundColor(color);

                        webView = (WebView) dialog.findViewById(R.id.webView);
                        webView.getSettings().setJavaScriptEnabled(true);

                        TextView titleView = (TextView) dialog.findViewById(R.id.messageTitle);
                        titleView.setText(message.getTitle());

                        TextView subTitleView = (TextView) dialog.findViewById(R.id.messageSubTitle);
                        subTitleView.setText(user.getName());

                        Button openButton = (Button) dialog.findViewById(R.id.openButton);
                        openButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View button) {
                                finish();
                                dialog.dismiss();

                                Bundle extras = new Bundle();
                                extras.putBoolean("OPEN_FROM_NOTIFICATION", true);
                                extras.putInt("Message", messageId);
                                extras.putInt("USER", userId);
                                PackageManager pm = getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(getPackageName());
                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        });

                        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
                        closeButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View button) {
                                finish();
                                dialog.dismiss();
                            }
                        });

                        dialog.setOnDismissListener(new OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

                        dialog.show();
                        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
                    }
                });
            } else {
                // Loads the API client config, then requests the message with this activity as
                // callback, so the result ends in onSuccess or onFailure.
                APIHttpClient.getInstance().loadConfig(getApplicationContext());
                AppManager.getMessageDetail(messageId, userId, this);
            }
        } else {
            // With no signed-in default user, nothing is shown.
            finish();
        }
    }
}
