package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;

import hk.ralteto.schoolinkdev.UpdateService;

/**
 * Hands the school's own download link to UpdateService when the user confirms the update dialog.
 */
public class StartUpdateDownloadTask implements Runnable {
	public final UpdateManager manager;
	public final String paramString;

	public StartUpdateDownloadTask(UpdateManager paramUpdateManager, String paramString1)
	{
		this.manager = paramUpdateManager;
		this.paramString = paramString1;
	}

	@Override
	public void run()
	{
		// The service downloads the package, checks it and opens the installer only for this app
		// signed alike.
		Intent localIntent = new Intent(this.manager.activity, UpdateService.class);
		// The key must match the one UpdateService reads, or the service gets no URL.
		localIntent.putExtra("DOWNLOAD_URL", this.paramString);
		this.manager.activity.startService(localIntent);
	}
};
