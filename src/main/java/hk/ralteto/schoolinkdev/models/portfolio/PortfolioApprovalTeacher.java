/*
 * Holds an approval teacher's ID and three name variants. getName passes the names to
 * LanguageHelper, and toString returns that result, so printing the object shows the chosen name.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioApprovalTeacher implements Serializable {
    public int teacherID;
    public String teacherNameEng;
    public String teacherNameChi;
    public String teacherNameSChi;

    public String getName() {
        return LanguageHelper.getLocalizedText(teacherNameEng, teacherNameChi, teacherNameSChi);
    }

    @Override
    public String toString() {
        return getName();
    }
}
