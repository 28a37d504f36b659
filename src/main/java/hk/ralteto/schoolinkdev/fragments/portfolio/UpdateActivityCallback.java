package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * Handles the update response. Only a response whose "success" flag is true shows a dialog.
 */
public class UpdateActivityCallback implements AppManager.GetJsonCallback {
    public final PortfolioEditRequest fragment;

    public UpdateActivityCallback(PortfolioEditRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onData(JsonElement data) {
        // A null response is ignored.
        if (data != null) {
            System.out.println(data);
            // On success the progress indicator is hidden and a dialog is shown, and closing it
            // pops back. Failures and errors hide the progress indicator.
            if (data.getAsJsonObject().get("success").getAsBoolean()) {
                // The dialog and the progress change touch views, so they are posted to the UI
                // thread.
                this.fragment.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateActivityCallback.this.fragment.hideProgress();
                        UIHelpers.showMessageDialog(UpdateActivityCallback.this.fragment.getActivity(), R.string.portfolio_success, R.string.portfolio_form_save_success, new Runnable() {
                            @Override
                            public void run() {
                                UpdateActivityCallback.this.fragment.popFragment();
                            }
                        });
                    }
                });
            } else {
                // A false "success" hides the progress indicator on the calling thread and shows
                // no dialog.
                this.fragment.hideProgress();
            }
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // The dialog is shown before the progress indicator is hidden.
        UIHelpers.showNetworkErrorDialog(this.fragment.getActivity(), null);
        this.fragment.hideProgress();
    }
}
