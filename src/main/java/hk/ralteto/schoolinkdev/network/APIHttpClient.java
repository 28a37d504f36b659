/*
 * Sends HTTP calls to the school API through a shared OkHttp client and hands results back through
 * FutureCallback. loadConfig fills the static baseUrl, userName and apiKey and must run before
 * requests: buildRequest puts apiKey in a header, and getAbsoluteUrl prefixes baseUrl to each
 * relative path. Each get or post helper builds a request this way and enqueues it with a callback
 * adapter. The adapter passes the body on as a string or parses it into a JsonObject or JsonArray.
 */
package hk.ralteto.schoolinkdev.network;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIHttpClient {

    /**
     * Static, so they are shared by every instance and by RestClient; they stay null until
     * loadConfig sets them.
     */
    public static String baseUrl;
    public static String apiKey;
    public static String userName;

    public static APIHttpClient instance;
    /**
     * Each instance builds its own client with 120-second connect and read timeouts, so
     * RestClient's instance has a separate client and dispatcher.
     */
    public OkHttpClient httpClient = new OkHttpClient.Builder()
                                            .connectTimeout(120, TimeUnit.SECONDS)
                                            .readTimeout(120, TimeUnit.SECONDS)
                                            .build();

    public static APIHttpClient getInstance() {
        if (instance == null) {
            // Lazy initialization
            instance = new APIHttpClient();
        }
        return instance;
    }

    /**
     * Every request built here carries apiKey in the SchooLinkKey header and a fixed ApiVersion of
     * 2.1.
     */
    public static Request.Builder buildRequest(String absoluteUrl) {
        return new Request.Builder()
                .url(absoluteUrl)
                .addHeader("SchooLinkKey", getInstance().apiKey)
                .addHeader("ApiVersion", "2.1");
    }

    /**
     * Cancels every call of this client that is queued or running; their callbacks get onFailure.
     */
    public void cancelRequest() {
        httpClient.dispatcher().cancelAll();
    }

    /**
     * Drops the shared instance; the next getInstance() builds a fresh one. The loaded config is
     * static and stays.
     */
    public static void cleanInstance() {
        instance = null;
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        return getInstance().baseUrl + relativeUrl;
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    /**
     * The adapter's methods run on an OkHttp dispatcher thread, so FutureCallback implementations
     * must move UI work to the main thread themselves.
     */
    public static Callback okJsonObjectCallback(final FutureCallback<JsonObject> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as timeouts, refused connections or cancelAll arrive
                // here without an HTTP status and are reported as -1.
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String urlString = response.request().url().toString();
                        String responseString = response.body().string();
                        // A body that parses but is not an object, such as "[]", fails the cast in
                        // parseForJsonObject. The ClassCastException is reported through
                        // onException with the 2xx code.
                        JsonObject result = parseForJsonObject(responseString);
                        callback.onGetData(response.code(), result);
                    }
                    catch (ClassCastException | JsonSyntaxException e) {
                        e.printStackTrace();
                        callback.onException(response.code(), e);
                    }
                }
                else {
                    callback.onException(response.code(), new Exception(response.code() + " " + response.message()));
                    // Reading the body to its end closes it, which frees the connection even
                    // though the error body is discarded.
                    response.body().string();
                }
            }
        };
    }

    public static Callback okJsonArrayCallback(final FutureCallback<JsonArray> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String urlString = response.request().url().toString();
                        String responseString = response.body().string();

                        JsonArray result = parseForJsonArray(responseString);
                        callback.onGetData(response.code(), result);
                    }
                    catch (ClassCastException | JsonSyntaxException e) {
                        e.printStackTrace();
                        callback.onException(response.code(), e);
                    }
                }
                else {
                    // Unlike the object adapter, the exception message here is the status message
                    // alone, without the code.
                    callback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    public static Callback okStringCallback(final FutureCallback<String> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String callers see 0, not -1, for a transport failure.
                callback.onException(0, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    String urlString = response.request().url().toString();
                    callback.onGetData(response.code(), response.body().string());
                }
                else {
                    callback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    public static JsonObject parseForJsonObject(String responseString) {
        JsonReader jsonReader = new JsonReader(new StringReader(responseString));
        // Lenient mode accepts JSON that is not strictly valid, such as unquoted names. A
        // top-level value that is not an object makes the cast throw ClassCastException, which the
        // callback adapters catch.
        jsonReader.setLenient(true);
        JsonObject result = (JsonObject) JsonParser.parseReader(jsonReader);
        return result;
    }

    public static JsonArray parseForJsonArray(String responseString) {
        JsonReader jsonReader = new JsonReader(new StringReader(responseString));
        jsonReader.setLenient(true);
        // Same as parseForJsonObject, except that a top-level value that is not an array makes the
        // cast throw.
        JsonArray result = (JsonArray) JsonParser.parseReader(jsonReader);
        return result;
    }

    /**
     * Converts an already parsed tree into cls using a fresh Gson and returns null for a null
     * tree. Read errors surface as JsonSyntaxException, and the reader's lenient flag is restored
     * in finally.
     */
    public static  <T> T parseObject(JsonObject jsonTree, Class<T> cls) {
        Gson gson = new GsonBuilder().create();
        T t = null;
        if (jsonTree == null) {
            return null;
        }
        boolean isEmpty = true;

        JsonReader jsonReader = new JsonTreeReader(jsonTree);
        boolean oldLenient = jsonReader.isLenient();
        jsonReader.setLenient(true);
        try {
            // peek throws EOFException only when there is nothing to read. Because isEmpty is
            // cleared after it, an EOFException from the read itself is treated as malformed
            // input.
            jsonReader.peek();
            isEmpty = false;
            TypeAdapter<T> typeAdapter = gson.getAdapter(TypeToken.get(cls));
            t = typeAdapter.read(jsonReader);
        } catch (EOFException e) {
            // An empty document gives null; a document that ends early is malformed
            if (!isEmpty) {
                throw new JsonSyntaxException(e);
            }
        } catch (IllegalStateException e) {
            throw new JsonSyntaxException(e); // For example when the JSON document ends prematurely.
        } catch (IOException e) {
            // Unlikely to occur with JsonTreeReader, but propagate just in case.
            throw new JsonSyntaxException(e);
        } catch (AssertionError e) {
            AssertionError error = new AssertionError("AssertionError (GSON 2.8.6): " + e.getMessage());
            error.initCause(e);
            throw error;
        } finally {
            jsonReader.setLenient(oldLenient);
        }

        // Class.cast rejects any non-null value for a primitive class, so primitives are swapped
        // for their wrappers first: int.class.cast(5) would throw, but Integer.class.cast(5)
        // returns 5.
        Class<T> wrapped = cls == int.class ? (Class<T>) Integer.class
                : cls == float.class ? (Class<T>) Float.class
                : cls == byte.class ? (Class<T>) Byte.class
                : cls == double.class ? (Class<T>) Double.class
                : cls == long.class ? (Class<T>) Long.class
                : cls == char.class ? (Class<T>) Character.class
                : cls == boolean.class ? (Class<T>) Boolean.class
                : cls == short.class ? (Class<T>) Short.class
                : cls == void.class ? (Class<T>) Void.class
                : cls;
        return wrapped.cast(t);

    }

    public static void getString(String relativeUrl, final FutureCallback<String> callback){
        Request request = buildRequest(getAbsoluteUrl(relativeUrl)).build();
        getHttpClient().newCall(request).enqueue(okStringCallback(callback));
    }

    @Keep
    public static void getExternalString(String url, final FutureCallback<String> callback){
        // The URL is used as given rather than joined to baseUrl, and SchooLinkKey is removed so
        // the key is not sent; the ApiVersion header stays.
        Request request = buildRequest(url).removeHeader("SchooLinkKey").build();
        getHttpClient().newCall(request).enqueue(okStringCallback(callback));
    }

    public static void getJsonObject(String relativeUrl, final FutureCallback<JsonObject> callback){
        Request request = buildRequest(getAbsoluteUrl(relativeUrl)).build();
        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    /**
     * Writes static fields, so calling it on any instance configures every later request,
     * RestClient's included.
     */
    public void loadConfig(Context context) {
        APIHttpClient.userName = APIHelper.getUserName(context);
        APIHttpClient.baseUrl = APIHelper.getBaseUrl(context);
        // The key comes from the reversed user name: for "abc", "cba" is passed to
        // APIHelper.getApiKey.
        StringBuilder reverseSchoolName = new StringBuilder(APIHelper.getUserName(context)).reverse();
        APIHttpClient.apiKey = APIHelper.getApiKey(reverseSchoolName.toString());
    }

    public static void post(String relativeUrl, Map<String, String> params, final FutureCallback<JsonObject> callback) {
        // post parameters for API:
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form-encoded field; an empty map sends an empty form body.
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        FormBody formBody = builder.build();

        Request request = buildRequest(getAbsoluteUrl(relativeUrl)).post(formBody).build();
        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    /**
     * For request bodies the caller builds; the response is still parsed as a JsonObject.
     */
    public static void post(String relativeUrl, RequestBody body, final FutureCallback<JsonObject> callback) {
        Request request = buildRequest(getAbsoluteUrl(relativeUrl)).post(body).build();
        getHttpClient().newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    @Keep
    public interface APIHttpResponseHandler {
        /**
         * statusCode is the HTTP status for error responses and parse failures. It is -1 for
         * transport failures in the JSON adapters and 0 in okStringCallback.
         */
        void onException(int statusCode, Exception ex);
    }

	@Keep
	public interface FutureCallback<T> extends APIHttpResponseHandler {
        void onGetData(int statusCode, T response);
    }

}
