package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;

import java.util.List;

/**
 * Appends booking page titles after the existing menu rows and refreshes the list on the UI
 * thread.
 */
public class BookingPagesCallback implements AppManager.CompletionCallback {
    public final BookingMainFragment fragment;
    /**
     * The menu rows of the resume that started this chain; see PendingBookingsCallback.
     */
    public final List<String> menuTitles;

    public BookingPagesCallback(BookingMainFragment fragment, List<String> menuTitles) {
        this.fragment = fragment;
        this.menuTitles = menuTitles;
    }

    @Override
    public void onSuccess() {
        // Replaces the page list. Its order must match the titles appended below, because item
        // clicks index pages by row offset.
        // The titles are appended on the UI thread, after the manage row that the pending
        // bookings reply posted there first.
        fragment.pages = BookingPages.findAllPages();
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.pages.size() > 0) {
                    for (int i = 0; i < fragment.pages.size(); i++) {
                        BookingPages page = fragment.pages.get(i);
                        menuTitles.add(page.getPageTitle());
                    }
                }
                fragment.adapter.notifyDataSetChanged();
                fragment.hideProgress();
            }
        });

    }

    @Override
    public void onFailure() {
        fragment.hideProgress();
    }
}
