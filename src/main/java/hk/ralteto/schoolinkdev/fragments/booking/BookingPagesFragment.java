/*
 * Shows one booking page, chosen by the pageID argument, in the inherited web view with zoom
 * controls and the page's title. A page of type "link" loads its link directly; any other type
 * renders its stored HTML content with padding.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingPagesFragment extends BaseWebFragment {
    public BookingPages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page = BookingPages.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());
        webView.getSettings().setBuiltInZoomControls(true);
        this.loadFromLink = page.type.equals("link");
        if (this.loadFromLink) {
            String pageLink = page.getPageLink();
            webView.loadUrl(pageLink);
        } else {
            // The API root URL is the base, so relative paths in the content resolve against it.
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
        }
    }
}
