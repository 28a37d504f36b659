/*
 * Serializable record of one student in a class, with user ID, class number and names in three
 * languages; getName picks one through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.account;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class ClassStudents implements Serializable {

    public int userID;

    public String classNumber;

    public String nameEng;

    public String nameChi;

    public String nameSChi;

    public String getName() {
        return LanguageHelper.getLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

}
