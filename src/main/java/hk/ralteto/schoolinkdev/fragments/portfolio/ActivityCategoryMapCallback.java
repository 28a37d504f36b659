/*
 * Turns the category-map response for one activity into PortfolioCategoryRecord objects on the
 * edit fragment, then starts the roles request on the UI thread. It appends to the fragment's
 * categoryRecords list, so that list must already exist; onSectionsLoaded in PortfolioEditRequest
 * creates it just before sending this request. onError does nothing, so a failed request leaves
 * the roles request unsent.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.base.PortfolioRolesCallback;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryRecord;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class ActivityCategoryMapCallback implements AppManager.GetJsonCallback {
    public final PortfolioEditRequest fragment;

    public ActivityCategoryMapCallback(PortfolioEditRequest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onData(JsonElement data) {
        System.out.println(data);
        // The response must be a JSON array whose elements are objects, or getAsJsonArray and
        // getAsJsonObject throw.
        JsonArray categoryMapArray = data.getAsJsonArray();

        for (int i = 0; i < categoryMapArray.size(); i++) {
            PortfolioCategoryRecord pcr = APIHttpClient.parseObject(
                    categoryMapArray.get(i).getAsJsonObject(),
                    PortfolioCategoryRecord.class);
            this.fragment.categoryRecords.add(pcr);
        }

        this.fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCategoryMapCallback.this.fragment.roles = new ArrayList<>();
                PortfolioManager.getRoles(new PortfolioRolesCallback(ActivityCategoryMapCallback.this.fragment));
            }
        });
    }

    @Override
    public void onError(Exception e) {
    }
}
