package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;

/**
 * Holds the activity used for version lookup, dialogs and launching the store or download link.
 */
public class UpdateManager {
	public BaseActionBarActivity activity;

	public UpdateManager(BaseActionBarActivity paramBaseActionBarActivity)
	{
		this.activity = paramBaseActionBarActivity;
	}
}
