/*
 * Holds a portfolio category with three name variants and a ticked flag that starts false and is
 * changed through setTicked. toString returns the name chosen by LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioCategoryType implements Serializable {
    public int categoryID;
    public String categoryNameEng;
    public String categoryNameChi;
    public String categoryNameSChi;
    public boolean ticked = false;

    /**
     * Placeholder with categoryID -1 and s as its English name; the two Chinese name fields stay
     * null.
     */
    public static PortfolioCategoryType dummy(String s) {
        PortfolioCategoryType dummy = new PortfolioCategoryType();
        dummy.categoryID = -1;
        dummy.categoryNameEng = s;
        return dummy;
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(categoryNameEng, categoryNameChi, categoryNameSChi);
    }

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }

    @Override
    public String toString() {
        return getName();
    }
}
