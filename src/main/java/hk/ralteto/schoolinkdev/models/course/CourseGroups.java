/*
 * ActiveAndroid table of course groups, each tying a group ID and name to a semester and a course
 * unit; handleJson fills it from a JSON array and runs inside the transaction of
 * CourseSemesters.handleJson.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name="courseGroup")
public class CourseGroups extends Model {
    @Column(name = "courseGroupID", unique = true)
    public int courseGroupID;
    @Column(name = "courseGroupName")
    public String courseGroupName;
    @Column(name = "courseSemesterID")
    public int courseSemesterID;
    @Column(name = "courseUnitID")
    public int courseUnitID;

    /**
     * Saves one row per array element; a missing key makes obj.get return null and the following
     * getAs call throw, and rows saved before that are kept only if the enclosing transaction
     * commits.
     */
    public static void handleJson(JsonArray json ){

        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            CourseGroups cg = new CourseGroups();
            cg.courseGroupID = obj.get("courseGroupID").getAsInt();
            cg.courseGroupName = obj.get("courseGroupName").getAsString();
            cg.courseSemesterID = obj.get("courseSemesterID").getAsInt();
            cg.courseUnitID = obj.get("courseUnitID").getAsInt();

            cg.save();
        }
    }
    public CourseGroups(){super();}

}
