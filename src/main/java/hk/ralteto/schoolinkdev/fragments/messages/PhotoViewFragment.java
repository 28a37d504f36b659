/*
 * Shows one image full screen. onCreate reads the address, onCreateView finds the image view, and
 * onActivityCreated hands both to the shared image loader. The lifecycle runs these in that order,
 * so both fields are set before the load starts.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;

/**
 * Shows one image full screen; the image address comes in the "imageUrl" argument.
 */
public class PhotoViewFragment extends BaseFragment {

    public String imageUrl;
    public ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read this early, since subclasses use it when their options menu is built.
        imageUrl = getArguments().getString("imageUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
        photoView = (ImageView) view.findViewById(R.id.photoView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is kept on disk but not in memory, and its EXIF orientation is applied when it
        // is decoded.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The loader fetches in the background and sets the bitmap on photoView when it is ready.
        ImageLoader.getInstance().displayImage(imageUrl, photoView, displayOptions);
    }
}
