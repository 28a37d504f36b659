/*
 * Calls REST endpoints that authenticate with username and password headers instead of
 * SchooLinkKey. It reuses APIHttpClient's static config but has its own lazily built instance and
 * OkHttp client, so cancelRequest on APIHttpClient's instance does not reach these calls.
 */
package hk.ralteto.schoolinkdev.network;

import com.google.gson.JsonObject;

import okhttp3.Request;

public class RestClient extends APIHttpClient {

    public static RestClient restInstance;

    public static RestClient getRestInstance() {
        if (restInstance == null) {
            // Lazy initialization
            restInstance = new RestClient();
        }
        return restInstance;
    }

    /**
     * Static methods are hidden, not overridden, so only calls made from RestClient, such as
     * getRestJsonObject, get these headers. The inherited get and post helpers still use
     * APIHttpClient.buildRequest.
     */
    public static Request.Builder buildRequest(String absoluteUrl) {
        return new Request.Builder()
                .url(absoluteUrl)
                .addHeader("HTTP_X_REST_USERNAME", getRestInstance().userName)
                .addHeader("HTTP_X_REST_PASSWORD", getRestInstance().apiKey)
                .addHeader("HTTP_X_REST_VERSION", "2.1");
    }

    public static void getRestJsonObject(String relativeUrl, final FutureCallback<JsonObject> callback){
        Request request = buildRequest(getAbsoluteUrl(relativeUrl)).build();
        getRestInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

}
