package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

/**
 * Grid of app menu items, showing an icon, a title and an unread or notification badge.
 */
public class AppMenuGridAdapter extends BaseAdapter {

    public Activity activity;
    public LayoutInflater layoutInflater;
    public List<AppMenuItems> menuItems;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions displayOptions;
    public ImageLoadingListener imageLoadingListener = new AnimateFirstDisplayListener();
    public AppSetting appSetting;

    public AppMenuGridAdapter(Activity activity, LayoutInflater inflater, List<AppMenuItems> menuItems) {
        this.activity = activity;
        this.layoutInflater = inflater;
        this.menuItems = menuItems;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        this.displayOptions = builder.build();
        this.appSetting = AppSetting.defaultSetting();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item ID, so IDs are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Recycled views keep their ViewHolder in the tag, so each view is inflated and its badge
        // created only once.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.ui_menu_grid_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
            holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
            holder.badge = new BadgeView(activity, holder.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppMenuItems am = menuItems.get(position);
        holder.title.setText(am.getMenuTitle());
        // A null or empty menu text colour leaves the layout's own colour.
        if (appSetting.appMenuTextColor != null && appSetting.appMenuTextColor.length() > 0) {
            holder.title.setTextColor(UIHelpers.getColorFromString(appSetting.appMenuTextColor));
        }

        this.imageLoader.displayImage(CloudFrontHelper.getResourceUrl(this.activity, am.menuIcon), holder.icon, this.displayOptions, this.imageLoadingListener);
        // 0: message menu, 6: chat menu
        if (am.menuType == 0) {
            // Message menus count unread messages for the menu's referenced item; chat menus count
            // all unread chats.
            int count = Messages.countUnreadMessage(am.menuReferenceID);
            if (count > 0) {
                // Every branch either shows or hides the badge, because a recycled view still
                // carries the previous row's badge.
                holder.badge.setGravity(53);
                holder.badge.setBadgeBackgroundColor(-65536);
                holder.badge.setTextColor(-1);
                holder.badge.setText(Integer.toString(count));
                holder.badge.show();
            } else {
                holder.badge.hide();
            }
        } else if (am.menuType == 6) {
            int totalUnreadCount = ChatMessages.countAllUnread();
            if (totalUnreadCount > 0) {
                holder.badge.setGravity(53);
                holder.badge.setBadgeBackgroundColor(-65536);
                holder.badge.setTextColor(-1);
                holder.badge.setText(Integer.toString(totalUnreadCount));
                holder.badge.show();
            } else {
                holder.badge.hide();
            }
        } else if (am.notificationCount > 0) {
            holder.badge.setGravity(53);
            holder.badge.setBadgeBackgroundColor(-65536);
            holder.badge.setTextColor(-1);
            holder.badge.setText(Integer.toString(am.notificationCount));
            holder.badge.show();
        } else {
            holder.badge.hide();
        }

        // With menu type 1, the item's own background colour wins over the app-wide one; if both
        // are empty, the background is left as it is.
        if (appSetting.appMenuType == 1) {
            if (!am.menuBackgroundColor.isEmpty()) {
                convertView.setBackgroundColor(parseHexColor(am.menuBackgroundColor));
            } else if (!appSetting.appMenuItemBackgroundColor.isEmpty()) {
                convertView.setBackgroundColor(parseHexColor(appSetting.appMenuItemBackgroundColor));
            }
            // The padding setting is in dp and is applied to the left and right only.
            int padding = UIHelpers.dpToPixels(this.activity, appSetting.appMenuImagePadding);
            holder.icon.setPadding(padding, 0, padding, 0);
        }
        // Both branches set the visibility so that recycled views do not keep a stale state.
        if (appSetting.appMenuShowText) {
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static int parseHexColor(String colorString) {
        if (colorString != null) {
            // Adding Integer.MIN_VALUE sets the top bit: "#FF0000" gives 0x80FF0000. Hex values
            // above 7FFFFFFF, or an empty string, throw NumberFormatException. A null input
            // returns -1.
            return Integer.parseInt(colorString.replace("#", ""), 16) + Integer.MIN_VALUE;
        }
        return -1;
    }

    public static class ViewHolder {
        public BadgeView badge;
        public ImageView icon;
        public TextView title;
    }
}
