/*
 * ActiveAndroid table of course units, each with a code, a name and the courseID of its parent
 * course. Rows are added only by handleJson, which Courses.handleJson calls once per course inside
 * its own transaction after clearing this table.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name="CourseUnits")
public class CourseUnits extends Model {
    @Column(name = "courseUnitID", unique = true)
    public int courseUnitID;
    @Column(name = "courseID")
    public int courseID;
    @Column(name = "courseUnitCode")
    public String courseUnitCode;
    @Column(name = "courseUnitName")
    public String courseUnitName;

    /**
     * Appends rows without deleting any, because the caller clears the table beforehand.
     */
    public static void handleJson(JsonArray json ){

        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            CourseUnits cc = new CourseUnits();
            cc.courseUnitID = obj.get("courseUnitID").getAsInt();
            cc.courseID = obj.get("courseID").getAsInt();
            cc.courseUnitCode = obj.get("courseUnitCode").getAsString();
            cc.courseUnitName = obj.get("courseUnitName").getAsString();

            cc.save();
        }
    }
    public CourseUnits(){super();}
}
