/*
 * Passes the reply's "data" object on when "success" is true, and null when it is false. Any
 * exception raised while reading the reply, such as a "data" that is not an object, goes to
 * onError instead of propagating.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class EmergencyDataObjectHandler implements APIHttpClient.FutureCallback {
	public final AppManager.GetJsonCallback callback;

	public EmergencyDataObjectHandler(AppManager.GetJsonCallback paramGetJsonCallback)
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
		try
		{
			if (localJSONObject.get("success").getAsBoolean())
			{
				JsonObject localJSONObject2 = localJSONObject.get("data").getAsJsonObject();
				this.callback.onData(localJSONObject2);
			}
			else
			{
				this.callback.onData(null);
			}
			return;
		}
		catch (Exception localException)
		{
			// The try also covers the callback.onData calls, so an exception thrown by the
			// caller's own onData lands here too and is reported as onError.
			this.callback.onError(localException);
		}
	}
};
