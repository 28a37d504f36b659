/*
 * Reads a version number out of a store page's HTML. When that version is newer than the installed
 * one, it offers a dialog whose action is OpenStorePageTask for the same URL. Fetch failures are
 * ignored, so no prompt appears.
 */
package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class StorePageVersionHandler implements APIHttpClient.FutureCallback {
	public final UpdateManager manager;
	public final String paramString;

	public StorePageVersionHandler(UpdateManager paramUpdateManager, String paramString1)
	{
		this.manager = paramUpdateManager;
		this.paramString = paramString1;
	}

	@Override
	public void onException(int paramInt, Exception paramException)
	{
	}

	@Override
	public void onGetData(int paramInt, Object paramObject) {
		String str1 = (String)paramObject;
		String str2 = "itemprop=\"softwareVersion\">";
		int i = str1.indexOf(str2);
		// If the marker is missing, i is -1 and this search starts from 0, which is why i is
		// tested as well as j. For example, itemprop="softwareVersion"> 2.3.1 </div> yields
		// "2.3.1" after trim.
		int j = str1.indexOf("</div>", i);
		if ((i != -1) && (j != -1) && (i < j))
		{
			String str3 = str1.substring(i + str2.length(), j).trim();
			if (SystemHelper.compareVersions(str3, SystemHelper.getVersionName(this.manager.activity)).intValue() > 0)
				UIHelpers.showConfirmDialog(this.manager.activity, R.string.update_title, R.string.update_message_google, new OpenStorePageTask(this.manager, this.paramString));
		}
	}
};
