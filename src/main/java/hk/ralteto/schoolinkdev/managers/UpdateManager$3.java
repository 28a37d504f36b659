package hk.ralteto.schoolinkdev.managers;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the given link through a VIEW intent when the user confirms the update dialog.
 */
public class UpdateManager$3 implements Runnable {
	public final UpdateManager manager;
	public final String paramString;

	public UpdateManager$3(UpdateManager paramUpdateManager, String paramString1)
	{
		this.manager = paramUpdateManager;
		this.paramString = paramString1;
	}

	@Override
	public void run()
	{
		// An unparsable or empty link leaves no handler, and startActivity then throws.
		Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.paramString));
		this.manager.activity.startActivity(localIntent);
	}
};
