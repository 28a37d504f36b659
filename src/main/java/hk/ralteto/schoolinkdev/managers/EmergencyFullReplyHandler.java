/*
 * Passes the whole JSON reply to a GetJsonCallback when its "success" flag is true and null when
 * it is false, whatever the HTTP status. Transport exceptions are printed and sent to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class EmergencyFullReplyHandler implements APIHttpClient.FutureCallback {
	public final AppManager.GetJsonCallback callback;

	public EmergencyFullReplyHandler(AppManager.GetJsonCallback paramGetJsonCallback)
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
		JsonObject localJSONObject = (JsonObject)paramObject;
		if (localJSONObject.get("success").getAsBoolean())
			this.callback.onData(localJSONObject);
		else
			this.callback.onData(null);
	}
};
