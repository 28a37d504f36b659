/*
 * Holds one portfolio activity record as public fields, with three approval status strings and a
 * factory for placeholder entries.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

public class PortfolioRecord {
    /**
     * These are the possible approvalStatus values; nothing in this class checks the field against
     * them.
     */
    public static final String STATUS_PENDING_APPROVAL = "pendingApproval";
    public static final String STATUS_APPROVED = "approved";
    public static final String STATUS_REJECTED = "rejected";


    public int activityID;
    public int sectionID;
    public List<String> attachments;
    public int startYear;
    public int approvalTeacherID;
    /**
     * This is a boxed Double, so unlike the int fields it may be null instead of defaulting to 0.
     */
    public Double serviceHours;
    public String organization;
    public String activityNameChi;
    public String activityDescriptionChi;
    public String location;
    public String activityName;
    public String name;
    public String activityDescription;
    public int roleID;
    public String prizeNameEng;
    public String approvalStatus;
    public int endYear;
    public String endDate;
    public String prizeNameChi;

    public String getName() {
        return LanguageHelper.getLocalizedText(activityName, activityNameChi, activityNameChi);
    }

    /**
     * Builds a placeholder: activityID, startYear and endYear are set to -1 and the given text
     * goes into name.
     */
    public static PortfolioRecord dummy( String s) {
        PortfolioRecord dummy = new PortfolioRecord();
        dummy.activityID = -1;
        dummy.startYear =-1;
        dummy.endYear = -1;
        dummy.name = s;
        return dummy;
    }
}
