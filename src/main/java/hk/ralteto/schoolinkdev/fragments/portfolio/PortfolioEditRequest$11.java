package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.DialogInterface;

import hk.ralteto.schoolinkdev.managers.PortfolioManager;

public class PortfolioEditRequest$11 implements DialogInterface.OnClickListener {
    public final PortfolioEditRequest fragment;

    public PortfolioEditRequest$11(PortfolioEditRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The id is passed as a path segment with a leading slash.
        String activityToDelete = "/" + this.fragment.activityId;
        this.fragment.showProgress(false);
        PortfolioManager.deleteActivity(activityToDelete, new PortfolioEditRequest$10(this.fragment));
        // hideProgress runs as soon as the request is sent, not when the response arrives.
        this.fragment.hideProgress();
    }
}
