/*
 * Adds a share action to the photo view it inherits from PhotoViewFragment. When the options menu
 * is built, it inflates the share item, keeps its ShareActionProvider and asks the image loader
 * for imageUrl with no target view. When the bitmap arrives, SaveImageTask writes it as a JPEG
 * into the external cache directory, named by the "imageName" argument, on a background thread. It
 * then gives the provider an ACTION_SEND intent whose stream is a FileProvider URI for that file.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ChatPhotoViewFragment extends PhotoViewFragment {

    /**
     * Image loader singleton, used here only to fetch the bitmap that gets shared.
     */
    public ImageLoader imageLoader2 = ImageLoader.getInstance();
    public String imageName;
    /**
     * Filled in onCreateOptionsMenu; SaveImageTask sets its share intent once the file is written.
     */
    public ShareActionProvider shareActionProvider;

    /**
     * Raw AsyncTask: the input is cast to a Bitmap array, and the result is the saved file's path
     * as a String, or null if saving failed.
     */
    public static class SaveImageTask extends AsyncTask {
        /**
         * Weak references, so a pending task does not hold the activity or the menu provider
         * alive.
         */
        public WeakReference<Context> contextRef;
        public WeakReference<ShareActionProvider> shareProviderRef;
        public WeakReference<String> imageFileNameRef;

        public SaveImageTask(Context context, ShareActionProvider shareActionProvider, String imageFileName) {
            contextRef = new WeakReference<>(context);
            shareProviderRef = new WeakReference<>(shareActionProvider);
            imageFileNameRef = new WeakReference<>(imageFileName);
        }

        @Override
        public Object doInBackground(Object[] obj) {
            Bitmap[] bitmap = (Bitmap[]) obj;
            File file = null;
            String path = null;
            try {
                // A cleared context or a null name throws NullPointerException here, which is
                // caught below and leaves path null.
                file = new File(contextRef.get().getExternalCacheDir(), imageFileNameRef.get());
                // An older copy with the same name is deleted before writing.
                if (file.exists()) file.delete();
                FileOutputStream out = new FileOutputStream(file);
                // Only the first bitmap of the array is written, at quality 100, the highest JPEG
                // quality.
                bitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                path = file.getPath();

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            return path;
        }

        @Override
        public void onPostExecute(Object obj) {
            String path = (String)obj;
            // Without a file the provider keeps whatever intent it already had.
            if (path == null) return;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Context context = contextRef.get();
            // The authority is the package name plus ".provider" and must match a provider the app
            // declares; receivers get this content URI, not the raw path.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path)));
            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/jpeg");
            shareProviderRef.get().setShareIntent(shareIntent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageName = getArguments().getString("imageName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Without this, onCreateOptionsMenu is never called and no share item appears.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // Create this fragment's additional menu options.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_share, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // Start, failure and cancel do nothing, so in those cases the share action never gets an
        // intent.
        imageLoader2.loadImage(imageUrl, null, null, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Saving runs off the main thread; if the fragment has no activity, the null
                // context ends in the caught NullPointerException.
                new SaveImageTask(getActivity(), shareActionProvider, imageName).execute(new Bitmap[]{loadedImage});
            }
            @Override
            public void onLoadingStarted(String imageUri, View view) {}
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        }, null);
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
