/*
 * Adds OAuth, title and link handling to BaseWebFragment. On first view creation it shows progress
 * and asks OAuthManager for a token, passing itself as listener, unless oauthEnabled is false.
 * Page titles replace the screen title unless they look like URLs or a PDF is showing. tel:,
 * mailto: and office-document links are handed to external apps. By default the orientation is
 * held at portrait from onActivityCreated until onDestroy.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.managers.OAuthManager;

/**
 * Abstract base fragment class for modules that display web contents with OAuth
 *
 */
public abstract class BaseOAuthWebFragment extends BaseWebFragment implements OAuthManager.OAuthListener{
    public String title;
    /**
     * This becomes true after the first finished page load, and from then on onPageStarted no
     * longer shows progress.
     */
    public boolean pageLoaded = false;

    /**
     * When this is false, onViewCreated shows progress but requests no token.
     */
    public boolean oauthEnabled = true;

    /**
     * Subclasses override this to return false and keep their own title.
     */
    public boolean shouldUpdateTitle() {
        return true;
    }

    public boolean shouldLockOrientation() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (shouldLockOrientation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This restores free rotation, undoing the portrait lock set in onActivityCreated.
        if (shouldLockOrientation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageLoaded = true;
    }

    @Override
    public void onReceivedTitle(WebView view, String pageTitle) {
        if (!(pageTitle.startsWith("http://") || pageTitle.startsWith("https://")) && !isShowingPDF() && shouldUpdateTitle()) {
            if (!pageTitle.isEmpty())
                setTitle(pageTitle);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (!pageLoaded) {
            showProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored fragment skips this block, so no new token request or progress is started on
        // recreation.
        if (savedInstanceState == null) {
            webView.getSettings().setBuiltInZoomControls(false);
            showProgress();
            if(oauthEnabled) {
                OAuthManager.requestToken(getActivity(), this);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            startActivity(CommonWebViewClient.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
            return true;
        }

        // The URL is lower-cased and the end must be the extension itself. "A.DOCX" matches, but
        // "a.pdf?id=1" does not and loads in the WebView.
        if (url.toLowerCase().matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        // Returning false lets the WebView load the URL itself.
        return false;
    }

}
