// Stand-in for multipicker's CameraImagePicker (library not served): takes a photo with the camera app; nothing comes back unless an app answers.
package com.kbeanie.multipicker.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.exceptions.PickerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class CameraImagePicker extends PickerBase {

    static final int PICK_CAMERA_REQUEST = 4222;

    private String mPath;

    public CameraImagePicker(Fragment fragment) {
        super(fragment);
    }

    /**
     * Starts the camera (result to onActivityResult with request code 4222) and returns the path
     * the photo will have; keep it for reinitialize if the fragment is recreated meanwhile.
     */
    public String pickImage() throws PickerException {
        File directory = mFragment.requireContext().getExternalCacheDir();
        if (directory == null) {
            directory = mFragment.requireContext().getCacheDir();
        }
        mPath = new File(directory, "camera_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        try {
            mFragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_CAMERA_REQUEST);
        } catch (ActivityNotFoundException e) {
            throw new PickerException("No camera app");
        }
        return mPath;
    }

    public void reinitialize(String path) {
        mPath = path;
    }

    /**
     * The photo is the file at the kept path, or else the picture the camera app returned in the
     * "data" extra, written to that path.
     */
    public void submit(Intent data) {
        if (mPath == null) {
            fail("No photo path");
            return;
        }
        File file = new File(mPath);
        if (!(file.exists() && file.length() > 0)) {
            Object picture = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
            if (!(picture instanceof Bitmap)) {
                fail("No photo was taken");
                return;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                fail(e.getMessage());
                return;
            }
        }
        deliver(Collections.singletonList(mPath));
    }
}
