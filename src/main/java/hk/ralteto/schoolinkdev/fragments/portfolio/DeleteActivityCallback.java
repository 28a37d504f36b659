/*
 * Handles the delete response. When its "success" field is true, a success dialog is shown, and
 * closing that dialog switches to PortfolioMainFragment. A false flag or an error leaves the
 * screen unchanged and shows no message.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

public class DeleteActivityCallback implements AppManager.GetJsonCallback {
    public final PortfolioEditRequest fragment;

    public DeleteActivityCallback(PortfolioEditRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onData(JsonElement data) {
        // The response must be a JSON object holding a boolean "success"; Gson's get returns null
        // for a missing member, and the call then throws.
        if (data.getAsJsonObject().get("success").getAsBoolean()) {
            UIHelpers.showMessageDialog(this.fragment.getActivity(), R.string.portfolio_success, R.string.portfolio_delete_success, new Runnable() {
                @Override
                public void run() {
                    DeleteActivityCallback.this.fragment.switchFragment(new PortfolioMainFragment());
                }
            });
        }
    }

    @Override
    public void onError(Exception e) {
    }
}
