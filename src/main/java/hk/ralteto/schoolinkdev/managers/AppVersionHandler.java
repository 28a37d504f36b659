/*
 * Handles the server's app-version reply by comparing "data.Version" with the installed version
 * name. Only when the server's version is newer does it act: it either fetches the "GooglePlayURL"
 * page so StorePageVersionHandler can check again, or it shows a confirm dialog that runs
 * StartUpdateDownloadTask. Exceptions are only printed, so a failed check shows the user nothing.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AppVersionHandler implements APIHttpClient.FutureCallback {
	public final UpdateManager manager;

	public AppVersionHandler(UpdateManager paramUpdateManager)
	{
		this.manager = paramUpdateManager;
	}

	@Override
	public void onException(int paramInt, Exception paramException)
	{
		paramException.printStackTrace();
	}

	@Override
	public void onGetData(int paramInt, Object paramObject)
	{
		JsonObject nodeInfo = ((JsonObject)paramObject).get("data").getAsJsonObject();
		// Only a positive comparison leads on to a prompt; zero or a negative result ends the
		// check with no dialog.
		int c = SystemHelper.compareVersions(nodeInfo.get("Version").getAsString(), SystemHelper.getVersionName(this.manager.activity)).intValue();
		if (c > 0)
		{
			final String downloadLink = nodeInfo.get("GooglePlayURL").getAsString();

			// 如果GooglePlayURL不为空，且支持Google Play
			if ((!downloadLink.isEmpty()) && (SystemHelper.supportsGooglePlayServices(this.manager.activity)))
			{
				if ((!downloadLink.isEmpty()) && (SystemHelper.supportsGooglePlayServices(this.manager.activity)))
				{
					UpdateManager localUpdateManager1 = this.manager;
					// No dialog is shown here; StorePageVersionHandler decides after reading the
					// version that the fetched page lists.
					APIHttpClient.getExternalString(downloadLink, new StorePageVersionHandler(localUpdateManager1, downloadLink));
				}
			}
			else
			{
				UpdateManager manager = this.manager;
				// Without a store URL or Play services, the prompt hands the server's own
				// downloadLink to UpdateService instead.
				UIHelpers.showConfirmDialog(manager.activity, R.string.update_title, R.string.update_message_google, new StartUpdateDownloadTask(manager, nodeInfo.get("downloadLink").getAsString()));
			}
		}
	}
};
