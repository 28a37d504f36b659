package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Holds the activity used for version lookup, dialogs and launching the store or download link.
 */
public class UpdateManager {
	public BaseActionBarActivity activity;

	public UpdateManager(BaseActionBarActivity paramBaseActionBarActivity)
	{
		this.activity = paramBaseActionBarActivity;
	}

	/**
	 * Asks the server for the current app version; AppVersionHandler offers the update when it is
	 * newer than the installed one.
	 */
	public void checkVersion()
	{
		APIHttpClient.getJsonObject("/api/getAppVersion", new AppVersionHandler(this));
	}
}
