/*
 * Holds one portfolio section with three name variants and integer flags, and tests its
 * locationType against three constants.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioSection implements Serializable {
    /**
     * These are the locationType values. Each is method tests one exact value, so a locationType
     * outside 0 to 2 makes all three return false.
     */
    public static final int LOCATION_TYPE_INSIDE = 0;
    public static final int LOCATION_TYPE_OUTSIDE = 1;
    public static final int LOCATION_TYPE_BOTH = 2;

    public int sectionID;
    public String sectionNameEng;
    public String sectionNameChi;
    public String sectionNameSChi;
    public int locationType;
    public int needApproval;
    public int defaultApprovalTeacherID;
    public int allowStudentInputHours;
    public int isStudentUpload;

    /**
     * Builds a placeholder with sectionID and needApproval set to -1. locationType keeps the int
     * default 0, so isInside returns true for the placeholder.
     */
    public static PortfolioSection dummy(String sectionNameEng) {
        PortfolioSection dummy = new PortfolioSection();
        dummy.sectionID = -1;
        dummy.needApproval = -1;
        dummy.sectionNameEng = sectionNameEng;
        return dummy;
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(sectionNameEng, sectionNameChi, sectionNameSChi);
    }

    public String getSectionNameEng() {
        return this.sectionNameEng;
    }

    public boolean isInside() {
        return locationType == LOCATION_TYPE_INSIDE;
    }

    public boolean isOutside() {
        return locationType == LOCATION_TYPE_OUTSIDE;
    }

    public boolean isBoth() {
        return locationType == LOCATION_TYPE_BOTH;
    }

    @Override
    public String toString() {
        return getName();
    }
}
