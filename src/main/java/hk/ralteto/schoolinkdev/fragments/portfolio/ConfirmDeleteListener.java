/*
 * Handles the confirm button of the delete dialog: closes the dialog and sends a delete request
 * for the fragment's activity, which DeleteActivityCallback answers.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.DialogInterface;

import hk.ralteto.schoolinkdev.managers.PortfolioManager;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final PortfolioEditRequest fragment;

    public ConfirmDeleteListener(PortfolioEditRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The request path is the activity ID with a leading slash, e.g. activityId "42" gives
        // "/42".
        String activityToDelete = "/" + this.fragment.activityId;
        this.fragment.showProgress(false);
        PortfolioManager.deleteActivity(activityToDelete, new DeleteActivityCallback(this.fragment));
        // Runs as soon as deleteActivity returns, not from DeleteActivityCallback.
        this.fragment.hideProgress();
    }
}
