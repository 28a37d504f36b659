package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * Handles the server reply to a new activity request. Only a reply whose success field is true
 * hides the progress and returns to the portfolio main screen.
 */
public class PortfolioSubmitCallback implements AppManager.GetJsonCallback {
    public final PortfolioNewRequest fragment;

    public PortfolioSubmitCallback(PortfolioNewRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception e) {
        // Errors are only printed, so the progress indicator stays up and the user sees no
        // message.
        System.out.print(e);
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
            }
        }
    }
}
