/*
 * Lets a fragment take one image from the gallery or the camera, asking for the needed permission
 * first. Picks start in pickImage or pickCameraImage, and their results come back through
 * onActivityResult. The matching picker is submitted there, and the first chosen image's path
 * reaches the subclass through onGetImage. filePath holds the camera output path between launching
 * and the result, and it is kept in the saved instance state under "pickerPath" so it outlives the
 * fragment being recreated.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.exceptions.PickerException;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

/**
 * Abstract base fragment class for modules where image can be picked from album, camera, or both. The child class must implement onGetImage method for finishing the thumbnail picking flow.
 *
 */
public abstract class BaseImagePickerFragment extends BaseFragment implements
        ImagePickerCallback {
    /**
     * Each picker is replaced on every new pick. It is rebuilt lazily in onActivityResult if the
     * fragment was recreated while the picker activity was open.
     */
    public CameraImagePicker cameraImagePicker;
    public ImagePicker imagePicker;
    /**
     * For the camera, this is the output path set before launching. After any pick it is the path
     * of the chosen image.
     */
    public String filePath;
    public String getFilePath(){ return filePath;};

    public abstract void onGetImage(String path);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is Activity.RESULT_OK, so cancelled picks are ignored.
        if (resultCode == -1) {
            // 3111: picked from the device gallery, 4222: taken with the camera
            if (requestCode == 3111) {
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);
            } else if (requestCode == 4222) {
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(this);
                    cameraImagePicker.setImagePickerCallback(this);
                    // A recreated camera picker has lost its target file, so it is pointed back at
                    // the path restored from saved state before submit.
                    cameraImagePicker.reinitialize(filePath);
                }
                System.out.println("it will submit");
                cameraImagePicker.submit(data);
            }
        }
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Only the first image is used. An empty list does not call onGetImage and leaves filePath
        // unchanged.
        if (images.size() > 0)
            onGetImage(filePath = images.get(0).getOriginalPath());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("pickerPath"))
            filePath = savedInstanceState.getString("pickerPath");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // filePath may be null here, for example before any pick or after a failed camera launch.
        outState.putString("pickerPath", filePath);
        super.onSaveInstanceState(outState);
    }

    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.album_thumbnail_button)
                .setItems(new String[]{getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the setItems array: 0 is the camera entry, and any
                        // other index opens the gallery.
                        if (which == 0) {
                            pickCameraImage();
                        } else {
                            pickImage();
                        }
                    }
                });
        builder.show();
    }

    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returning false stops the current pick. If the user grants the permission,
            // cameraPermissionLauncher's callback calls pickCameraImage again.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return false;
        } else {
            return true;
        }
    }

    private boolean checkStoragePermission() {
        // On API 33 and above the gallery pick goes ahead without asking for
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pickImagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    public void pickImage() {
        if (checkStoragePermission()) {
            imagePicker = new ImagePicker(this);
            imagePicker.setCacheLocation(300);
            imagePicker.setImagePickerCallback(this);
            imagePicker.shouldGenerateMetadata(false);
            imagePicker.shouldGenerateThumbnails(false);
            imagePicker.pickImage();
        }
    }

    public void pickCameraImage() {
        if (checkCameraPermission()) {
            cameraImagePicker = new CameraImagePicker(this);
            cameraImagePicker.setCacheLocation(300);
            cameraImagePicker.setImagePickerCallback(this);
            cameraImagePicker.shouldGenerateMetadata(false);
            cameraImagePicker.shouldGenerateThumbnails(false);
            // If pickImage() throws, path stays null and filePath is cleared. onError is then reported,
            // which is empty in this class.
            String path = null;
            try {
                // pickImage returns the file path the camera will write to. It is kept in filePath
                // so onActivityResult can reinitialize a rebuilt picker.
                path = cameraImagePicker.pickImage();
            } catch (PickerException e) {
                e.printStackTrace();
                onError(e.getMessage());
            }
            filePath = path;
        }
    }

    @Override
    public void onError(String message) {
    }

    /**
     * Both launchers are registered as field initialisers, which run while the fragment is being
     * constructed. registerForActivityResult must be called before the fragment is created.
     */
    public final ActivityResultLauncher<String> pickImagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) pickImage();
            });

    public final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) pickCameraImage();
            });
}
