// Part of the multipicker stand-in (library not served): what the gallery and camera pickers share.
package com.kbeanie.multipicker.api;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails and metadata are never made here, so those settings are only kept.
 */
abstract class PickerBase {

    final Fragment mFragment;
    ImagePickerCallback mCallback;
    int mCacheLocation;
    boolean mGenerateThumbnails = true;
    boolean mGenerateMetadata = true;

    PickerBase(Fragment fragment) {
        mFragment = fragment;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        mCallback = callback;
    }

    public void setCacheLocation(int cacheLocation) {
        mCacheLocation = cacheLocation;
    }

    public void shouldGenerateThumbnails(boolean generateThumbnails) {
        mGenerateThumbnails = generateThumbnails;
    }

    public void shouldGenerateMetadata(boolean generateMetadata) {
        mGenerateMetadata = generateMetadata;
    }

    /**
     * The paths are handed back at once and unchanged, whereas the library first copies picked
     * files under its cache location on a background thread.
     */
    void deliver(List<String> paths) {
        if (mCallback == null) {
            return;
        }
        List<ChosenImage> images = new ArrayList<>();
        for (String path : paths) {
            ChosenImage image = new ChosenImage();
            image.setOriginalPath(path);
            images.add(image);
        }
        mCallback.onImagesChosen(images);
    }

    void fail(String message) {
        if (mCallback != null) {
            mCallback.onError(message);
        }
    }
}
