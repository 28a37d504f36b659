/*
 * Passes the "data" array to a GetJsonCallback when the reply's "success" flag is true, and null
 * when it is false. Unlike AcknowledgeResponseHandler it does not look at the HTTP status, and
 * transport exceptions are printed and sent to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class EmergencyDataArrayHandler implements APIHttpClient.FutureCallback {
	public final AppManager.GetJsonCallback callback;

	public EmergencyDataArrayHandler(AppManager.GetJsonCallback paramGetJsonCallback)
	{
		this.callback = paramGetJsonCallback;
	}

	@Override
	public void onException(int paramInt, Exception paramException)
	{
		paramException.printStackTrace();
		this.callback.onError(paramException);
	}

	@Override
	public void onGetData(int paramInt, Object paramObject)
	{
		JsonObject localJSONObject1 = (JsonObject)paramObject;
		if (localJSONObject1.get("success").getAsBoolean())
		{
			// getAsJsonArray requires "data" to be a JSON array; an object or primitive there
			// makes Gson throw IllegalStateException.
			JsonArray localJSONArray = localJSONObject1.get("data").getAsJsonArray();
			this.callback.onData(localJSONArray);
		}
		else
		{
			this.callback.onData(null);
		}
	}
};
