/*
 * Serializable mentor group with its ID, name, customer and a list of member users; MentorUsers is
 * a non-static inner class, so each instance is tied to an enclosing MentorGroup.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.ArrayList;

public class MentorGroup implements Serializable{
    public class MentorUsers implements Serializable{
        public int userID;
        public String nameEng;
        public String nameChi;
        public String nameSChi;
        public String username;
        public String preferredLanguage;
        public int userTypeID;
    }

    public int customerID;
    public int mentorGroupID;
    public String mentorGroupName;
    public ArrayList<MentorUsers> students;
}
