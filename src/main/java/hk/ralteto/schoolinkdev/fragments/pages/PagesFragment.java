/*
 * Shows one page, chosen by the pageID argument, in the inherited web view with zoom controls and
 * the page title.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PagesFragment extends BaseWebFragment {
    public Pages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        page = Pages.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());

        webView.getSettings().setBuiltInZoomControls(true);

        // Pages of type link load their own URL. Other types render their stored content with
        // padding, using the API base URL so relative links resolve there.
        loadFromLink = page.type.equals("link");
        if (loadFromLink)
            webView.loadUrl(page.getPageLink());
        else
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
    }
}
