/*
 * Loads and shows the photos of one album. onActivityCreated reads the album from the arguments,
 * creates the photo list and the adapter that shares it, and posts the user and album IDs to
 * /api/getPhotos. A successful reply is parsed on the callback's thread, then appended to that
 * same list on the UI thread before the adapter is notified. The list index of a photo is also its
 * grid position, so taps and download names use it directly. The adapter holds the activity, list
 * and options only through weak references, so the fragment's fields keep them reachable.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.models.media.Photos;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Grid of the photos in one album; the album comes as the arguments bundle written by
 * PhotoAlbums.toBundle. Albums that allow it offer a menu item that downloads every photo.
 */
public class PhotosGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Photos are cached on disk but not in memory, and EXIF orientation is applied; the adapter
     * reads these options for every cell.
     */
    public DisplayImageOptions displayOptions;
    public GridView gridView;
    public PhotoAlbums album;
    /**
     * The one list the adapter reads; it is filled only by the getPhotos reply, and its order
     * gives the download numbering.
     */
    public List<Photos> photos;
    public PhotosGridAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_grid, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid must be found here, because onActivityCreated sets its click listener and
        // adapter.
        gridView = (GridView) view.findViewById(R.id.albumGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The album is kept in a field because onResume and the download file names use it later.
        album = PhotoAlbums.fromBundle(getArguments());
        setTitle(album.getAlbumName());
        // The download item is offered only for albums that allow downloads.
        setHasOptionsMenu(album.allowDownload);

        // The list is created before the adapter because the adapter keeps only a weak reference
        // to it.
        photos = new ArrayList<Photos>();
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        gridView.setOnItemClickListener(this);
        adapter = new PhotosGridAdapter(getActivity(), photos, displayOptions);
        gridView.setAdapter(adapter);

        // The request needs a logged-in default user; its ID goes with the album ID as form
        // fields.
        AppUser user = AppUser.getDefaultUser();
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("userID", Integer.toString(user.userID));
        bodyBuilder.add("albumID", Integer.toString(album.albumID));
        showProgress();
        APIHttpClient.post("/api/getPhotos", bodyBuilder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {
                // A failed request only hides the progress, so the grid stays empty and no message
                // is shown.
                hideProgress();
            }

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject jsonObject = (JsonObject) data;
                hideProgress();
                // Only a true success flag adds photos; otherwise the grid stays empty.
                if (jsonObject.get("success").getAsBoolean()) {
                    final List<Photos> loaded = Photos.handlJsonArray(jsonObject.getAsJsonArray("data"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Appending to the list the adapter already references and then
                            // notifying redraws the grid; replacing the list object would not
                            // reach the adapter.
                            photos.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only once the album has been read.
        if (album != null) {
            setTitle(album.getAlbumName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first removes items already in the menu, so only the photo_grid items are
        // shown.
        menu.clear();
        menuInflater.inflate(R.menu.photo_grid, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_photos) {
            UIHelpers.showConfirmDialog(getActivity(), R.string.download_photo, R.string.download_photo_confirm, new Runnable() {
                @Override
                public void run() {
                    // Every photo goes to the download folder as "<album name>_<number>.<ext>".
                    for (int i = 0; i < photos.size(); i++) {
                        Photos photo = photos.get(i);
                        // Numbers start at 1. For example, the second photo of an album named
                        // "Trip" with extension "jpg" is saved as "Trip_2.jpg". Only photos loaded
                        // so far are included, so an empty list downloads nothing.
                        downloadFile(APIHttpClient.getAbsoluteUrl(photo.imageFull), album.getAlbumName() + "_" + (i + 1) + "." + photo.getExtension());
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The grid position is the list index because getItem and getView map positions straight
        // to the list.
        Photos photo = photos.get(i);
        Bundle args = new Bundle();
        // The viewer gets the full-size image as an absolute URL, not the medium image shown in
        // the cell.
        args.putString("imageUrl", APIHttpClient.getAbsoluteUrl(photo.imageFull));
        args.putString("imageName", photo.title);
        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    /**
     * Kept in the cell's tag so that a recycled cell reuses its views without looking them up
     * again.
     */
    public static class ViewHolder {
        public SquareImageView image;
        public TextView name;
    }

    /**
     * Adapter over a weakly held photo list, built like the album grid's adapter.
     */
    public static class PhotosGridAdapter extends BaseAdapter {
        public WeakReference<Activity> activityRef;
        public WeakReference<List<Photos>> photosRef;
        public WeakReference<DisplayImageOptions> optionsRef;
        /**
         * One fade-in listener and the shared ImageLoader instance serve every cell.
         */
        public ImageLoadingListener listener = new AnimateFirstDisplayListener();
        public ImageLoader imageLoader = ImageLoader.getInstance();

        public PhotosGridAdapter(Activity activity, List<Photos> photos, DisplayImageOptions displayImageOptions) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.photosRef = new WeakReference<List<Photos>>(photos);
            this.optionsRef = new WeakReference<DisplayImageOptions>(displayImageOptions);
        }

        @Override
        public int getCount() {
            // The count is read from the list at call time, so notifyDataSetChanged after addAll
            // shows the new photos.
            return photosRef.get().size();
        }

        @Override
        public Object getItem(int i) {
            return photosRef.get().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The ID is just the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means no recycled cell: inflate one and attach a holder; otherwise reuse
            // the holder from the tag.
            if (view == null) {
                // Cells reuse the album grid item layout, with the albumImage and albumName views.
                view = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = (SquareImageView) view.findViewById(R.id.albumImage);
                holder.name = (TextView) view.findViewById(R.id.albumName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Photos photo = photosRef.get().get(i);
            holder.name.setText(photo.title);
            // The medium size is enough for a grid cell; paths are relative to the API base.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(photo.imageM), holder.image, optionsRef.get(), listener);
            return view;
        }
    }
}
