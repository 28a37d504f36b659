/*
 * Lets the user name a new photo album, pick a thumbnail from the camera or gallery, and upload
 * both as one multipart POST to /rest/photoAlbums. onCreateView finds and wires the views, and
 * onActivityCreated then builds the validation form over the name field, so a send tap depends on
 * both having run. The picker base class reports the chosen picture through onGetImage, which
 * shows a preview, and through getFilePath, which the upload reads. The request is queued on the
 * shared OkHttp client, and its callbacks hide the progress indicator by posting to the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.io.File;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AddAlbumFragment extends BaseImagePickerFragment implements View.OnClickListener {
    public EditText albumNameField;
    public Button chooseImageButton;
    public ImageView attachedImageView;
    public Button sendButton;
    /**
     * Built in onActivityCreated and holds the single not-empty rule for the album name.
     */
    public Form form;

    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions displayOptions;

    public AddAlbumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_album, null);
        albumNameField = (EditText) rootView.findViewById(R.id.albumNameET);

        chooseImageButton = (Button) rootView.findViewById(R.id.chooseAlbumImage);
        chooseImageButton.setOnClickListener(this);
        attachedImageView = (ImageView) rootView.findViewById(R.id.attachedImage);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);
        UIHelpers.setButtonStyle(sendButton, this.getContext());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preview is cached on disk but not in memory, and EXIF orientation is applied when it
        // is drawn.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        form = new Form();
        Validate albumNameValidate = new Validate(albumNameField);
        // NotEmptyValidator makes form.validate() fail while the name field is empty, which stops
        // onClick before any upload.
        albumNameValidate.addValidator(new NotEmptyValidator(this.getActivity()));
        form.addValidates(albumNameValidate);
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.album_thumbnail_button)
                .setItems(new String[]{getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item order matches the array above: index 0 is the camera entry, and any
                        // other index is the gallery entry.
                        if (which == 0) {
                            pickCameraImage();
                        } else {
                            pickImage();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons and branches on the view ID.
        if (v.getId() == R.id.chooseAlbumImage) {
            showChoosePictureDialog();
        } else if (v.getId() == R.id.sendButton) {
            // The name is checked first and the image second; a missing image shows a toast
            // instead of sending.
            if (form.validate()) {
                if (this.getFilePath() != null) {
                    // Progress is shown before the request is queued and is hidden in whichever
                    // callback fires.
                    showProgress();
                    okhttp3.MultipartBody.Builder multiPartBuilder = new okhttp3.MultipartBody.Builder();
                    // Field names use the PhotoAlbums[...] form, and published is always sent as
                    // 1.
                    multiPartBuilder.addFormDataPart("PhotoAlbums[albumName]", this.albumNameField.getText().toString());
                    multiPartBuilder.addFormDataPart("PhotoAlbums[published]", "1");
                    if (this.getFilePath() != null) {
                        String targetPath = this.getFilePath();
                        File file = new File(this.getFilePath());
                        MediaType MEDIA_TYPE = MediaType.parse("image/png");
                        // The file part keeps the file's own name and is labelled with the
                        // image/png media type.
                        multiPartBuilder.addFormDataPart("PhotoAlbums[albumImage]", file.getName(), RequestBody.create(MEDIA_TYPE, file));
                    }
                    okhttp3.MultipartBody multipartBody = multiPartBuilder.build();
                    APIHttpClient.FutureCallback callback = new APIHttpClient.FutureCallback() {
                        @Override
                        public void onGetData(int statusCode, Object data) {
                            final JsonObject response = (JsonObject) data;
                            // The progress indicator is hidden by posting to the UI thread rather
                            // than touching the view directly from the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                String x = response.toString();
                            }
                        }

                        @Override
                        public void onException(int statusCode, Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            // The network error dialog is shown only when an exception object is
                            // present; a null exception only hides progress.
                            if (e != null) {
                                UIHelpers.showMessageDialog(AddAlbumFragment.this.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                e.printStackTrace();
                            }
                        }
                    };

                    // The relative path is made absolute before RestClient.buildRequest starts the
                    // request, and the multipart body is attached as a POST.
                    Request request = RestClient.buildRequest(APIHttpClient.getAbsoluteUrl("/rest/photoAlbums"))
                            .post(multipartBody).build();

                    // enqueue sends the call asynchronously on the shared client, and
                    // okJsonObjectCallback adapts OkHttp's callback to the FutureCallback above.
                    RestClient.getRestInstance().httpClient.newCall(request).enqueue(APIHttpClient.okJsonObjectCallback(callback));
                } else {
                    Toast.makeText(this.getActivity(), R.string.choose_album_thumbnail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onGetImage(String filePath) {
        imageLoader.displayImage(Uri.fromFile(new File(filePath)).toString(), attachedImageView, displayOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is restored whenever this fragment comes back to
        // the front.
        setTitle(R.string.new_album_title);
    }
}
