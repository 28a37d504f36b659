/*
 * ActiveAndroid table of rooms, filled by handleJson from a JSON array during
 * CourseSemesters.handleJson and looked up by roomID from CourseScheduleMap.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name="CourseRooms")
public class CourseRooms extends Model {
    @Column(name = "roomID", unique = true)
    public int roomID;
    @Column(name = "roomName")
    public String roomName;
    @Column(name = "isEnabled")
    public boolean isEnabled;

    public static void handleJson(JsonArray json ){

        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            CourseRooms cr = new CourseRooms();
            cr.roomID = obj.get("roomID").getAsInt();
            cr.roomName = obj.get("roomName").getAsString();
            // The flag is read as a number and only 1 maps to true, so 0 and 2 both become false.
            cr.isEnabled = obj.get("isEnabled").getAsInt() == 1;

            cr.save();
        }
    }

    public CourseRooms(){super();}
}
