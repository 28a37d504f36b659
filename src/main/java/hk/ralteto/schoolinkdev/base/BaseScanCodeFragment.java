/*
 * Lets a web page place a camera barcode scanner over the screen and get back one decoded value
 * per request. showBarCodeView sizes and positions the DecoratedBarcodeView from page coordinates
 * and starts the camera once CAMERA is granted. startScanCode stores the page's handler and arms a
 * single decode, and barcodeResult answers that handler and clears it. closeBarCodeView pauses and
 * hides the view, while onPause and onResume keep the camera in step with the fragment. All three
 * bridge calls do nothing when the layout has no barCodeView.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import hk.ralteto.schoolinkdev.R;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class BaseScanCodeFragment extends BaseImagePickerFragment implements BarcodeCallback {
    /**
     * Handler of the pending scan request. It is set in startScanCode and cleared after one
     * answer, so a result arriving with no request pending is dropped.
     */
    public CompletionHandler scanCodeHandler;
    public DecoratedBarcodeView barcodeView;
    /**
     * Shows and starts the camera view when the prompt from showBarCodeView is accepted; a denial
     * leaves the view as it was.
     */
    public final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            if (isGranted) {
                barcodeView.setVisibility(View.VISIBLE);
                barcodeView.resume();
            }
        });

    /**
     * Returns true only when CAMERA is already held. Otherwise it launches the prompt and returns
     * false, leaving the launcher above to show the view later.
     */
    private boolean checkCameraScanPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        barcodeView = (DecoratedBarcodeView) view.findViewById(R.id.barCodeView);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (scanCodeHandler != null) {
            // A result without text is ignored, and the handler stays pending for the next decode.
            if (result.getText() == null) {
                return;
            }
            new StringBuilder("Code Format: ").append(result.getBarcodeFormat()).toString();
            scanCodeHandler.complete(result.getText());
            // Clearing the handler makes each request get exactly one answer.
            scanCodeHandler = null;
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The null guard covers layouts without barCodeView and callbacks that run before
        // onViewCreated.
        if (barcodeView != null)
            barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera resumes on every fragment resume, whether or not the view is currently
        // visible.
        if (barcodeView != null)
            barcodeView.resume();
    }
    /**
     * Returns without answering the page when there is no view. The decoder accepts the seven
     * listed formats, reads text as UTF-8 and uses TRY_HARDER, which spends more time per frame
     * for better detection.
     */
    @JavascriptInterface
    public void startScanCode(Object msg, CompletionHandler handler) {
        if (barcodeView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // A second call before a result replaces the earlier handler, which then never
                // gets an answer.
                scanCodeHandler = handler;

                List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128);

                Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
                hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //設置二維碼內容的編碼
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats, hints, "utf-8", 0));

                barcodeView.initializeFromIntent(getActivity().getIntent());
                // decode a single result and deliver it to this fragment
                // Single mode stops after one decode; a new startScanCode call is needed for the
                // next one.
                barcodeView.decodeSingle(BaseScanCodeFragment.this);
            }
        });
    }

    /**
     * Pauses the camera before hiding the view; the page is never answered.
     */
    @JavascriptInterface
    public void closeBarCodeView(Object msg, CompletionHandler handler) {
        if (barcodeView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    barcodeView.pause();
                    barcodeView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * msg must be a JSONObject with integer x, y, width and height in dp, each multiplied by the
     * display density to get pixels; for example, width 300 at density 2.0 gives 600 px. All
     * values are read before any layout change, so a missing key only prints the JSONException and
     * leaves the view untouched.
     */
    @JavascriptInterface
    public void showBarCodeView(Object msg, CompletionHandler handler) {
        if (barcodeView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject args = (JSONObject)msg;
                    int posX = args.getInt("x");
                    int posY = args.getInt("y");
                    int width = args.getInt("width");
                    int height = args.getInt("height");
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(metrics);
                    // The cast requires barCodeView to sit directly in a FrameLayout; with the
                    // default gravity, the margins place it from the parent's top-left corner.
                    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)barcodeView.getLayoutParams();
                    params.width = (int)(width * metrics.density);
                    params.height = (int)(height * metrics.density);
                    params.leftMargin = (int)(posX * metrics.density);
                    params.topMargin = (int)(posY * metrics.density);
                    barcodeView.setLayoutParams(params);
                    barcodeView.getCameraSettings().setFocusMode(CameraSettings.FocusMode.CONTINUOUS);


                    // Without the permission, the prompt is shown and the launcher makes the view
                    // visible once access is granted.
                    if (checkCameraScanPermission()) {
                        barcodeView.setVisibility(View.VISIBLE);
                        barcodeView.resume();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
