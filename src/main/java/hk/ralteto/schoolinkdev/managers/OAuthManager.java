/*
 * Gets an OAuth access token by the client-credentials grant and works out the OAuth server's base
 * URL. requestToken sends a Basic-authenticated form POST to the base URL plus "/oauth/token"
 * through the shared OkHttp client. Each outcome, success or failure, ends in deliverToken, which
 * runs the listener on the UI thread with the token or with null.
 */
package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OAuthManager {
	public static void deliverToken(Activity paramActivity, OAuthListener paramOAuthListener, String paramString)
	{
		// requestToken calls this from its network callback, so posting the task keeps the
		// listener's code on the UI thread.
		paramActivity.runOnUiThread(new DeliverTokenTask(paramOAuthListener, paramString));
	}

	public static String getOAuthBaseUrl(Context paramContext)
	{
		return buildOAuthBaseUrl(paramContext, true);
	}

	/**
	 * Returns null if the app's meta-data bundle is absent or the package lookup fails. Otherwise
	 * it returns the base URL, with a language path added when paramBoolean is true.
	 */
	public static String buildOAuthBaseUrl(Context paramContext, boolean paramBoolean)
	{
		String str1 = null;
		try
		{
			// 128 is PackageManager.GET_META_DATA, without which metaData is not filled in.
			Bundle localBundle = paramContext.getPackageManager().getApplicationInfo(paramContext.getPackageName(), 128).metaData;
			if (localBundle != null)
			{
				// The "oauthBaseUrl" setting, when present, replaces the manifest domain.
				String override = PreferenceManager.getDefaultSharedPreferences(paramContext).getString("oauthBaseUrl", null);
				String str2 = override != null && !override.isEmpty() ? override : "https://" + localBundle.getString("OAUTH_DOMAIN");
				if (paramBoolean)
				{
					// Example: zh_TW gives "/zh_tw", zh_CN gives "/zh_cn", zh_HK gets no suffix at
					// all, and a non-Chinese locale such as fr_FR gets "/en".
					if (Locale.getDefault().getLanguage().contains("zh"))
					{
						if (Locale.getDefault().getCountry().equals("TW"))
							str2 = str2 + "/zh_tw";
						else if (Locale.getDefault().getCountry().equals("CN"))
							str2 = str2 + "/zh_cn";
					}
					else
						str2 = str2 + "/en";
				}
				str1 = str2;
			}
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
			localNameNotFoundException.printStackTrace();
		}
		return str1;
	}

	public static void requestToken(Activity activity, OAuthListener listener)
	{
		String clientId = APIHelper.getClientId(activity);

		APIHttpClient.getInstance();
		OkHttpClient localOkHttpClient = APIHttpClient.getHttpClient();
		String clientSecret = APIHelper.getClientSecret(clientId);
		String basic = Credentials.basic(clientId, clientSecret);
		FormBody requestBody = new FormBody.Builder()
				.add("grant_type", "client_credentials")
				.build();
		Request request = new Request.Builder()
				.url(getOAuthBaseUrl(activity) + "/oauth/token")
				.addHeader("Authorization", basic)
				.post(requestBody)
				.build();

		APIHttpClient.FutureCallback callback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int code, Exception e) {
				e.printStackTrace();
				deliverToken(activity, listener, null);
			}

			@Override
			public void onGetData(int code, Object data) {
				// The body is a raw string here, and it is parsed only when the status is 200.
				String body = (String)data;
				if(code == 200)
				{
					JsonObject json;
					try {
						json = APIHttpClient.parseForJsonObject(body);
					} catch (ClassCastException | JsonSyntaxException e) {
						// A parse failure goes through onException so the listener still receives
						// a null token.
						onException(code, e);
						return;
					}
					deliverToken(activity, listener, json.get("access_token").getAsString());
				}else{
					deliverToken(activity, listener, null);
				}
			}
		};

		localOkHttpClient.newCall(request).enqueue(APIHttpClient.okStringCallback(callback));
	}

	public interface OAuthListener {
		void onTokenReceived(String paramString);
	}
}
