/*
 * ActiveAndroid table of timed periods belonging to a timetable day; rows come from handleJson,
 * which TimetableDays.handleJson runs for each day, and findPeriods lists one day's periods.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

@Table(name="TimetablePeriods")
public class TimetablePeriods extends Model {
    @Column(name = "periodID", unique = true)
    public int periodID;
    @Column(name = "dayID")
    public int dayID;
    @Column(name = "periodName")
    public String periodName;
    @Column(name = "periodType")
    public String periodType;
    @Column(name = "startTime")
    public String startTime;
    @Column(name = "endTime")
    public String endTime;
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    public static List<TimetablePeriods> findPeriods(int dayID){
        // endTime is text, so ascending order follows clock order only when every value uses the
        // same zero-padded format; for example, 09:00 sorts before 10:30.
        return CallbackNotifier.selectFrom(TimetablePeriods.class).where("dayID = ?",dayID).orderBy("endTime ASC").execute();
    }

    /**
     * Every listed key must be present; a missing one makes obj.get return null and the getAs call
     * throw.
     */
    public static void handleJson(JsonArray json ){
        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            TimetablePeriods tp = new TimetablePeriods();
            tp.periodID = obj.get("periodID").getAsInt();
            tp.dayID = obj.get("dayID").getAsInt();
            tp.periodName = obj.get("periodName").getAsString();
            tp.periodType = obj.get("periodType").getAsString();
            tp.startTime = obj.get("startTime").getAsString();
            tp.endTime = obj.get("endTime").getAsString();

            tp.save();
        }
    }

    public TimetablePeriods(){super();}
}
