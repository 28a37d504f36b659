/*
 * Supplies the rows of the startup page list, one per StartupPage in the given list. Each row
 * shows the page title with a fixed sub-page icon and a styled arrow. The background image view is
 * always hidden. Rows are recycled through a ViewHolder kept in the view tag.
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
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

/**
 * Startup Page Adapter
 *
 */
public class StartupPageAdapter extends BaseAdapter {

	public Activity activity;
	public List<StartupPage> pages;

    public StartupPageAdapter(Activity activity, List<StartupPage> pages) {
    	ImageLoader.getInstance();
        this.activity = activity;
        this.pages = pages;
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.build();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the StartupPage at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // Views are looked up only when a row is first inflated; reused rows take them from the
        // holder in the tag.
        if(convertView==null) {
        	
        	convertView = activity.getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
        	
        	holder = new ViewHolder();
        	
        	holder.backgroundImage = (ImageView) convertView.findViewById(R.id.backgroundImage);
        	holder.title = (TextView) convertView.findViewById(android.R.id.text1);
        	holder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
        	holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
        	
        	convertView.setTag(holder);
        	
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }

        // The arrow is restyled on every bind, including recycled rows.
        UIHelpers.setArrowStyle(holder.arrow, activity);

        StartupPage page = pages.get(position);

        holder.title.setText(page.getPageTitle());

        // Visibility is set on every bind so a recycled row always ends in the same state: no
        // background image, icon and arrow shown.
        holder.backgroundImage.setVisibility(View.GONE);
        holder.categoryIcon.setVisibility(View.VISIBLE);
        holder.arrow.setVisibility(View.VISIBLE);
        
        holder.categoryIcon.setImageResource(R.drawable.ic_subpage);  
        
        return convertView;
    }
    
    /**
     * View Holder Pattern
     *
     */
    public static class ViewHolder {
    	
		public ImageView backgroundImage;
    	public TextView title;
    	public ImageView categoryIcon;
    	public ImageView arrow;
    }
}
