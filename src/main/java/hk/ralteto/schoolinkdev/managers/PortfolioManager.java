/*
 * Static wrappers for the portfolio ("SLP") back-end calls. Each method builds its request in one
 * of three ways: a form POST through APIHttpClient.post, a GET through APIHttpClient or
 * RestClient, or a DELETE on RestClient's OkHttp client. It then supplies an anonymous
 * FutureCallback that unwraps the JSON reply and forwards the result to the caller's
 * GetJsonCallback or CompletionCallback. Methods differ in what a false "success" flag produces,
 * so check each one before relying on a null. Apart from fetchPages, which hands pages to
 * PortfolioPages, nothing is stored between calls.
 */
package hk.ralteto.schoolinkdev.managers;

import support.common.callback.notifier.CallbackNotifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PortfolioManager {
	static {
		MediaType.parse("application/json; charset=utf-8");
	}

	/**
	 * The caller's body is posted unchanged, and the whole reply is forwarded without checking
	 * "success", so the caller has to read that flag itself.
	 */
	public static void createActivity(RequestBody paramRequestBody, AppManager.GetJsonCallback callback)
	{
		APIHttpClient.post("/api/createPortfolioActivity", paramRequestBody, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				callback.onData(localJSONObject);
			}
		});
	}

	/**
	 * Sends an HTTP DELETE for one activity. It builds the request with RestClient and runs it on
	 * RestClient's OkHttp client, but uses APIHttpClient to make the URL absolute and to wrap the
	 * callback. The whole reply is forwarded with no "success" check.
	 */
	public static void deleteActivity(String paramString, AppManager.GetJsonCallback callback)
	{
		String str = CallbackNotifier.concat("/rest/SLPActivities", paramString);
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				callback.onData(localJSONObject);
			}
		};
		// 构建请求
		Request.Builder requestBuilder = RestClient.buildRequest(APIHttpClient.getAbsoluteUrl(str));
		// 删除
		requestBuilder = requestBuilder.delete();
		// 获取request负载
		Request request = requestBuilder.build();
		// 请求结果反馈回调
		Call call = RestClient.getRestInstance().httpClient.newCall(request);
		// okJsonObjectCallback adapts the FutureCallback to OkHttp's enqueue, supplying the
		// JsonObject that the handler above casts to.
		call.enqueue(APIHttpClient.okJsonObjectCallback(localFutureCallback));
	}

	/**
	 * Numbers are sent as decimal strings in form fields; for example, userID 42 becomes the field
	 * userID=42.
	 */
	public static void getActivities(int paramInt1, int paramInt2, AppManager.GetJsonCallback callback)
	{
		FormBody.Builder builder = new FormBody.Builder();
		FormBody localRequestBody = builder.add("userID", "" + paramInt1).add("year", "" + paramInt2).build();
		APIHttpClient.post("/api/getPortfolioActivities", localRequestBody, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					// The "data" element is forwarded as is, without checking that it is an array.
					JsonElement localJSONArray = localJSONObject1.get("data");
					callback.onData(localJSONArray);
				}
			}
		});
	}

	/**
	 * Reads data.sLPCategoryMap without checking "success". If "data" is absent or not an object,
	 * the Gson accessors throw inside this callback.
	 */
	public static void getCategoryMap(String paramString, AppManager.GetJsonCallback callback)
	{
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				JsonElement localJSONArray = localJSONObject1.get("data").getAsJsonObject().get("sLPCategoryMap");
				callback.onData(localJSONArray);
			}
		};
		// The id is appended to the category-map path, and the result is fetched as a GET through
		// RestClient.
		String str = CallbackNotifier.concat("/rest/SLPCategoryMap", paramString);
		RestClient.getRestJsonObject(str, localFutureCallback);
	}

	/**
	 * A false flag gives onData(null), and exceptions are forwarded without being printed.
	 */
	public static void getCategories(AppManager.GetJsonCallback callback)
	{
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					// The categories sit one level down, under data.sLPCategories.
					JsonElement localJSONArray = localJSONObject1.get("data").getAsJsonObject().get("sLPCategories");
					callback.onData(localJSONArray);
				}
				else
				{
					callback.onData(null);
				}
			}
		};
		RestClient.getRestJsonObject("/rest/SLPCategories", localFutureCallback);
	}

	/**
	 * Posts the section id, for example sectionID=7, and forwards "data" when the flag is true.
	 */
	public static void getApprovalTeachers(int paramInt, AppManager.GetJsonCallback callback)
	{
		FormBody localRequestBody = new FormBody.Builder().add("sectionID", "" + paramInt).build();
		APIHttpClient.post("/api/getPortfolioApprovalTeachers", localRequestBody, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					JsonElement localJSONArray = localJSONObject1.get("data");
					callback.onData(localJSONArray);
				}
			}
		});
	}

	/**
	 * The result is not handed to the caller here. The "data" array goes to
	 * PortfolioPages.handleMultiplePages, and the caller learns only success or failure.
	 */
	public static void fetchPages(AppManager.CompletionCallback callback)
	{
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onFailure();
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				if (localJSONObject.get("success").getAsBoolean())
				{
					JsonArray npages = localJSONObject.get("data").getAsJsonArray();
					// handleMultiplePages runs before onSuccess, so it has finished by the time
					// the caller is told.
					PortfolioPages.handleMultiplePages(npages);
					callback.onSuccess();
				}
				else
				{
					callback.onFailure();
				}
			}
		};
		// A plain GET; this call sends no parameters.
		APIHttpClient.getJsonObject("/api/getPortfolioPages", localFutureCallback);
	}

	/**
	 * Posts userID and forwards the "data" element when the flag is true.
	 */
	public static void getRecordCount(int paramInt, AppManager.GetJsonCallback callback)
	{
		FormBody localRequestBody = new FormBody.Builder().add("userID", "" + paramInt).build();
		APIHttpClient.post("/api/getPortfolioRecordCount", localRequestBody, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				if(localJSONObject.get("success").getAsBoolean())
				{
					JsonElement localJSONArray = localJSONObject.get("data");
					callback.onData(localJSONArray);
				}
			}
		});
	}

	public static void getTemplates(int paramInt, AppManager.GetJsonCallback callback)
	{
		FormBody.Builder builder = new FormBody.Builder();
		FormBody localRequestBody = builder.add("userID", "" + paramInt).build();
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					JsonElement localJSONArray = localJSONObject1.get("data");
					callback.onData(localJSONArray);
				}
				else
				{
					// A false flag is reported as onError with a null exception, so any onError
					// used with this method must accept null.
					callback.onError(null);
				}
			}
		};
		APIHttpClient.post("/api/getPortfolioTemplates", localRequestBody, localFutureCallback);
	}

	/**
	 * Reads data.sLPRoles from a RestClient GET, and gives onData(null) when the flag is false.
	 */
	public static void getRoles(AppManager.GetJsonCallback callback)
	{
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					JsonElement localJSONArray = localJSONObject1.get("data").getAsJsonObject().get("sLPRoles");
					callback.onData(localJSONArray);
				}
				else
				{
					callback.onData(null);
				}
			}
		};
		RestClient.getRestJsonObject("/rest/SLPRoles", localFutureCallback);
	}

	/**
	 * Reads data.sLPSections from a RestClient GET when the flag is true.
	 */
	public static void getSections(AppManager.GetJsonCallback callback)
	{
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject1 = (JsonObject)paramAnonymousObject;
				if (localJSONObject1.get("success").getAsBoolean())
				{
					JsonElement localJSONArray = localJSONObject1.get("data").getAsJsonObject().get("sLPSections");
					callback.onData(localJSONArray);
				}
			}
		};
		RestClient.getRestJsonObject("/rest/SLPSections", localFutureCallback);
	}

	public static void getYears(int paramInt, AppManager.GetJsonCallback callback)
	{
		FormBody.Builder builder = new FormBody.Builder();
		RequestBody localRequestBody = CallbackNotifier.addIntField(paramInt, builder, "userID");
		APIHttpClient.FutureCallback localFutureCallback = new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				// Only this method checks the status and a null reply. A status such as 500, or a
				// null object, gives onData(null) rather than onError.
				if ((paramAnonymousInt == 200) && (localJSONObject != null))
				{
					if (localJSONObject.get("success").getAsBoolean())
					{
						localJSONObject.get("data").toString();
						callback.onData(localJSONObject.get("data"));
					}
					else
					{
						callback.onData(null);
					}
				}
				else
				{
					callback.onData(null);
				}
			}
		};
		// The body built by addIntField above is posted to the years endpoint.
		APIHttpClient.post("/api/getPortfolioYears", localRequestBody, localFutureCallback);
	}

	/**
	 * Like createActivity, this forwards the whole reply with no "success" check.
	 */
	public static void updateActivity(RequestBody paramRequestBody, AppManager.GetJsonCallback callback)
	{
		APIHttpClient.post("/api/updatePortfolioActivity", paramRequestBody, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int paramAnonymousInt, Exception paramAnonymousException)
			{
				paramAnonymousException.printStackTrace();
				callback.onError(paramAnonymousException);
			}

			@Override
			public void onGetData(int paramAnonymousInt, Object paramAnonymousObject)
			{
				JsonObject localJSONObject = (JsonObject)paramAnonymousObject;
				callback.onData(localJSONObject);
			}
		});
	}
}
