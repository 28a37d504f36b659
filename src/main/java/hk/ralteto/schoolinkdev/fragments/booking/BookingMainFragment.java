/*
 * Shows the booking menu: three fixed rows (timetable, new request, my bookings), then an optional
 * manage bookings row, then one row per booking page. Each onResume rebuilds the fixed rows and
 * posts the pending bookings request. PendingBookingsCallback adds the manage row and then
 * requests the pages, whose titles BookingPagesCallback appends. Clicks route the fixed rows by
 * position, the manage row by its title and the rest by offset into pages, so the order of pages
 * must match the order of the appended titles.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.PendingBookingsHandler;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class BookingMainFragment extends BaseCommonListFragment {
    /**
     * Booking pages in the same order as their titles, which come after the fixed rows and the
     * manage row; onItemClick maps row positions into this list.
     */
    public List<BookingPages> pages;
    public ArrayList<String> menuTitles;
    public BookingMainAdapter adapter;
    /**
     * Number of pending bookings from the last non-null reply; only getView reads it, for the
     * manage row badge. populateMenu does not reset it.
     */
    public int pendingCount = 0;
    /**
     * Builds a fresh title list and a new adapter on every call. Callbacks from an earlier resume
     * keep a reference to their own list, so they cannot add rows to this one.
     */
    public void populateMenu() {
        pages = new ArrayList<>();
        menuTitles = new ArrayList<>();
        menuTitles.add(getString(R.string.booking_menu_timetable));
        menuTitles.add(getString(R.string.booking_menu_new_request));
        menuTitles.add(getString(R.string.booking_menu_my_bookings));
        adapter = new BookingMainAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pages = new ArrayList<>();
        populateMenu();
    }

    /**
     * Does nothing while offline. Positions 0 to 2 map to fixed screens, the manage row is found
     * by its title, and anything else is a booking page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (application.isNetworkAvailable()) {
            if (position == 0) {
                pushFragment(new BookingTimetableFragment());
            } else if (position == 1) {
                if (BookingSettings.bookingSettings().enableMultipleBooking) {
                    pushFragment(new BookingNewFormFragment());
                } else {
                    pushFragment(new BookingNewRequestFragment());
                }
            } else if (position == 2) {
                pushFragment(new MyBookingsFragment());
            } else if (menuTitles.get(position).equals(getString(R.string.booking_menu_manage_bookings))) {
                pushFragment(new ManageBookingFragment());
            } else {
                // Booking pages are listed after the fixed menu entries
                BookingPages item = pages.get(position - (menuTitles.size() - pages.size()));
                // A page with children opens as a nested list keyed by parentPageID; a leaf opens
                // its content keyed by pageID.
                if (BookingPages.findSubPages(item.pageID).size() > 0) {
                    Fragment fragment = new BookingPageListFragment();
                    Bundle args = new Bundle();
                    args.putInt("parentPageID", item.pageID);
                    fragment.setArguments(args);
                    pushFragment(fragment);
                } else {
                    Fragment fragment = new BookingPagesFragment();
                    Bundle args = new Bundle();
                    args.putInt("pageID", item.pageID);
                    fragment.setArguments(args);
                    pushFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_booking);
        this.populateMenu();
        this.showProgress();
        PendingBookingsCallback pendingCallback = new PendingBookingsCallback(this);
        AppUser user = AppUser.getDefaultUser();
        // Posts the default user's ID as the form field userID. The reply goes through
        // PendingBookingsHandler to PendingBookingsCallback, which then chains the booking pages
        // request.
        APIHttpClient.post("/api/getPendingBookings", new FormBody.Builder().add("userID", Integer.toString(user.userID)).build(), new PendingBookingsHandler(pendingCallback));
    }

    public class BookingMainAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return menuTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookingMainFragment.ViewHolder holder;

            // A new row inflates the layout and builds its badge once, keeping both in the
            // ViewHolder tag for reuse when the view is recycled.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_common_arrow, parent, false);

                holder = new BookingMainFragment.ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);

                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

                // The badge is attached to the title view of the row.
                holder.badge = new BadgeView(application, holder.title);
                holder.badge.setBadgeBackgroundColor(Color.RED);
                holder.badge.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            } else {
                holder = (BookingMainFragment.ViewHolder) convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrow, getContext());

            String title = menuTitles.get(position);
            holder.title.setText(title);

            // The pending count badge belongs to the manage bookings entry
            if (title.equals(getString(R.string.booking_menu_manage_bookings))) {
                // A pendingCount of 4 makes the badge read "4"; zero hides it. Both other branches
                // also hide it, because a recycled view may still show the badge it had as the
                // manage row.
                if (pendingCount > 0) {
                    holder.badge.setText("" + pendingCount);
                    holder.badge.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.badge.show();
                } else {
                    holder.badge.hide();
                }
            } else {
                holder.badge.hide();
            }
            return convertView;
        }
    }

    /**
     * Caches one row's views so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView arrow;
        public BadgeView badge;
    }
}
