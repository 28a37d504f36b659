/*
 * Holds a portfolio role with English and Chinese names.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioRole implements Serializable {
    public int roleID;
    public String roleNameEng;
    public String roleNameChi;

    /**
     * Returns roleNameChi only when LanguageHelper.isChinese holds and isNotEmpty accepts that
     * name; otherwise returns roleNameEng.
     */
    public String getName() {
        if (LanguageHelper.isChinese() && LanguageHelper.isNotEmpty(roleNameChi))
            return roleNameChi;
        return roleNameEng;
    }

    @Override
    public String toString() {
        return getName();
    }
}
