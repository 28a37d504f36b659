/*
 * Shows a single portfolio page in the inherited web view. The page is looked up from the "pageID"
 * argument and its title is set. The view then loads either the page's link or its stored HTML
 * content, wrapped with padding.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PortfolioPagesFragment extends BaseWebFragment {
    public PortfolioPages page;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int pageID = getArguments().getInt("pageID");
        this.page = PortfolioPages.findPage(pageID);
        setTitle(this.page.getPageTitle());
        webView.getSettings().setBuiltInZoomControls(true);
        // loadFromLink is an inherited field. Any type other than "link" is rendered as inline
        // content.
        this.loadFromLink = this.page.type.equals("link");
        if (this.loadFromLink) {
            webView.loadUrl(this.page.getPageLink());
        } else {
            // The base URL is the API's absolute root, so relative links and images in the content
            // resolve against the server.
            this.webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(this.page.getPageContent()), "text/html", "UTF-8", "");
        }
    }
}
