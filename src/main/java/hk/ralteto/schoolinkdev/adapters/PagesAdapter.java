/*
 * Lists Pages entries. Each row shows either a full banner image or a category icon with a title
 * and arrow, chosen by the page's showListBanner flag. Image paths are turned into absolute URLs
 * by APIHttpClient and loaded asynchronously by the shared ImageLoader.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

public class PagesAdapter extends BaseAdapter {

    public Activity activity;
    public List<Pages> pages;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions imageOptions;

    public PagesAdapter(Activity activity, List<Pages> pages) {
        this.activity = activity;
        this.pages = pages;

        DisplayImageOptions.Builder builder_ = new DisplayImageOptions.Builder();
        // Images are cached on disk but not in memory, and EXIF orientation is honoured.
        builder_.cacheInMemory(false);
        builder_.cacheOnDisk(true);
        builder_.considerExifParams(true);

        imageOptions = builder_.build();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // New rows inflate listitem_pages and cache four child views in a tagged holder, and
        // recycled rows reuse it.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);

            holder = new ViewHolder();
            holder.backgroundImage = (ImageView)view.findViewById(R.id.backgroundImage);
            holder.titleView = (TextView)view.findViewById(android.R.id.text1);
            holder.categoryIcon = (ImageView)view.findViewById(R.id.categoryIcon);
            holder.arrowView = (ImageView)view.findViewById(R.id.arrow);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        UIHelpers.setArrowStyle(holder.arrowView, activity);
        Pages page = pages.get(position);
        holder.titleView.setText(page.getPageTitle());

        // Banner mode hides the icon and arrow and shows the background image. Visibility is set
        // both ways so a recycled row from the other mode looks right.
        if (page.showListBanner){
            holder.backgroundImage.setVisibility(View.VISIBLE);
            holder.categoryIcon.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.GONE);

            String backgroundImageUrl = page.getListBanner();
            // The banner only loads when the page provides a non-empty path.
            if (backgroundImageUrl != null && !backgroundImageUrl.isEmpty()){
                this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(backgroundImageUrl), holder.backgroundImage, imageOptions);
            }

        }else{
            holder.backgroundImage.setVisibility(View.GONE);
            holder.categoryIcon.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.VISIBLE);

            String categoryIconUrl = page.appIconImage;
            // A page without an icon path falls back to the bundled ic_subpage drawable.
            if (categoryIconUrl != null && !categoryIconUrl.isEmpty()){
                this.imageLoader.displayImage(APIHttpClient.getAbsoluteUrl(page.appIconImage), holder.categoryIcon, imageOptions);
            }else{

                holder.categoryIcon.setImageResource(R.drawable.ic_subpage);

            }
        }
        return view;
    }

    public static class ViewHolder {
        public ImageView backgroundImage;
        public TextView titleView;
        public ImageView categoryIcon;
        public ImageView arrowView;
    }
}
