/*
 * Loads the address passed in the FB_URL argument into the inherited web view, setting
 * loadFromLink so the page counts as coming from a link.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;

public class FacebookFragment extends BaseWebFragment{

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.school_facebook);
        Bundle args = getArguments();
        String urlString = args.getString("FB_URL");
        loadFromLink = true;
        webView.loadUrl(urlString);
    }
}
