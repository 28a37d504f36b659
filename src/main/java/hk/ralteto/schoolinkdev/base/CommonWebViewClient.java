package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;

/**
 * The web view client shared by the app's web screens. It takes the app's own links: a tapped
 * image in HTML built by UIHelpers.getHTML navigates to "native:loadImage:" + src, which opens the
 * image in the photo view. Any other URL is left to the caller (false).
 */
public class CommonWebViewClient extends WebViewClient {

    public static final String LOAD_IMAGE_PREFIX = "native:loadImage:";

    public final BaseFragment fragment;

    public CommonWebViewClient(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The prefix must match exactly, case included.
        if (url.startsWith(LOAD_IMAGE_PREFIX)) {
            // For example, "native:loadImage:a/b.jpg" gives src "a/b.jpg", which
            // CloudFrontHelper.getResourceUrl turns into the URL that is shown.
            String src = url.substring(LOAD_IMAGE_PREFIX.length());
            PhotoViewFragment photoView = new PhotoViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("imageUrl", CloudFrontHelper.getResourceUrl(view.getContext(), src));
            photoView.setArguments(bundle);
            fragment.pushFragment(photoView);
            // Returning true keeps the web view from trying to load the native: URL itself.
            return true;
        }
        return false;
    }

    /**
     * An intent for a mail app with the given recipient, subject, body and copy.
     */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }
}
