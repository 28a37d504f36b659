/*
 * Handles opening and downloading files for the app's screens. openFile sends an http PDF link to
 * an in-app viewer, either the current BaseWebFragment or a pushed PdfReaderFragment, and sends
 * other http links to downloadLocalFile, which streams them into the cache with OkHttp and hands
 * them to an external viewer through the FileProvider. downloadFile instead queues files with the
 * system DownloadManager into public Downloads. It tracks their ids in downloadList so
 * photosDownloadCompleteReceive can end the progress display once the last one finishes. A missing
 * storage permission is requested, and onRequestPermissionsResult replays a pending
 * openingFileUrl/openingFileName once it is granted.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Okio;
import okio.BufferedSink;
import okio.Sink;

/**
 * Subclasses supply the content and progress hooks below, which the file paths call back into;
 * hideProgress is also called from OkHttp callbacks, which run on a worker thread rather than the
 * main thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final int REQUEST_PAYMENT_CODE = 0x2001;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it before
     * replaying a pending file.
     */
    public final int REQUEST_WRITE_EXTERNAL = 0x2011;

    /**
     * Pending file to open after the permission is granted; both fields must be non-null for the
     * replay, and both are reset to null after it.
     */
    public String openingFileUrl = null;
    public String openingFileName = null;

    /**
     * openFile pushes a PdfReaderFragment through pushContent and inspects getContent to reuse a
     * BaseWebFragment that is already showing.
     */
    public abstract void pushContent(Fragment fragment);
    public abstract void addContent(Fragment fragment);
    public abstract void popContent();
    public abstract void switchContent(Fragment fragment);
    public abstract Fragment getContent();
    /**
     * The download paths show progress before starting and hide it when they finish or fail.
     */
    public abstract void showProgress(boolean showKeyboardIfNeeded);
    public abstract void hideProgress();

    /**
     * Ids returned by DownloadManager.enqueue for the current photo batch; downloadFile registers
     * the completion receiver only while this is empty, and the receiver unregisters itself when
     * it empties again.
     */
    public ArrayList<Long> downloadList = new ArrayList<>();

    /**
     * Unregisters itself on the first completion broadcast it receives, whichever download that
     * is, and then tries to open that download.
     */
    public BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                unregisterReceiver(attachmentDownloadCompleteReceive);
                // A missing extra yields 0; openDownloadedAttachment opens only a row whose status
                // is successful.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Counts down the photo batch, e.g. with ids [5, 7], completion of 5 leaves [7] and nothing
     * else happens, while completion of 7 empties the list, unregisters the receiver, hides
     * progress and shows the completion dialog.
     */
    public BroadcastReceiver photosDownloadCompleteReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadList.contains(downloadId)) {
                    // downloadId is a long, so this boxes it and calls remove(Object), removing
                    // the matching id rather than an index.
                    downloadList.remove(downloadId);
                }

                if (downloadList.size() == 0) {
                    //do download complete stuff
                    unregisterReceiver(photosDownloadCompleteReceive);
                    hideProgress();
                    UIHelpers.showMessageDialog(BaseActivity.this, R.string.download_photo, R.string.download_complete, null);
                }


            }
        }
    };

    /**
     * Queries the download's row and opens its local file only when the status is successful and a
     * local URI was recorded; an unknown or failed id does nothing.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri));
            }
        }
        // Closed whether or not a row was found.
        cursor.close();
    }


    /**
     * Returns true when write access is already granted; otherwise it shows a toast, starts the
     * system request under REQUEST_WRITE_EXTERNAL and returns false, so the caller queues nothing.
     */
    public boolean checkFilePermission(final String fileURL, final String outputFileName) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, "Please allow write access to download the attachment.", Toast.LENGTH_LONG).show();
                }
            });
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL);

            // REQUEST_WRITE_EXTERNAL is an
            // app-defined int constant. The callback method gets the
            // result of the request.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts only URLs starting with "http", which includes https; the file lands in public
     * Downloads under outputFileName, and completion is reported by photosDownloadCompleteReceive.
     */
    public void downloadFile(final String fileURL, final String outputFileName) {

        if (!fileURL.startsWith("http")) return;

        boolean writeAllowed = checkFilePermission(fileURL, outputFileName);
        if (writeAllowed) {
            // The receiver is registered only when no ids are pending, so the first file of a
            // batch registers it once.
            if (downloadList.size() == 0) {
                registerReceiver(photosDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Makes sure the Downloads folder exists before DownloadManager writes there; the
            // result is not checked.
            direct.mkdirs();

            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long reference = mgr
                    .enqueue(new DownloadManager.Request(Uri.parse(fileURL))
                            .setTitle(outputFileName)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, outputFileName));

            downloadList.add(reference);

            // Progress stays visible until the receiver sees the batch empty.
            showProgress(false);


        }
    }

    public void downloadLocalFile(final String fileURL, final String outputFileName) {
        if (!fileURL.startsWith("http")) return;

        showProgress(false);

        OkHttpClient client = new OkHttpClient.Builder().build();

        Request request = new Request.Builder().url(fileURL).build();

        // Both callbacks run on OkHttp's worker thread, not the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgress();
                UIHelpers.showNetworkErrorDialog(BaseActivity.this, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is closed to release its connection before the error dialog
                // is shown.
                if (!response.isSuccessful()) {
                    response.close();
                    hideProgress();
                    UIHelpers.showNetworkErrorDialog(BaseActivity.this, null);
                    return;
                }
                File cacheDir = getCacheDir();
                File file = new File(cacheDir, outputFileName);
                // Drops names that resolve outside the cache without any message, e.g. "../x.pdf"
                // canonicalises to the parent of cacheDir and fails the prefix check.
                if (!isInsideDirectory(cacheDir, file)) {
                    response.close();
                    hideProgress();
                    return;
                }
                Sink sink = Okio.sink(file);
                // use Okio to write to file
                BufferedSink bufferedSink = Okio.buffer(sink);
                // writeAll drains the whole body into the file, and close flushes the buffer
                // before the file is opened.
                bufferedSink.writeAll(response.body().source());
                bufferedSink.close();

                hideProgress();

                // The file is exposed under the app's FileProvider authority (package name plus
                // ".provider") so the viewer receives a content URI with read permission.
                Uri contentUri = FileProvider.getUriForFile(BaseActivity.this, getPackageName() + ".provider", file);
                grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(contentUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Compares canonical paths so ".." segments are resolved first; the trailing separator stops a
     * sibling from matching, e.g. base "/data/cache/" accepts "/data/cache/a.pdf" but not
     * "/data/cache2/a.pdf".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_EXTERNAL) {
            // A denied or cancelled request (empty grantResults) leaves the pending file in place.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (openingFileUrl != null && openingFileName != null) {
                    // forceDownload is true, so the replay goes to downloadLocalFile even for a
                    // PDF.
                    openFile(openingFileUrl, openingFileName, true);
                    openingFileUrl = null;
                    openingFileName = null;
                }
            }

        }
    }

    public void openFile(String fileURL, String fileTitle, boolean forceDownload) {
        if (fileURL.startsWith("http")) {
            // download file and show
            if (!forceDownload && fileURL.toLowerCase().contains(".pdf")) {
                Fragment f = getContent();
                // Reuses the PDF viewer of a web fragment that is already showing; otherwise a new
                // PdfReaderFragment is pushed onto the content stack.
                if ((f instanceof BaseWebFragment)) {
                    try {
                        ((BaseWebFragment) f).setTitle(fileTitle);
                        ((BaseWebFragment) f).showPdfViewer(fileURL);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    PdfReaderFragment pdfFragment = PdfReaderFragment.newInstance(fileURL, fileTitle);
                    pushContent(pdfFragment);
                }
            } else {
                downloadLocalFile(fileURL, fileTitle);
            }
        } else {
            openDownloadedAttachment(this, Uri.parse(fileURL));
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.

                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);

            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setData(attachmentUri);
            openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openAttachmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(openAttachmentIntent);
            } catch(ActivityNotFoundException e) {
                // ignore
            }
        }
    }

}
