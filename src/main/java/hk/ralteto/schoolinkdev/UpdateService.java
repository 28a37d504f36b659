/*
 * Downloads an APK from the URL in the start intent's DOWNLOAD_URL extra, shows a notification
 * while the request runs, and hands the saved file to the system installer. onStartCommand builds
 * the notification and enqueues an OkHttp call. The callbacks then run on another thread and read
 * the notificationManager field that onStartCommand set, so that field must be assigned before the
 * call is enqueued. The file is kept only if isUpdateForThisApp confirms it carries this app's
 * package name and signatures. The failure callback and both outcomes of the success callback end
 * with stopSelf.
 */
package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class UpdateService extends Service {
    public UpdateService() {
    }

    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public String downloadUrl;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //downloads the update APK and opens the installer when done
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both checks must pass before getExtras().getString below can be reached.
        if(intent == null || intent.getExtras() == null) {
            //Service started service with no extras, return START_NOT_STICKY to avoid restart
            return START_NOT_STICKY;
        }

        downloadUrl = intent.getExtras().getString("DOWNLOAD_URL");

        // The notification is only built and shown when a default customer exists, because its
        // customerID names the notification channel; for example, customerID 42 gives channel
        // "42".
        CustomerInfo ci = CustomerInfo.getDefaultCustomer(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (ci != null) {
            String customerID = Integer.toString(ci.customerID);//use customerID as channel ID

            //Build the download notification
            Intent notificationIntent = new Intent();
            // The wrapped Intent names no target, so the notification gets a content intent
            // without pointing at any activity.
            PendingIntent pendingIntent = PendingIntentHelper.getActivityPendingIntent(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, customerID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Downloading update")
                    .setContentIntent(pendingIntent);
        }
        if (ci != null) {
            // The tag "SchooLinkLog" and id 1 must match the cancel calls in both callbacks, or
            // the notification stays up after the download ends.
            notificationManager.notify("SchooLinkLog", 1, notificationBuilder.build());
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            // Holds the outer instance so the callbacks can reach its fields and call stopSelf.
            final UpdateService service = UpdateService.this;

            @Override
            public void onFailure(@NonNull final Call call, @NonNull IOException e) {
                //cancel notification
                service.notificationManager.cancel("SchooLinkLog", 1);
                service.stopSelf();
            }

            @Override
            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                // The millisecond timestamp gives each download its own file name, such as
                // update_<millis>.apk, so an earlier file is not overwritten.
                String fileName = "update_" + System.currentTimeMillis() + ".apk";
                File outputFile = new File(service.getExternalCacheDir(), fileName);
                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                // writeAll drains the whole response body into the file, and close flushes the
                // buffered bytes before the file is inspected.
                sink.writeAll(response.body().source());
                sink.close();

                //cancel notification
                service.notificationManager.cancel("SchooLinkLog", 1);

                Context context = service.getApplicationContext();
                // Rejected archives are deleted so they never reach the installer.
                if (!isUpdateForThisApp(context, outputFile)) {
                    outputFile.delete();
                    service.stopSelf();
                    return;
                }
                Uri data = Uri.fromFile(outputFile);
                if(Build.VERSION.SDK_INT >= 24) {
                    data = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", outputFile);
                }

                //this will open the app installation
                Intent promptInstall;
                promptInstall = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because the activity is started from a Service context, and
                // GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                promptInstall.setDataAndType(data, "application/vnd.android.package-archive");
                service.startActivity(promptInstall);

                service.stopSelf();
            }
        });

        // This asks the system to recreate the service if it is killed; such a restart delivers a
        // null intent, which the early return above handles.
        return START_STICKY;

    }

    //the downloaded package must be this app, signed with the same certificates
    private static boolean isUpdateForThisApp(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        // Parses the downloaded archive without installing it and requests its signatures for the
        // comparison below.
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the installed and downloaded
            // signatures must match in both count and order.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {

    }
}
