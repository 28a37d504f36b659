package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Turns a file path the server gave (logos, user pictures, chat attachments, menu icons) into a
 * URL the image loader can fetch.
 */
public class CloudFrontHelper {

    /**
     * Full URLs are kept; a server path is resolved against the API base, e.g. "/files/a.png"
     * gives "<base>/files/a.png".
     */
    public static String getResourceUrl(Context context, String path) {
        // path must be non-null. The scheme check is case-sensitive.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // "files/a.png" gets a leading slash and gives the same URL as "/files/a.png".
        return APIHttpClient.getAbsoluteUrl(path.startsWith("/") ? path : "/" + path);
    }
}
