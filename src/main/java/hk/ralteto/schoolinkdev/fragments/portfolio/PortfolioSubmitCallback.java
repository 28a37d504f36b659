package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * Handles the server reply to a new activity request. A reply whose success field is true
 * hides the progress and returns to the portfolio main screen; any other reply or an error hides
 * the progress, and an error also shows the network error dialog.
 */
public class PortfolioSubmitCallback implements AppManager.GetJsonCallback {
    public final PortfolioNewRequest fragment;

    public PortfolioSubmitCallback(PortfolioNewRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception e) {
        // Errors are printed, the progress indicator is hidden and the user sees a network error.
        System.out.print(e);
        fragment.hideProgress();
        UIHelpers.showNetworkErrorDialog(fragment.getActivity(), null);
    }

    @Override
    public void onData(JsonElement data) {
        System.out.println(data);
        if (data != null) {
            JsonObject obj = data.getAsJsonObject();
            obj.getAsJsonObject("data");
            boolean success = obj.get("success")
                    .getAsBoolean();

            if (success) {
                fragment.hideProgress();
                UIHelpers.showMessageDialog(fragment.getActivity(), R.string.portfolio_success, R.string.portfolio_form_save_success, new Runnable() {
                    @Override
                    public void run() {
                        fragment.switchFragment(new PortfolioMainFragment());
                    }
                });
            } else
                fragment.hideProgress();
        }
    }
}
