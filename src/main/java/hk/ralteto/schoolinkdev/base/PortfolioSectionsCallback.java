/*
 * Handles the portfolio sections request. It keeps only sections marked for student upload, tells
 * the fragment the sections are loaded, and then, if one was kept, starts the approval-teacher
 * request for the selected section. ApprovalTeachersCallback carries the teacher results back into
 * the same fragment.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioSectionsCallback implements AppManager.GetJsonCallback {
    public final BasePortfolioFormFragment fragment;
    public PortfolioSectionsCallback(final BasePortfolioFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onData(JsonElement jsonElement) {
        JsonArray array = jsonElement.getAsJsonArray();

        for (int i = 0; i < array.size(); i++) {
            JsonObject json = array.get(i).getAsJsonObject();
            PortfolioSection section = APIHttpClient.parseObject(json, PortfolioSection.class);
            // The last kept section ends up selected. For sections A(1), B(0) and C(1), sections
            // becomes [A, C] and selectedSection is C.
            if (section.isStudentUpload == 1) {
                fragment.sections.add(section);
                fragment.selectedSection = section;
            }
        }

        fragment.onSectionsLoaded();

        // When no section was kept, no teacher request starts and approvalTeachers is left as it
        // was.
        if (fragment.selectedSection != null) {
            fragment.approvalTeachers = new ArrayList<>();
            PortfolioManager.getApprovalTeachers(fragment.selectedSection.sectionID,
                    new ApprovalTeachersCallback(fragment));
        }
    }
}
