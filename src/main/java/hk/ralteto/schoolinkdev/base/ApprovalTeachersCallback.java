/*
 * Handles the approval-teacher lookup for a portfolio form. On success it takes the reply as a
 * JSON array, parses each element into a PortfolioApprovalTeacher and appends it to the fragment's
 * approvalTeachers list. On error it only prints the stack trace.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class ApprovalTeachersCallback implements AppManager.GetJsonCallback {
    public final BasePortfolioFormFragment fragment;
    public ApprovalTeachersCallback(final BasePortfolioFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();

    }

    @Override
    public void onData(JsonElement e) {
        System.out.println(e);
        JsonArray array = e.getAsJsonArray();

        for (int i = 0; i < array.size(); i++) {
            JsonObject json = array.get(i).getAsJsonObject();
            PortfolioApprovalTeacher teacher = APIHttpClient.parseObject(json, PortfolioApprovalTeacher.class);
            // The list must already exist: PortfolioSectionsCallback creates it just before it
            // starts this request.
            fragment.approvalTeachers.add(teacher);
        }
    }
}
