/*
 * Turns an APIHttpClient reply into a GetJsonCallback call. A 200 status with a true "success"
 * flag passes the whole JSON object on, and a 200 with a false flag passes null. Any other status,
 * or a transport exception, is printed and reported through onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AcknowledgeResponseHandler implements APIHttpClient.FutureCallback {
	public final AppManager.GetJsonCallback callback;

	public AcknowledgeResponseHandler(AppManager.GetJsonCallback paramGetJsonCallback)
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
		if (paramInt == 200)
		{
			if (localJSONObject.get("success").getAsBoolean())
				this.callback.onData(localJSONObject);
			else
				this.callback.onData(null);
		}
		else
		{
			// The HTTP status is not otherwise passed to the caller, so a status such as 404 or
			// 500 reaches it only as this generic exception.
			Exception localException = new Exception("FailResponseForRequest");
			localException.printStackTrace();
			this.callback.onError(localException);
		}
	}
}
