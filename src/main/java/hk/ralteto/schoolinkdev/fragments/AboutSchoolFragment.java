/*
 * Shows the school's about page in the inherited web view by fetching it from the app-info API
 * once the activity exists. The response is either a URL, which is loaded directly, or an HTML
 * fragment, which is wrapped with padding and rendered against the API base URL. A failed request
 * renders a plain no-connection message instead.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AboutSchoolFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.about_our_school);
        // Each callback posts its web view work through runOnUiThread before touching the view.
        APIHttpClient.getString("/api/getAppInfo", new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""),
                                "No Internet Connection", "text/html", "UTF-8", "");
                    }
                });

            }

            @Override
            public void onGetData(int statusCode, Object data) {

                final String html =  (String) data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A response starting with http is treated as a link, and loadFromLink
                        // marks that the page came from a URL rather than from inline HTML.
                        if(html.startsWith("http")){
                            loadFromLink = true;
                            webView.loadUrl(html);
                        }
                        else{
                            String styledHTML = UIHelpers.getHTMLWithPadding(html);
                            webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), styledHTML, "text/html", "UTF-8", "");
                        }
                    }
                });
            }
        });
    }
}
