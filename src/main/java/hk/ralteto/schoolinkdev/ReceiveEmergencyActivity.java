/*
 * Shows an emergency alert for one record and keeps the phone ringing until the user acknowledges
 * it. onCreate reads the record id and asks OAuthManager for a token. onTokenReceived then shows a
 * dialog that cannot be cancelled, with a WebView loading the emergency page, and starts the
 * default ringtone on a loop. The confirm button calls acknowledgeEmergency. Its callback stops
 * the ringtone and dismisses the dialog, and the dismiss listener finishes the activity. The
 * fields dialog, mediaPlayer, user and retryCount are shared between these callbacks.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AcknowledgeCallbackAdapter;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener {
    public AppUser user;
    public Dialog dialog;
    public int recordId;
    public WebView webView;
    public MediaPlayer mediaPlayer;
    /**
     * With maxRetries at 5 and retryCount starting at 0, a run of failed responses gives one first
     * post plus five retries, six posts in all, before the alert is closed anyway.
     */
    public int maxRetries = 5;
    public int retryCount = 0;

    /**
     * Reads user, which the confirm click sets just before calling this, and posts userID and
     * recordID as form fields. A retry calls this method again from onError, so each attempt
     * builds a new body and callback.
     */
    public void acknowledgeEmergency() {
        int userID = user.userID;
        int recordID = recordId;
        AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
            @Override
            public void onData(JsonElement element) {
                // Dismissing also finishes the activity through the dismiss listener, and stopping
                // the player ends the looping ringtone.
                dialog.dismiss();
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            }

            @Override
            public void onError(Exception ex) {
                // Only a failed response is retried, up to maxRetries times
                if (ex.toString().contains("FailResponseForRequest")) {
                    if (retryCount < maxRetries) {
                        retryCount++;
                        acknowledgeEmergency();
                    } else {
                        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        dialog.dismiss();
                    }
                } else {
                    // Any other error closes the alert the same way a success does, with no retry.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    dialog.dismiss();
                }

            }
        };
        FormBody body = new FormBody.Builder()
                .add("userID", "" + userID)
                .add("recordID", "" + recordID)
                .build();
        APIHttpClient.post("/api/acknowledgeEmergencyRecord", body, new AcknowledgeCallbackAdapter(callback));
    }


    @Override
    public void onTokenReceived(final String accessToken) {
        // The user may have left before the token arrived; a finished activity has no window to
        // show the dialog in, and no dialog would stop the ring.
        if (isFinishing()) {
            return;
        }
        // runOnUiThread runs the dialog and WebView work on the main thread, whichever thread
        // delivers the token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ReceiveEmergencyActivity.this);
                // Back presses and outside touches do not close the dialog. The only dismiss calls
                // are in the acknowledgement callbacks, so the ringtone plays until the
                // acknowledgement request ends.
                dialog.setCancelable(false);
                // Android requires requestWindowFeature to be called before setContentView adds
                // content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_emergency);

                RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.layout);
                layout.setBackgroundColor(UIHelpers.getTopBarColor(getApplicationContext()));

                webView = (WebView) dialog.findViewById(R.id.webView);

                webView.getSettings().setJavaScriptEnabled(true);

                Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        user = AppUser.getDefaultUser();
                        System.out.println(CallbackNotifier.newStringBuilder("userid").append(user.userID).toString());
                        acknowledgeEmergency();
                    }
                });


                // Every dismiss path also finishes this activity, so closing the alert closes its
                // host screen.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();

                StringBuilder url = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(getApplicationContext()));
                webView.loadUrl(CallbackNotifier.appendFormatted("/emergency/view?recordID=%d&access_token=%s",
                        new Object[]{recordId, accessToken}, url));

            }
        });

        // The ringtone is set up on the calling thread while the dialog work waits on the main
        // thread. Any failure here is only logged, and the dialog still shows without sound.
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this,
                    notification);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // When the ring volume is 0 the player is created but never prepared or started.
            // isPlaying then stays false, and the stop() calls in acknowledgeEmergency are
            // skipped.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // Only play the sound when the ring volume is not 0

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_background);

        // A missing extra gives the default 0, which takes the finish branch.
        recordId = getIntent().getIntExtra("recordID", 0);

        if (recordId != 0) {
            // Get an access token to the server
            OAuthManager.requestToken(ReceiveEmergencyActivity.this, this);
        } else {
            finish();
        }
    }
}
