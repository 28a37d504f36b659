/*
 * ActiveAndroid table of courses that handleJson replaces wholesale from a JSON array, saving each
 * course and then its nested courseUnits array through CourseUnits.handleJson.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name="Courses")
public class Courses extends Model {
    @Column(name = "courseID", unique = true)
    public int courseID;
    @Column(name = "courseName")
    public String courseName;
    @Column(name = "isEnabled")
    public boolean isEnabled;

    public static void handleJson(JsonArray json ){
        // The transaction begins before the try, so the finally block has a transaction to end.
        // The deletes and all inserts share this transaction, so any parse failure rolls back the
        // deletes too and the old rows survive.
        ActiveAndroid.beginTransaction();
        try{
            // freshly updated
            new Delete().from(Courses.class).execute();
            new Delete().from(CourseUnits.class).execute();

            for(int i=0; i<json.size();i++){
                JsonObject obj = json.get(i).getAsJsonObject();

                Courses cc = new Courses();
                cc.courseID = obj.get("courseID").getAsInt();
                cc.courseName = obj.get("courseName").getAsString();
                // Only 1 maps to true.
                cc.isEnabled = obj.get("isEnabled").getAsInt() == 1;

                cc.save();

                CourseUnits.handleJson(obj.get("courseUnits").getAsJsonArray());
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
    public Courses(){super();}
}
