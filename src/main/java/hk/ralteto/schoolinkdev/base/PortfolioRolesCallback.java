/*
 * Handles the portfolio roles request. It parses each element of the JSON array into a
 * PortfolioRole, appends it to the fragment's roles list, hides progress and then rebuilds the
 * form descriptor on the UI thread. Errors are only printed, so progress stays visible and the
 * form is not rebuilt.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class PortfolioRolesCallback implements AppManager.GetJsonCallback {
        public final BasePortfolioFormFragment fragment;
        public PortfolioRolesCallback(final BasePortfolioFormFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onData(JsonElement e) {
            JsonArray array = e.getAsJsonArray();

            for (int i = 0; i < array.size(); i++) {
                JsonObject json = array.get(i).getAsJsonObject();
                PortfolioRole role = APIHttpClient.parseObject(json, PortfolioRole.class);
                // fragment.roles must already be a list here, since this callback only appends to
                // it.
                fragment.roles.add(role);
            }

            fragment.hideProgress();
            // The rebuild runs after every role is added, so the new descriptor sees the complete
            // list. runOnUiThread drops it if the fragment is detached.
            fragment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.createDescriptor();
                }
            });
        }
    }
