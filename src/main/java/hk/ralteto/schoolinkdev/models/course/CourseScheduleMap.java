/*
 * Serializable link from a schedule slot to a course group and a room, resolving each ID to its
 * stored row through CallbackNotifier.selectFrom queries on the CourseGroups and CourseRooms
 * tables.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import java.io.Serializable;

public class CourseScheduleMap implements Serializable {
    public int mapID;
    public int courseScheduleID;
    public int courseGroupID;
    public int roomID;

    public CourseGroups getCourseGroup(){
        return CallbackNotifier.selectFrom(CourseGroups.class).where("courseGroupID = ?",this.courseGroupID).executeSingle();
    }

    public CourseRooms getCourseRooms(){
        return CallbackNotifier.selectFrom(CourseRooms.class).where("roomID = ?",this.roomID).executeSingle();
    }
}
