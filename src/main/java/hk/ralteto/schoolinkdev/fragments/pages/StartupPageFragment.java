/*
 * Shows one startup page, chosen by the pageID argument, in the inherited web view with zoom
 * controls and the page title.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class StartupPageFragment extends BaseWebFragment {
    public StartupPage page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        page = StartupPage.findPage(getArguments().getInt("pageID"));
        setTitle(page.getPageTitle());

        webView.getSettings().setBuiltInZoomControls(true);

        // A page of type link loads its own URL. Any other type renders its stored content with
        // padding, resolved against the API base URL.
        loadFromLink = page.type.equals("link");

        if (loadFromLink)
            webView.loadUrl(page.getPageLink());
        else
            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(page.getPageContent()), "text/html", "UTF-8", "");
    }
}
