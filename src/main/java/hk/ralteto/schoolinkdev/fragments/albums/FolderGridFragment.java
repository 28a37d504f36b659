/*
 * Browses album folders as a grid of images and names: the root screen fetches the folder tree
 * from /api/getFolders, and nested screens show the subfolders of the folder they were given.
 * Tapping a folder that has subfolders pushes another FolderGridFragment for it, while a folder
 * with none pushes AlbumGridFragment to list its albums. The folder field must be set before the
 * fragment is shown, since onActivityCreated reads it to choose both the title and the data
 * source. onViewCreated must have found the grid before onActivityCreated builds the adapter over
 * the folders list.
 */
package hk.ralteto.schoolinkdev.fragments.albums;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import hk.ralteto.schoolinkdev.models.media.AlbumFolders;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class FolderGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Starts empty; onActivityCreated replaces it with a new list before building the adapter.
     */
    public List<AlbumFolders> folders = new ArrayList<AlbumFolders>();
    public GridView gridView;
    /**
     * Null marks the root screen; otherwise it is the parent folder whose subFolders are shown.
     */
    public AlbumFolders folder = null;
    public DisplayImageOptions displayOptions;
    public FolderGridAdapter adapter;

    public FolderGridFragment() {
        // Makes sure the shared image loader instance exists
        ImageLoader.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (folder == null) {
            setTitle(R.string.album_title);
        } else {
            setTitle(folder.getName());
        }

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        gridView.setOnItemClickListener(this);
        // Because the list is replaced here, a list assigned by the caller is not the one the
        // adapter draws; the contents come from the request or from folder.subFolders.
        folders = new ArrayList<AlbumFolders>();
        adapter = new FolderGridAdapter(getActivity(), folders, displayOptions);
        gridView.setAdapter(adapter);
        // Only the root screen makes a request; nested screens already carry their subfolders in
        // folder.
        if (folder == null) {
            APIHttpClient.post("/api/getFolders", new FormBody.Builder().build(), new APIHttpClient.FutureCallback() {
                @Override
                public void onException(int statusCode, Exception e) {

                }

                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject root = (JsonObject) data;
                    String jsonString = root.toString();
                    // Nothing is added unless the success flag is true, so the grid then stays
                    // empty.
                    if (root.get("success").getAsBoolean()) {
                        JsonArray dataArray = root.getAsJsonArray("data");
                        final List<AlbumFolders> parsed = new ArrayList<AlbumFolders>();
                        for (int i = 0; i < dataArray.size(); i++) {
                            // Each array element is parsed into an AlbumFolders with parseObject,
                            // and the same JSON object is then passed to setSubFolders to fill its
                            // subfolders.
                            AlbumFolders folder = APIHttpClient.parseObject(dataArray.get(i).getAsJsonObject(), AlbumFolders.class);
                            parsed.add(folder);
                            // The folder is collected before its subfolders are filled, and is
                            // added to the list on the UI thread by the refresh below.
                            folder.setSubFolders(dataArray.get(i).getAsJsonObject());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                folders.addAll(parsed);
                                adapter.notifyDataSetChanged();

                            }
                        });
                    }
                }
            });
        } else {
            // Nested screens copy the parent's subfolders without a network call, and the refresh
            // is still posted through runOnUiThread.
            folders.addAll(folder.subFolders);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_folder_grid, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.albumFolderGrid);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        final AlbumFolders folderSelected = folders.get(i);
        // A folder whose subFolders list is empty is treated as a leaf that holds albums.
        if (folderSelected.subFolders.size() != 0) {
            final FolderGridFragment folderGridFragment = new FolderGridFragment();
            folderGridFragment.folder = folderSelected;
            // The new fragment's onActivityCreated replaces this list with a fresh copy of
            // folder.subFolders.
            folderGridFragment.folders = folderSelected.subFolders;
            pushFragment(folderGridFragment);
        } else {
            AlbumGridFragment albumGridFragment = new AlbumGridFragment();
            // AlbumGridFragment sends this folder's folderID with its album request and uses the
            // folder's name as its title.
            albumGridFragment.folder = folderSelected;
            pushFragment(albumGridFragment);
        }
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

    public static class ViewHolder {
        public SquareImageView image;
        public TextView name;
    }

    /**
     * Draws one square image cell with the folder name for each entry of the shared folder list,
     * reading the list and options through weak references on every call.
     */
    public static class FolderGridAdapter extends BaseAdapter {
        public WeakReference<Activity> activityRef;
        public WeakReference<List<AlbumFolders>> foldersRef;
        public WeakReference<DisplayImageOptions> optionsRef;
        public ImageLoadingListener listener = new AnimateFirstDisplayListener();
        public ImageLoader imageLoader = ImageLoader.getInstance();

        public FolderGridAdapter(Activity activity, List<AlbumFolders> folders, DisplayImageOptions displayImageOptions) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.foldersRef = new WeakReference<List<AlbumFolders>>(folders);
            this.optionsRef = new WeakReference<DisplayImageOptions>(displayImageOptions);
        }

        @Override
        public int getCount() {
            return foldersRef.get().size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; onItemClick reads the folder from the list instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A null view means there is no cell to recycle, so a new one is inflated and its
            // holder is stored as the tag.
            if (view == null) {
                view = activityRef.get().getLayoutInflater().inflate(R.layout.ui_album_folder_grid_item, null, false);
                holder = new ViewHolder();
                holder.image = (SquareImageView) view.findViewById(R.id.folderImage);
                holder.name = (TextView) view.findViewById(R.id.folderName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            AlbumFolders album = foldersRef.get().get(i);
            holder.name.setText(album.getName());
            // folderImage is made absolute with getAbsoluteUrl before loading, using the
            // fragment's display options.
            imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(album.folderImage), holder.image, optionsRef.get(), listener);
            return view;
        }
    }
}
