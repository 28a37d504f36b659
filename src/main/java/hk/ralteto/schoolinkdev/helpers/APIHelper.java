package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

/**
 * Server configuration (base URL, account name, keys and OAuth client) and the null-tolerant
 * readers used when parsing server JSON: a missing key or JSON null never throws.
 */
public class APIHelper {

    /**
     * The school server root without a trailing slash. The "apiBaseUrl" setting wins over the
     * built-in R.string.api_base_url.
     */
    public static String getBaseUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String baseUrl = preferences.getString("apiBaseUrl", null);
        // An empty setting counts as unset.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl;
        }
        return context.getString(R.string.api_base_url);
    }

    /**
     * The school's account name: the stored customer's domain name, or R.string.api_user_name
     * while no customer is stored yet.
     */
    public static String getUserName(Context context) {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        // A null or empty domainName falls back to the resource.
        if (customer != null && customer.domainName != null && !customer.domainName.isEmpty()) {
            return customer.domainName;
        }
        return context.getString(R.string.api_user_name);
    }

    /**
     * The key sent as SchooLinkKey and HTTP_X_REST_PASSWORD; the argument is the account name read
     * backwards.
     */
    public static String getApiKey(String reversedUserName) {
        return sha256(reversedUserName);
    }

    public static String getClientId(Context context) {
        return context.getString(R.string.oauth_client_id);
    }

    public static String getClientSecret(String clientId) {
        // The client id is reversed before hashing, e.g. "abc" is hashed as "cba".
        return sha256(new StringBuilder(clientId).reverse().toString());
    }

    /**
     * Passwords never travel in plain text; the server compares the same encoding.
     */
    public static String encodePassword(String password) {
        return sha256(password);
    }

    /**
     * Adds one "name[]" field per value, e.g. userID[]=3&userID[]=5.
     */
    public static void addListParams(FormBody.Builder builder, String name, List<Integer> values) {
        // An empty list adds nothing. Null elements would throw when unboxed.
        for (Integer value : values) {
            builder.add(name + "[]", Integer.toString(value));
        }
    }

    /**
     * The MIME type from the file name's extension, e.g. "a/b.PNG" gives "image/png", or null when
     * it is not known.
     */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // With no dot the extension is "". Locale.ROOT keeps the lowercasing independent of device
        // language.
        String extension = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // Java's own table is tried only when Android's map has no entry.
            mimeType = URLConnection.guessContentTypeFromName("file." + extension);
        }
        return mimeType;
    }

    // ================================ JSON readers ================================ //

    /**
     * A missing key or JSON null gives ""; objects and arrays give their JSON text.
     */
    public static String getStringValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        // For example, the number 5 gives "5" and the object {"a":1} gives its JSON text {"a":1}.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * Like getStringValue, but a missing key or JSON null stays null.
     */
    public static String getNullableString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return getStringValue(element);
    }

    /**
     * A missing key, JSON null or a value that is not a number gives 0.
     */
    public static int getIntValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 0;
        }
        try {
            // Text that is not a number, arrays and objects all throw here and come back as 0.
            return element.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Same rule as getIntValue: a missing key, JSON null or a non-number gives 0f.
     */
    public static float optFloat(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 0f;
        }
        try {
            return element.getAsFloat();
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /**
     * True for JSON true, a non-zero number, or the text "1" or "true"; a missing key or JSON null
     * is false.
     */
    public static boolean isTrue(JsonElement element) {
        // JSON null, arrays and objects are not primitives, so they are false.
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // For example, 0.0 is false and -1 is true.
            return primitive.getAsDouble() != 0;
        }
        String text = primitive.getAsString();
        // "TRUE" is true; "yes" and "0" are false.
        return text.equals("1") || text.equalsIgnoreCase("true");
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text.
     */
    private static String sha256(String text) {
        try {
            // Every Java platform must provide SHA-256, so the catch only rethrows as an unchecked
            // exception.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two hex digits per byte, 64 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
