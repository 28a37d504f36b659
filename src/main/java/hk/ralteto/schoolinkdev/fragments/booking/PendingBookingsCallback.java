/*
 * Handles the pending bookings reply and then starts the booking pages request, so the two
 * requests run one after the other. On data it stores the pending count and appends the manage
 * row; on error it goes straight to the pages request. Both paths give BookingPagesCallback the
 * same title list.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingPagesResponseHandler;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

public class PendingBookingsCallback implements AppManager.GetJsonCallback {
    public final BookingMainFragment fragment;
    /**
     * The menu rows of the resume that made this request. A later resume builds new rows, so a
     * late reply only changes the rows that it was made for.
     */
    public final List<String> menuTitles;

    public PendingBookingsCallback(BookingMainFragment fragment) {
        this.fragment = fragment;
        this.menuTitles = fragment.menuTitles;
    }

    @Override
    public void onData(JsonElement json) {
        if (json != null) {
            // Counts the entries in the reply array, so two pending bookings make the badge read
            // 2. A null reply leaves the previous count.
            fragment.pendingCount = json.getAsJsonArray().size();
            fragment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the fragment is detached, since getString needs an attached
                    // context.
                    if (fragment.getActivity() != null) {
                        // The manage row is added only while the list holds just the three fixed
                        // rows, so it is added once. It lands before the page titles, whose
                        // runnable is posted after this one.
                        if (menuTitles.size() == 3) {
                            menuTitles.add(fragment.getString(R.string.booking_menu_manage_bookings));
                        }
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        this.fragment.hideProgress();

        // Load the booking pages once the pending bookings request has finished
        final BookingMainFragment fragment = this.fragment;
        this.fragment.showProgress();
        BookingPagesCallback pagesCallback = new BookingPagesCallback(fragment, menuTitles);
        APIHttpClient.getJsonObject("/api/getBookingPages", new BookingPagesResponseHandler(pagesCallback));
    }

    @Override
    public void onError(Exception error) {
        this.fragment.hideProgress();
        final BookingMainFragment fragment = this.fragment;
        this.fragment.showProgress();
        BookingPagesCallback pagesCallback = new BookingPagesCallback(fragment, menuTitles);
        APIHttpClient.getJsonObject("/api/getBookingPages", new BookingPagesResponseHandler(pagesCallback));

    }
}
