/*
 * Shows the current user's photo albums in a grid, optionally limited to one folder, and opens an
 * album's photos when it is tapped. The caller may set folder before the fragment is shown; it
 * decides both the title and whether a folderID goes into the /api/getAlbums request.
 * onViewCreated finds the grid, and onActivityCreated then builds the empty album list, the
 * adapter over it and the request, so the grid fills only when the response arrives. The options
 * menu offers a new-album item that pushes AddAlbumFragment.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.models.media.PhotoAlbums;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class AlbumGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public DisplayImageOptions displayOptions;
    public GridView gridView;
    /**
     * Null means all of the user's albums; FolderGridFragment sets it before pushing this screen.
     */
    public AlbumFolders folder = null;
    /**
     * Shared with the adapter, which holds only a weak reference to it, so this field is what
     * keeps the list reachable.
     */
    public List<PhotoAlbums> albums;
    public AlbumGridAdapter adapter;

    public AlbumGridFragment() {
        // Makes sure the shared image loader instance exists
        ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_grid, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.albumGrid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is the folder's name when a folder is set, otherwise the generic album title;
        // onResume repeats this choice.
        if (folder == null) {
            setTitle(R.string.album_title);
        } else {
            setTitle(folder.getName());
        }

        // A fresh list and adapter are made on each onActivityCreated, so albums from an earlier
        // load are not carried over when the view is rebuilt.
        albums = new ArrayList<PhotoAlbums>();
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        gridView.setOnItemClickListener(this);
        adapter = new AlbumGridAdapter(getActivity(), albums, displayOptions);
        gridView.setAdapter(adapter);
        AppUser user = AppUser.getDefaultUser();
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        // For userID 7 inside folder 3 the form body is userID=7&folderID=3; without a folder only
        // userID is sent.
        bodyBuilder.add("userID", Integer.toString(user.userID));
        if (folder != null) {
            bodyBuilder.add("folderID", Integer.toString(folder.folderID));
        }
        APIHttpClient.post("/api/getAlbums", bodyBuilder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {

            }

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject jsonObject = (JsonObject)data;
                String responseString = jsonObject.toString();
                // Albums are added only when the response's success flag is true; otherwise the
                // grid stays empty.
                if (jsonObject.get("success").getAsBoolean()) {
                    JsonArray dataArray = jsonObject.getAsJsonArray("data");
                    // Parsed on the network thread; the list is changed and the adapter refreshed
                    // on the UI thread.
                    final List<PhotoAlbums> parsed = new ArrayList<PhotoAlbums>(PhotoAlbums.handlJsonArray(dataArray));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            albums.addAll(parsed);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // clear() drops any items already in the menu, so only the items from album_list are
        // shown.
        menu.clear();
        menuInflater.inflate(R.menu.album_list, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (folder == null) {
            setTitle(R.string.album_title);
        } else {
            setTitle(folder.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new-album item pushes AddAlbumFragment, and the event is still passed to the
        // superclass, whose result is returned.
        if (item.getItemId() == R.id.action_new_album) {
            AddAlbumFragment fragment = new AddAlbumFragment();
            pushFragment(fragment);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Position i indexes albums directly, the same list the adapter draws, and the album
        // reaches the photo grid as arguments built by toBundle.
        PhotoAlbums album = albums.get(i);
        PhotosGridFragment photosGridFragment = new PhotosGridFragment();
        photosGridFragment.setArguments(album.toBundle());
        pushFragment(photosGridFragment);
    }

    /**
     * Caches a grid cell's two child views; it is stored as the cell's tag so that recycled cells
     * skip findViewById.
     */
    public static class ViewHolder {
        public SquareImageView image;
        public TextView name;
    }

    /**
     * Draws one square image cell with the album name for each entry of the shared album list,
     * reading the list and options through weak references on every call.
     */
    public static class AlbumGridAdapter extends BaseAdapter {
        public WeakReference<Activity> activityRef;
        public WeakReference<List<PhotoAlbums>> albumsRef;
        public WeakReference<DisplayImageOptions> optionsRef;
        /**
         * One listener instance is shared by every cell and passed to each image load.
         */
        public ImageLoadingListener listener = new AnimateFirstDisplayListener();
        public ImageLoader imageLoader = ImageLoader.getInstance();

        public AlbumGridAdapter(Activity activity, List<PhotoAlbums> albums, DisplayImageOptions displayImageOptions) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.albumsRef = new WeakReference<List<PhotoAlbums>>(albums);
            this.optionsRef = new WeakReference<DisplayImageOptions>(displayImageOptions);
        }

        @Override
        public int getCount() {
            return albumsRef.get().size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; onItemClick reads the album from the list instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A null view means there is no cell to recycle, so a new one is inflated and tagged
            // with its holder.
            if (view == null) {
                view = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = (SquareImageView) view.findViewById(R.id.albumImage);
                holder.name = (TextView) view.findViewById(R.id.albumName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            PhotoAlbums album = albumsRef.get().get(i);
            holder.name.setText(album.getAlbumName());
            // coverImage is made absolute with getAbsoluteUrl before loading, using the fragment's
            // display options.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(album.coverImage), holder.image, optionsRef.get(), listener);
            return view;
        }
    }
}
