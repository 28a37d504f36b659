/*
 * Runnable that opens its stored URL in an ACTION_VIEW intent from the UpdateManager's activity;
 * StorePageVersionHandler gives it to the update dialog as its action.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;
import android.net.Uri;

public class OpenStorePageTask implements Runnable {
	public final UpdateManager manager;
	public final String paramString;

	public OpenStorePageTask(UpdateManager paramUpdateManager, String paramString1)
	{
		this.manager = paramUpdateManager;
		this.paramString = paramString1;
	}

	@Override
	public void run()
	{
		Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.paramString));
		this.manager.activity.startActivity(localIntent);
	}
};
