/*
 * Hosts a web page in a WebView and exposes native features to it, registering the fragment itself
 * with the page's JavaScript bridge under the name "app". Views are built in onCreateView, then
 * onViewCreated attaches the bridge and the chrome client, and onActivityCreated adds the
 * navigation client and page settings. A page file request is parked in uploadMessageAboveL or
 * uploadMessage. A dialog choice goes through permission checks and activity launchers, and
 * onGetFile, onGetImage, cancelChooseFile or stopRecording answer the parked callback once and
 * then clear it. Audio recording state in recorder, recordingFileName and isRecording is shared by
 * startRecording, stopRecording and onPause.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.zxing.ResultPoint;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SwipeRefreshLayout;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class BaseWebFragment extends BasePrinterFragment {

    public VideoEnabledWebChromeClient webChromeClient;

    /**
     * Single-Uri callback from the older openFileChooser overloads. Every consumer checks
     * uploadMessageAboveL first, so this one is answered only when no array callback is pending.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Array callback from onShowFileChooser. It is answered once with a file Uri or null and then
     * set to null, so each page request gets exactly one reply.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;

    public VideoEnabledWebView webView;
    public SwipeRefreshLayout refreshControl;
    /**
     * When false, every link the base client does not handle is sent out of the app; when true,
     * only tel, mailto and document links are.
     */
    public boolean loadFromLink = false;
    /**
     * Holds a page's PermissionRequest while the camera runtime permission is being asked for.
     * Being non-null tells cameraPermissionLauncher that the request came from the page and not
     * from the chooser dialog.
     */
    public PermissionRequest cameraRequest;

    public View loadingView;
    /**
     * Index picked in the chooser dialog (0 file, 1 camera, 2 gallery), or -1 before any pick. It
     * is kept so that a permission callback can resume the same option after the user grants
     * access.
     */
    public int selectedItem = -1;
    /**
     * Active recorder between startRecording and stopRecording or onPause. Each of those paths
     * releases it and sets it back to null.
     */
    public MediaRecorder recorder = null;
    public String recordingFileName = null;
    public boolean isRecording = false;
    public boolean showingPDF = false;
    /**
     * RESULT_OK hands the returned intent to onGetFile. Any other result, including backing out of
     * the picker, answers the page's callback with null.
     */
    public ActivityResultLauncher<Intent> pickFileResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    onGetFile(result.getData());
                } else {
                    cancelChooseFile();
                }
            });

    /**
     * The result is ignored. The launcher only starts the sticker-enable intent.
     */
    public ActivityResultLauncher<Intent> stickerResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            });

    /**
     * A grant resumes the option saved in selectedItem. A denial releases the pending page
     * callback so its file input can be used again.
     */
    public ActivityResultLauncher<String> readPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    openFileChooser(selectedItem);
                } else {
                    cancelChooseFile();
                }
            });

    /**
     * Serves two callers, told apart by cameraRequest. When it is null, the chooser option is
     * resumed or cancelled. Otherwise the page request is granted every resource it asked for, or
     * denied, and then cleared so a later chooser request is not mistaken for it.
     */
    @NonNull
    public final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    if (cameraRequest == null) {
                        openFileChooser(selectedItem);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cameraRequest.grant(cameraRequest.getResources());
                        cameraRequest = null;
                    }
                } else {
                    if (cameraRequest == null) {
                        cancelChooseFile();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cameraRequest.deny();
                        cameraRequest = null;
                    }
                }
            });

    /**
     * Returns true only when RECORD_AUDIO is already held. Otherwise it starts the request and
     * returns false at once; because audioPermissionLauncher's callback does nothing, the caller
     * has to try again after the user grants.
     */
    private boolean hasRecordingPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        return false;
    }

    public final ActivityResultLauncher<String> audioPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
            });

    /**
     * Bridge calls arrive on a WebView worker thread, so the view change is posted to the UI
     * thread.
     */
    @JavascriptInterface
    public void enablePullToRefresh(Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshControl.setEnabled(true);
            }
        });
    }

    /**
     * Same threading reason as enablePullToRefresh. The refresh gesture stays off until the page
     * turns it on.
     */
    @JavascriptInterface
    public void disablePullToRefresh(Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshControl.setEnabled(false);
            }
        });
    }

    @JavascriptInterface
    public boolean openInBrowser(Object url) {
        String _url = (String) url;
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(_url));
        startActivity(i);
        return true;
    }

    public boolean setWindowTitle(String title) {
        setTitle(title);
        return true;
    }

    @JavascriptInterface
    public void addWASticker(Object data, CompletionHandler<Object> handler) {
        JSONObject param = (JSONObject) data;
        try {
            StickerCache.setCache(param.getString("identifier"), param.toString());

            Intent intent = new Intent();
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", param.getString("identifier"));
            intent.putExtra("sticker_pack_authority", getContext().getPackageName() + ".stickercontentprovider");
            intent.putExtra("sticker_pack_name", param.getString("name"));
            try {
                stickerResultLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the sticker-enable action.
                Toast.makeText(getActivity(), "WhatsApp not installed.", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void selectPaymentMessage(Object data) {
        JSONObject param = (JSONObject) data;
        try {
            Messages message = Messages.findMessage(param.getInt("messageID"), param.getInt("userID"));
            if (message != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("Message", message.messageID);
                bundle.putInt("USER", message.userID);

                Fragment fragment;
                if (message.isFlexibleReply) {
                    fragment = new FlexibleMessageDetailFragment();
                } else {
                    fragment = new MessageDetailFragment();
                }
                fragment.setArguments(bundle);
                pushFragment(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void askReadExternalStoragePermission() {
        // You can directly ask for the permission.
        // The registered ActivityResultCallback gets the result of this request.
        readPermissionLauncher.launch(
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void askCameraPermission() {
        // You can directly ask for the permission.
        // The registered ActivityResultCallback gets the result of this request.
        cameraPermissionLauncher.launch(
                Manifest.permission.CAMERA);
    }

    /**
     * Checks only and never prompts; askCameraPermission does the prompting.
     */
    public boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkReadExternalStoragePermission() {
        // On API 33 and later this returns true without checking, so chooser options 0 and 2 never
        // ask for storage permission there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Relies on webView and loadingView having been set in onCreateView.
        super.onViewCreated(v, savedInstanceState);

        // Page scripts reach the @JavascriptInterface methods of this class through the "app"
        // namespace.
        webView.addJavascriptObject(this, "app");
        // A fixed 100 percent text zoom keeps the system font size setting from rescaling the page
        // layout.
        webView.getSettings().setTextZoom(100);

        // The chrome client swaps between these two layouts when a video enters or leaves
        // fullscreen.
        View nonVideoLayout = v.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = v.findViewById(R.id.videoLayout);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            // Left empty; the loading indicator is driven by page start and finish instead.
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                BaseWebFragment.this.onPermissionRequest(request);
            }

            // A new title means navigation has moved, so the back button state is refreshed before
            // the subclass hook runs.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                checkBackButtonState();
                BaseWebFragment.this.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {
                uploadMessageAboveL = filePathCallback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    String accept = null;
                    if (acceptTypes.length > 0) {
                        accept = acceptTypes[0];
                    }
                    chooseFileByType(accept);
                } else {
                    chooseFileByType(null);
                }
                return true;
            }

            // Older WebView entry points; all of them store the single-Uri callback and share the
            // same type routing.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                String mimeType = null;
                chooseFileByType(mimeType);
            }

            public void openFileChooser(ValueCallback uploadMsg , String acceptType) {
                uploadMessage = uploadMsg;
                chooseFileByType(acceptType);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                chooseFileByType(acceptType);
            }

            // An "audio/" type only triggers a microphone permission check, which may prompt, and
            // still shows the file dialog. For example "audio/mp4" shows the file dialog,
            // "image/png" shows the picture dialog, and null or any other type shows the file
            // dialog.
            public final void chooseFileByType(String accept) {
                if (accept != null && accept.contains("audio/")) {
                    hasRecordingPermission();
                }
                if (accept != null && accept.contains("image/")) {
                    showChoosePictureDialog();
                } else {
                    showChooseFileDialog();
                }
            }
        };
        // Fullscreen video gets a black backdrop and fullscreen activity chrome. Leaving
        // fullscreen makes the backdrop transparent again, and the activity must be an
        // AppCompatActivity for the cast.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    videoLayout.setBackgroundResource(android.R.color.black);
                } else {
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }
                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());
            }
        });
        webView.setWebChromeClient(webChromeClient);

        // Nothing is downloaded in place. If no app can open the URL, the exception is logged and
        // the download is dropped.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Hand the download over to an external viewer
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setData(Uri.parse(url));
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // Restores the back-forward history written by onSaveInstanceState.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Answering null tells the WebView the pick was abandoned, which lets the page's file input
     * open again. When both callbacks are set, only the array one is answered here.
     */
    public void cancelChooseFile() {
        //check if over L
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    public void closePDF() {
        // Only a flag; it does not navigate away from the viewer loaded by showPdfViewer.
        showingPDF = false;
    }

    public boolean isShowingPDF() {
        return showingPDF;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        refreshControl = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshControl);
        refreshControl.setEnabled(false);
        refreshControl.setOnRefreshListener(() -> {
            webView.reload();
        });

        webView = (VideoEnabledWebView) rootView.findViewById(R.id.webView);
        loadingView = inflater.inflate(R.layout.view_loading_video, null);

        return rootView;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops setup if the fragment is no longer attached, so the WebView is not configured for
        // a detached fragment.
        if (!isAdded()) return;

        // Navigation first goes to CommonWebViewClient. Only URLs it leaves unhandled reach this
        // fragment's shouldOverrideUrlLoading.
        webView.setWebViewClient(new CommonWebViewClient(this) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load clears the progress display and any running pull-to-refresh
                // spinner before the subclass hook runs.
                hideProgress();
                refreshControl.setRefreshing(false);

                BaseWebFragment.this.onPageFinished(view, url);
                checkBackButtonState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                BaseWebFragment.this.onPageStarted(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean r = super.shouldOverrideUrlLoading(view, url);
                if (!r) {
                    return BaseWebFragment.this.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });
        // JavaScript is required for the bridge. Wide viewport with overview mode fits the page to
        // the screen width, and media may start playing without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!loadFromLink) {
            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            return true;
        }

        // Check for phone call.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        // Check for e-mail address.
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = CommonWebViewClient.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            startActivity(intent);
            return true;
        }

        // Check for document links.
        if (url.toLowerCase().matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
        return false;
    }

    public void onPageStarted(WebView view, String url) {
        // Subclasses that override this need to call super to keep the progress display.
        showProgress();
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    /**
     * Does nothing below Lollipop. When camera permission is already held, every requested
     * resource is granted at once; otherwise the request is parked in cameraRequest for
     * cameraPermissionLauncher to resolve.
     */
    public void onPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checkCameraPermission()) {
                cameraRequest = request;
                askCameraPermission();
            } else {
                request.grant(request.getResources());
            }
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                onGetFile(intent);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelChooseFile();
        }
    }

    public void pickFile() {
        // Lets the user pick a document of any type, limited to items stored on the device.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);


        pickFileResultLauncher.launch(intent);
    }

    public void onGetFile(Intent data) {
        // The content Uri is turned into a local path through ChatManager, and its type is read
        // from results[0]. Image paths go through onGetImage; other types are sent to the pending
        // callback as a file Uri. If no path or no type is found, nothing is delivered.
        Uri uri = data.getData();
        System.out.println("uri: " + uri);
        String[] results = ChatManager.getFileFromUri(getContext(), uri, true);
        String mimeType = null;
        if (results != null && results.length > 0) {
            mimeType = APIHelper.getMimeType(results[0]);
        }
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                onGetImage(results[0]);
            } else {
                if (uploadMessageAboveL != null) {
                    Uri[] output = new Uri[1];
                    output[0] = Uri.fromFile(new File(results[0]));
                    uploadMessageAboveL.onReceiveValue(output);
                    uploadMessageAboveL = null;
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(Uri.fromFile(new File(results[0])));
                    uploadMessage = null;
                }
            }
        }
    }

    public void openFileChooser(int which) {
        // On M and later: options 0 and 2 need storage access, and every other index needs the
        // camera. A missing permission starts a request whose callback re-enters here with
        // selectedItem.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            switch (which) {
                case 0:
                case 2:
                    if (checkReadExternalStoragePermission()) {
                        if(which==0) {
                            pickFile();
                        }else {
                            pickImage();
                        }
                    } else {
                        askReadExternalStoragePermission();
                    }
                    break;
                default:
                    if (checkCameraPermission()) {
                        pickCameraImage();
                    } else {
                        askCameraPermission();
                    }
            }

        } else {
            // Before M no runtime check is made, and an index outside 0 to 2 does nothing.
            switch (which) {
                case 0:
                    pickFile();
                    break;
                case 1:
                    pickCameraImage();
                    break;
                case 2:
                    pickImage();
                    break;
            }
        }
    }

    @Override
    public void onGetImage(String path) {
        // Sends the image path as a file Uri to whichever callback is pending and clears it. With
        // no pending callback the path is dropped.
        if (uploadMessage != null || uploadMessageAboveL != null) {
            if (uploadMessageAboveL != null) {
                Uri[] output = new Uri[1];
                output[0] = Uri.fromFile(new File(path));
                uploadMessageAboveL.onReceiveValue(output);
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(Uri.fromFile(new File(path)));
                uploadMessage = null;
            }
        }
    }

    public void showChooseFileDialog() {
        // The item order sets the index: 0 file, 1 camera, 2 gallery. Dismissing the dialog by
        // back or an outside tap counts as a cancel, but choosing an item does not.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.chat_attachment_type)
                .setItems(new String[]{
                        getString(R.string.choose_file),
                        getString(R.string.choose_image_camera),
                        getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Stored before the permission check so a later permission
                                // callback can reopen the same option.
                                selectedItem = which;
                                openFileChooser(which);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelChooseFile();
                    }
                });
        builder.show();
    }

    public void showPdfViewer(String url) throws UnsupportedEncodingException {
        showingPDF = true;

        String webviewerURL = OAuthManager.buildOAuthBaseUrl(getActivity(), false) + "/js/pdfjs-2.8/web/viewer.html?file=" + URLEncoder.encode(url, "utf-8");
        webView.loadUrl(webviewerURL);
    }

    @JavascriptInterface
    public void startRecording(Object i, CompletionHandler<Object> callback) {
        // Runs only when microphone permission is held and no recording is under way. Each
        // recording overwrites the same recording.m4a in the external cache directory, encoded as
        // HE-AAC at 128 kbps and 44.1 kHz.
        if (hasRecordingPermission() && !isRecording) {
            isRecording = true;

            recordingFileName = getActivity().getExternalCacheDir().getAbsolutePath();
            recordingFileName += "/recording.m4a";

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(recordingFileName);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);

            try {
                recorder.prepare();

                // Captures this recorder so the completion listener can tell whether stopRecording
                // or onPause replaced or cleared it while the start sound played. In that case
                // recording is not started.
                final MediaRecorder startingRecorder = recorder;
                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.start_record);
                mp.setVolume(1.0f, 1.0f);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The page is told that recording has begun only once the start sound
                        // finishes.
                        callback.complete();
                        if (recorder == startingRecorder) {
                            recorder.start();
                        }
                    }
                });
                mp.start();
            } catch (IOException e) {
            }
        }
    }

    @JavascriptInterface
    public void stopRecording(Object url, CompletionHandler<Object> callback) {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;

                if (url != null) {
                    String mimeType = APIHelper.getMimeType(recordingFileName);

                    File file = new File(recordingFileName);

                    MultipartBody.Builder requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);
                    // The MIME type comes from the recording file name and is not checked for
                    // null.
                    RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
                    requestBody.addFormDataPart("file", file.getName(), fileBody);

                    String _url = (String) url;
                    Request request = new Request.Builder().url(_url).post(requestBody.build()).build();
                    APIHttpClient.getHttpClient().newCall(request).enqueue(APIHttpClient.okJsonObjectCallback(new APIHttpClient.FutureCallback() {
                        @Override
                        public void onGetData(int what, final Object data) {
                            JsonObject dataObj = (JsonObject) data;
                            callback.complete(dataObj.toString());
                        }

                        @Override
                        public void onException(int what, final Exception e) {

                        }
                    }));

                    //Play effect sound
                    if (isRecording) {
                        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.stop_record);
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();

                        // Clearing the flag here keeps the block at the end of the method from
                        // playing the stop sound a second time.
                        isRecording = false;
                    }
                } else {
                    // Hand the recording to the pending file chooser
                    if (uploadMessageAboveL != null) {
                        Uri[] output = new Uri[1];
                        output[0] = Uri.fromFile(new File(recordingFileName));
                        uploadMessageAboveL.onReceiveValue(output);
                        uploadMessageAboveL = null;
                    } else if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(Uri.fromFile(new File(recordingFileName)));
                        uploadMessage = null;
                    }
                }
            } catch (Exception e) {
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }

        }

        // Plays the stop sound on the paths that skip the upload branch: null URL, a caught
        // failure, or no active recorder.
        if (isRecording) {
            MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.stop_record);
            mp.start();

            isRecording = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the web view reflectively; failures are ignored
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the web view reflectively; failures are ignored
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }

        // Leaving the screen ends any recording. stop throws if the recorder was prepared but
        // never started, so that error is swallowed and the recorder is still released.
        if (recorder != null) {
            isRecording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history for the restoreState call in onViewCreated.
        webView.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView before the fragment's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

}
