/*
 * Replacement for the school's server (which can't be had): the /api endpoints of the modules -
 * calendar, albums, contact records, emergency, attendance, course, classes, booking and
 * portfolio - over the in-memory state of SchoolApi.
 */
package schoolserver;

import static schoolserver.Store.array;
import static schoolserver.Store.gi;
import static schoolserver.Store.gs;
import static schoolserver.Store.idsHas;
import static schoolserver.Store.json;
import static schoolserver.Store.ok;
import static schoolserver.Store.parseJson;
import static schoolserver.Store.pick;
import static schoolserver.Store.without;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import schoolserver.Store.HttpError;
import schoolserver.Store.Part;
import schoolserver.Store.Req;

class SchoolModules {

    static final String NO_TIME = "00-00-00 00:00:00";

    final SchoolApi s;

    SchoolModules(SchoolApi s) {
        this.s = s;
        s.on("getCalendars", r -> ok(array(sortedBy(s.rows("calendars"), "calendarDate"))));
        // albums
        s.on("getFolders", r -> ok(folders(0)));
        s.on("getAlbums", this::albums);
        s.on("getPhotos", r -> ok(array(s.where("photos", p -> gi(p, "albumID") == r.i("albumID")))));
        // contact records and emergency
        s.on("contactGetRecords", this::contactRecords);
        s.on("contactSubmitRecord", this::contactSubmit);
        s.on("contactMarkRecord", this::contactMark);
        s.on("acknowledgeEmergencyRecord", this::acknowledgeEmergency);
        // attendance
        s.on("getCheckInRecords", r -> ok(array(sortedBy(s.where("checkInRecords", c -> gi(c, "userID") == r.i("userID")
                && gs(c, "checkInDate").compareTo(r.s("startDate", "")) >= 0
                && gs(c, "checkInDate").compareTo(r.s("endDate", "9999")) <= 0), "checkInDate"))));
        s.on("getLessonsList", this::lessons);
        s.on("getAttendanceSetting", r -> ok(s.obj("attendanceSetting")));
        s.on("getAwayOptions", r -> ok(json("canView", s.can(s.user(r.i("userID")), "canMarkAttendance"))));
        // course
        s.on("getActiveSemester", r -> ok(s.obj("activeSemester")));
        s.on("getAllCourses", r -> ok(s.arr("courses")));
        s.on("getCourseSchedules", this::courseSchedules);
        s.on("getCourseAttendances", this::courseAttendances);
        s.on("saveCourseAttendances", this::saveCourseAttendances);
        s.on("getAttendanceReport", this::studentReport);
        s.on("getAttendanceReportTeacher", this::teacherReport);
        s.on("getMentorGroups", this::mentorGroups);
        s.on("getClasses", r -> ok(s.arr("classes")));
        s.on("getClassStudents", this::classStudents);
        // booking
        s.on("getPendingBookings", this::pendingBookings);
        s.on("getBookingPages", r -> ok(array(s.sorted("bookingPages", "sortOrder"))));
        s.on("getBookingSemester", r -> ok(s.obj("bookingSemester")));
        s.on("getBookingTimetableDays", r -> ok(s.arr("bookingTimetableDays")));
        s.on("getBookableResourceTypes", r -> ok(s.arr("bookableResourceTypes")));
        s.on("getBookingPeriods", r -> ok(s.arr("bookingPeriods")));
        s.on("getBookableResources", this::bookableResources);
        s.on("saveBookingRequests", this::saveBookingRequests);
        // portfolio
        s.on("getPortfolioYears", r -> ok(s.arr("portfolioYears")));
        s.on("getPortfolioActivities", r -> ok(array(s.where("SLPActivities", a -> gi(a, "userID") == r.i("userID")
                && gi(a, "startYear") == r.i("year")))));
        s.on("getPortfolioApprovalTeachers", r -> ok(s.arr("portfolioApprovalTeachers")));
        s.on("getPortfolioRecordCount", this::portfolioRecordCount);
        s.on("getPortfolioTemplates", r -> ok(s.arr("portfolioTemplates")));
        s.on("getPortfolioPages", r -> ok(array(s.sorted("portfolioPages", "sortOrder"))));
        s.on("createPortfolioActivity", r -> savePortfolioActivity(r, null));
        s.on("updatePortfolioActivity", r -> savePortfolioActivity(r, r.i("activityID")));
    }

    static List<JsonObject> sortedBy(List<JsonObject> list, String key) {
        list.sort(Comparator.comparing(o -> gs(o, key)));
        return list;
    }

    // ------------------------------------------------------------------ albums

    /** The folder tree under parentID (0 = top); every level carries albumFolders. */
    JsonArray folders(int parentID) {
        JsonArray out = new JsonArray();
        for (JsonObject f : s.where("albumFolders", f -> gi(f, "parentFolderID") == parentID)) {
            JsonObject copy = f.deepCopy();
            copy.add("albumFolders", folders(gi(f, "folderID")));
            out.add(copy);
        }
        return out;
    }

    /** The published albums, of one folder when folderID is given. */
    Object albums(Req r) {
        Integer folderID = r.optInt("folderID");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : s.rows("photoAlbums")) {
            if (gi(a, "published") == 1 && (folderID == null || gi(a, "folderID") == folderID)) {
                JsonObject one = pick(a, "albumID", "albumName", "description", "albumImage", "allowDownload");
                one.addProperty("allowDownload", gi(a, "allowDownload"));
                one.addProperty("description", gs(a, "description"));
                out.add(one);
            }
        }
        return ok(array(out));
    }

    // ------------------------------------------------------------------ contact records

    JsonObject recordJson(JsonObject rec) {
        JsonObject out = rec.deepCopy();
        JsonObject related = s.row("users", "userID", gi(rec, "relatedUserID"));
        out.addProperty("relatedUser", related == null ? "" : gs(related, "nameEng"));
        return out;
    }

    /** All records for users who may view them; else those the user sent or that are about it or its children. */
    Object contactRecords(Req r) {
        JsonObject u = s.user(r.i("userID"));
        boolean viewer = s.can(u, "canViewContactRecord");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : sortedBy(s.rows("contactRecords"), "lastUpdateTime")) {
            if (viewer || gi(rec, "submitUserID") == gi(u, "userID") || s.mayActFor(u, gi(rec, "relatedUserID"))) {
                out.add(recordJson(rec));
            }
        }
        return ok(array(out));
    }

    /** 403: not allowed or wrong password; 500: the student has no class. */
    Object contactSubmit(Req r) {
        JsonObject u = s.user(r.i("ContactRecords[submitUserID]"));
        int relatedID = r.i("ContactRecords[relatedUserID]");
        if (!s.can(u, "canCreateContactRecord") || !s.mayActFor(u, relatedID)) {
            throw new HttpError(403, "Not allowed to send a record for this user");
        }
        String password = r.s("password", "");
        if (!password.isEmpty() && !password.equals(Store.sha256("")) && !password.equals(gs(u, "passwordHash"))) {
            throw new HttpError(403, "Wrong password");
        }
        if (gi(s.user(relatedID), "classID") == 0) {
            throw new HttpError(500, "The student has no class");
        }
        String content = r.s("ContactRecords[content]", "").trim();
        Part file = r.file("ContactRecords[attachmentFile]");
        if (content.isEmpty() && file == null) {
            throw new HttpError(400, "Empty record");
        }
        JsonObject rec = json("recordID", s.nextId("contactRecords", "recordID"), "submitUserID", gi(u, "userID"),
                "relatedUserID", relatedID, "content", content, "attachmentFile", file == null ? "" : s.saveUpload("contact", file),
                "lastUpdateTime", s.stamp(), "readTime", null, "readUserID", 0);
        s.arr("contactRecords").add(rec);
        return ok(recordJson(rec));
    }

    Object contactMark(Req r) {
        JsonObject u = s.user(r.i("userID"));
        JsonObject rec = s.need("contactRecords", "recordID", r.i("recordID"));
        if (!s.can(u, "canViewContactRecord")) {
            throw new HttpError(403, "Not allowed to mark records");
        }
        if (gs(rec, "readTime").isEmpty()) {
            rec.addProperty("readTime", s.stamp());
            rec.addProperty("readUserID", gi(u, "userID"));
            rec.addProperty("lastUpdateTime", gs(rec, "readTime"));
        }
        return ok(json("readTime", gs(rec, "readTime"), "readUserID", gi(rec, "readUserID")));
    }

    Object acknowledgeEmergency(Req r) {
        int userID = s.user(r.i("userID")).get("userID").getAsInt();
        JsonObject rec = s.need("emergencyRecords", "recordID", r.i("recordID"));
        if (!rec.has("acknowledgements")) {
            rec.add("acknowledgements", new JsonArray());
        }
        boolean known = false;
        for (JsonElement a : rec.getAsJsonArray("acknowledgements")) {
            known |= gi(a.getAsJsonObject(), "userID") == userID;
        }
        if (!known) {
            rec.getAsJsonArray("acknowledgements").add(json("userID", userID, "time", s.stamp()));
        }
        return ok();
    }

    // ------------------------------------------------------------------ attendance

    /** The teacher's lessons on the weekdays they fall on, for one date. */
    Object lessons(Req r) {
        int userID = r.i("userID");
        String date = r.s("date", "");
        String day = weekday(date);
        JsonArray out = new JsonArray();
        for (JsonObject l : s.where("lessons", l -> gi(l, "userID") == userID
                && Arrays.asList(gs(l, "weekDays").split(",")).contains(day))) {
            out.add(json("name", gs(l, "name"), "period", l.get("period").deepCopy(),
                    "get", json("groupID", gi(l, "groupID"), "date", date, "periodTime", gs(l, "periodTime"))));
        }
        return ok(out);
    }

    static String weekday(String date) {
        try {
            return LocalDate.parse(date).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad date " + date);
        }
    }

    // ------------------------------------------------------------------ course

    List<JsonObject> semesterList(String name) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject semester = s.obj("activeSemester");
        if (semester.has(name)) {
            semester.getAsJsonArray(name).forEach(e -> out.add(e.getAsJsonObject()));
        }
        return out;
    }

    JsonObject semesterRow(String name, String key, int id) {
        for (JsonObject o : semesterList(name)) {
            if (gi(o, key) == id) {
                return o;
            }
        }
        throw new HttpError(404, "No " + key + " " + id);
    }

    JsonObject period(int periodID) {
        for (JsonObject t : semesterList("timetables")) {
            for (JsonElement d : t.getAsJsonArray("timetableDays")) {
                for (JsonElement p : d.getAsJsonObject().getAsJsonArray("timetablePeriods")) {
                    if (gi(p.getAsJsonObject(), "periodID") == periodID) {
                        return p.getAsJsonObject();
                    }
                }
            }
        }
        return new JsonObject();
    }

    JsonObject unit(int courseUnitID) {
        for (JsonObject c : s.rows("courses")) {
            for (JsonElement u : c.getAsJsonArray("courseUnits")) {
                if (gi(u.getAsJsonObject(), "courseUnitID") == courseUnitID) {
                    return u.getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    JsonObject attendance(int mapID, int calendarID, int userID) {
        for (JsonObject a : s.rows("courseAttendances")) {
            if (gi(a, "mapID") == mapID && gi(a, "calendarID") == calendarID && gi(a, "userID") == userID) {
                return a;
            }
        }
        return null;
    }

    boolean inGroup(JsonObject group, int userID) {
        return gi(group, "teacherID") == userID || idsHas(group, "studentIDs", userID);
    }

    /** The maps of the schedules asked for that the user teaches or takes; a student's own flag as "attendance". */
    Object courseSchedules(Req r) {
        int userID = r.i("userID");
        int calendarID = r.i("calendarID");
        List<Integer> scheduleIDs = r.ints("scheduleIDs");
        JsonArray out = new JsonArray();
        for (JsonObject map : s.rows("courseScheduleMaps")) {
            JsonObject group = semesterRow("courseGroups", "courseGroupID", gi(map, "courseGroupID"));
            if (!scheduleIDs.contains(gi(map, "courseScheduleID")) || !inGroup(group, userID)) {
                continue;
            }
            JsonObject unit = unit(gi(group, "courseUnitID"));
            JsonObject one = pick(map, "mapID", "courseScheduleID", "courseGroupID", "roomID", "markAllowed");
            one.add("courseGroup", json("courseGroupName", gs(group, "courseGroupName")));
            one.add("room", json("roomName", gs(semesterRow("courseRooms", "roomID", gi(map, "roomID")), "roomName")));
            one.add("courseUnit", json("courseUnitCode", gs(unit, "courseUnitCode"), "courseUnitName", gs(unit, "courseUnitName")));
            JsonObject own = attendance(gi(map, "mapID"), calendarID, userID);
            if (own != null) {
                one.addProperty("attendance", gi(own, "attendanceFlag"));
            }
            out.add(one);
        }
        return ok(out);
    }

    /** Every student of the map's group with the flag taken for that date (0 = normal when none). */
    Object courseAttendances(Req r) {
        JsonObject map = s.need("courseScheduleMaps", "mapID", r.i("courseScheduleMapID"));
        int calendarID = r.i("calendarID");
        JsonObject group = semesterRow("courseGroups", "courseGroupID", gi(map, "courseGroupID"));
        JsonArray out = new JsonArray();
        for (JsonElement id : group.getAsJsonArray("studentIDs")) {
            JsonObject u = s.user(id.getAsInt());
            JsonObject a = attendance(gi(map, "mapID"), calendarID, id.getAsInt());
            JsonObject one = pick(u, "userID", "nameEng", "nameChi", "nameSChi", "userPic");
            one.addProperty("semesterCalendarID", Integer.toString(calendarID));
            one.addProperty("attendanceFlag", a == null ? 0 : gi(a, "attendanceFlag"));
            one.addProperty("recordTime", a == null ? NO_TIME : gs(a, "recordTime"));
            out.add(one);
        }
        return ok(out);
    }

    /**
     * courseScheduleMapID (or mapID), calendarID and the flags as attendances = JSON
     * [{"userID":n,"attendanceFlag":n}] or as attendances[<userID>]=flag fields.
     */
    Object saveCourseAttendances(Req r) {
        Integer mapID = r.optInt("courseScheduleMapID") != null ? r.optInt("courseScheduleMapID") : r.optInt("mapID");
        JsonObject map = s.need("courseScheduleMaps", "mapID", mapID == null ? 0 : mapID);
        int calendarID = r.i("calendarID");
        semesterRow("semesterCalendars", "calendarID", calendarID);
        if (!map.get("markAllowed").getAsBoolean()) {
            throw new HttpError(403, "Attendance taking is closed for this period");
        }
        JsonObject group = semesterRow("courseGroups", "courseGroupID", gi(map, "courseGroupID"));
        JsonArray flags = new JsonArray();
        if (r.s("attendances") != null) {
            flags = parseJson(r.s("attendances"), "attendances").getAsJsonArray();
        }
        for (Map.Entry<String, List<String>> f : r.fields.entrySet()) {
            if (f.getKey().matches("attendances\\[\\d+]")) {
                flags.add(json("userID", Integer.parseInt(f.getKey().replaceAll("\\D", "")), "attendanceFlag", Integer.parseInt(f.getValue().get(0))));
            }
        }
        if (flags.size() == 0) {
            throw new HttpError(400, "No attendances");
        }
        String now = s.stamp();
        for (JsonElement e : flags) {
            int userID = gi(e.getAsJsonObject(), "userID");
            int flag = gi(e.getAsJsonObject(), "attendanceFlag");
            if (!idsHas(group, "studentIDs", userID) || flag < -1 || flag > 3) {
                throw new HttpError(400, "Bad attendance for user " + userID);
            }
            JsonObject a = attendance(mapID, calendarID, userID);
            if (a == null) {
                a = json("mapID", mapID, "calendarID", calendarID, "userID", userID);
                s.arr("courseAttendances").add(a);
            }
            a.addProperty("attendanceFlag", flag);
            a.addProperty("recordTime", now);
        }
        return ok();
    }

    /** One lesson: a map of the group on a semester date of its schedule's day. */
    static class Lesson {
        JsonObject map;
        JsonObject calendar;
        JsonObject period;
    }

    List<Lesson> lessonsOf(JsonObject group, boolean upToToday) {
        String today = LocalDate.now().toString();
        List<Lesson> out = new ArrayList<>();
        for (JsonObject map : s.where("courseScheduleMaps", m -> gi(m, "courseGroupID") == gi(group, "courseGroupID"))) {
            JsonObject schedule = semesterRow("courseSchedules", "courseScheduleID", gi(map, "courseScheduleID"));
            for (JsonObject cal : semesterList("semesterCalendars")) {
                if (gi(cal, "dayID") == gi(schedule, "dayID") && gi(cal, "timetableID") == gi(schedule, "timetableID")
                        && (!upToToday || gs(cal, "calendarDate").compareTo(today) <= 0)) {
                    Lesson l = new Lesson();
                    l.map = map;
                    l.calendar = cal;
                    l.period = period(gi(schedule, "periodID"));
                    out.add(l);
                }
            }
        }
        out.sort(Comparator.comparing(l -> gs(l.calendar, "calendarDate")));
        return out;
    }

    static double percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 1000.0 / whole) / 10.0;
    }

    JsonObject lessonFields(Lesson l) {
        String date = gs(l.calendar, "calendarDate");
        return json("date", date, "month", date.length() >= 7 ? date.substring(0, 7) : date,
                "periodName", gs(l.period, "periodName"), "periodStartTime", gs(l.period, "startTime"));
    }

    /** A student's course groups with the flags taken so far (punctual = 0, late = 1). */
    Object studentReport(Req r) {
        int userID = s.user(r.i("userID")).get("userID").getAsInt();
        JsonArray groups = new JsonArray();
        for (JsonObject group : semesterList("courseGroups")) {
            if (!idsHas(group, "studentIDs", userID)) {
                continue;
            }
            int punctual = 0;
            int late = 0;
            JsonArray records = new JsonArray();
            List<Lesson> current = lessonsOf(group, true);
            for (Lesson l : current) {
                JsonObject a = attendance(gi(l.map, "mapID"), gi(l.calendar, "calendarID"), userID);
                if (a != null) {
                    int flag = gi(a, "attendanceFlag");
                    punctual += flag == 0 ? 1 : 0;
                    late += flag == 1 ? 1 : 0;
                    JsonObject rec = lessonFields(l);
                    rec.addProperty("attendanceFlag", flag);
                    records.add(rec);
                }
            }
            int total = lessonsOf(group, false).size();
            JsonObject unit = unit(gi(group, "courseUnitID"));
            JsonObject g = json("courseGroupID", gi(group, "courseGroupID"), "courseUnitID", gi(group, "courseUnitID"),
                    "courseSemesterID", gi(group, "courseSemesterID"), "courseUnitCode", gs(unit, "courseUnitCode"),
                    "courseUnitName", gs(unit, "courseUnitName"), "courseGroupName", gs(group, "courseGroupName"),
                    "totalLessonCount", total, "lateCount", late, "punctualCount", punctual,
                    "currentPercentage", percent(punctual + late, current.size()), "currentLessonCount", current.size(),
                    "totalPercentage", percent(punctual + late, total), "courseAttendances", records);
            groups.add(g);
        }
        return ok(json("courseGroups", groups));
    }

    /** A teacher's course groups, lesson by lesson so far. */
    Object teacherReport(Req r) {
        int userID = s.user(r.i("userID")).get("userID").getAsInt();
        JsonArray groups = new JsonArray();
        for (JsonObject group : semesterList("courseGroups")) {
            if (gi(group, "teacherID") != userID) {
                continue;
            }
            int students = group.getAsJsonArray("studentIDs").size();
            int punctual = 0;
            int late = 0;
            JsonArray lessons = new JsonArray();
            List<Lesson> current = lessonsOf(group, true);
            for (Lesson l : current) {
                int p = 0;
                int lt = 0;
                for (JsonElement id : group.getAsJsonArray("studentIDs")) {
                    JsonObject a = attendance(gi(l.map, "mapID"), gi(l.calendar, "calendarID"), id.getAsInt());
                    p += a != null && gi(a, "attendanceFlag") == 0 ? 1 : 0;
                    lt += a != null && gi(a, "attendanceFlag") == 1 ? 1 : 0;
                }
                punctual += p;
                late += lt;
                JsonObject one = lessonFields(l);
                one.addProperty("lessonStudentCount", students);
                one.addProperty("lessonPercentage", percent(p + lt, students));
                one.addProperty("lessonLateCount", lt);
                one.addProperty("lessonPunctualCount", p);
                one.addProperty("calendarID", gs(l.calendar, "calendarID"));
                one.addProperty("mapID", gs(l.map, "mapID"));
                lessons.add(one);
            }
            int total = lessonsOf(group, false).size();
            JsonObject unit = unit(gi(group, "courseUnitID"));
            groups.add(json("courseGroupID", gs(group, "courseGroupID"), "courseUnitName", gs(unit, "courseUnitName"),
                    "courseGroupName", gs(group, "courseGroupName"), "studentCount", students,
                    "currentLessonCount", current.size(), "currentPercentage", percent(punctual + late, current.size() * students),
                    "totalLessonCount", total, "totalPercentage", percent(punctual + late, total * students),
                    "punctualCount", punctual, "lateCount", late, "lessons", lessons));
        }
        return ok(json("courseGroups", groups));
    }

    Object mentorGroups(Req r) {
        int userID = r.i("userID");
        JsonArray out = new JsonArray();
        for (JsonObject g : s.where("mentorGroups", g -> gi(g, "mentorUserID") == userID)) {
            JsonArray students = new JsonArray();
            for (JsonElement id : g.getAsJsonArray("studentIDs")) {
                students.add(pick(s.user(id.getAsInt()), "userID", "nameEng", "nameChi", "nameSChi", "username",
                        "preferredLanguage", "userTypeID"));
            }
            JsonObject one = pick(g, "customerID", "mentorGroupID", "mentorGroupName");
            one.add("students", students);
            out.add(one);
        }
        return ok(json("mentorGroups", out));
    }

    Object classStudents(Req r) {
        int classID = s.need("classes", "classID", r.i("classID")).get("classID").getAsInt();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : sortedBy(s.where("users", u -> gi(u, "classID") == classID), "classNumber")) {
            out.add(pick(u, "userID", "classNumber", "nameEng", "nameChi", "nameSChi"));
        }
        return ok(array(out));
    }

    // ------------------------------------------------------------------ booking

    /** Requests awaiting approval, for booking managers only. */
    Object pendingBookings(Req r) {
        int userID = r.i("userID");
        if (!idsHas(s.db, "bookingManagers", userID)) {
            return Store.fail("Not a booking manager");
        }
        return ok(array(s.where("bookingRequests", b -> gs(b, "status").equals("pending"))));
    }

    JsonObject bookingForm(Req r, String field) {
        JsonElement form = parseJson(r.s(field, ""), field);
        if (!form.isJsonObject()) {
            throw new HttpError(400, "Bad " + field);
        }
        return form.getAsJsonObject();
    }

    /** Start and end time of a form: from its periods (timeType 1) or its times. */
    String[] bookingTimes(JsonObject f) {
        if (gi(f, "timeType") == 1) {
            JsonObject start = s.need("bookingPeriods", "periodID", gi(f, "startPeriodID"));
            JsonObject end = s.need("bookingPeriods", "periodID", gi(f, "endPeriodID"));
            return new String[] {gs(start, "startTime"), gs(end, "endTime")};
        }
        if (gs(f, "startTime").isEmpty() || gs(f, "endTime").compareTo(gs(f, "startTime")) <= 0) {
            throw new HttpError(400, "Bad times");
        }
        return new String[] {gs(f, "startTime"), gs(f, "endTime")};
    }

    JsonObject timetableDay(String date) {
        for (JsonObject d : s.rows("bookingTimetableDays")) {
            for (JsonElement c : d.getAsJsonArray("calendars")) {
                if (gs(c.getAsJsonObject(), "calendarDate").equals(date)) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The dates a form asks for: one, consecutive days, or recurring by weekdays or cycle days. */
    List<String> bookingDates(JsonObject f) {
        LocalDate start;
        try {
            start = LocalDate.parse(gs(f, "calendarDate"));
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad calendarDate");
        }
        List<String> out = new ArrayList<>();
        if (f.has("isRecurring") && f.get("isRecurring").getAsBoolean()) {
            String until = gs(f, "repeatUntil").equals("endOfSemester") ? gs(s.obj("bookingSemester"), "endDate") : gs(f, "repeatEndDate");
            LocalDate end;
            try {
                end = LocalDate.parse(until.length() > 10 ? until.substring(0, 10) : until);
            } catch (RuntimeException e) {
                throw new HttpError(400, "Bad repeat end date");
            }
            List<String> days = Arrays.asList(gs(f, "weekDayTypes").split(","));
            List<String> cycleDays = Arrays.asList(gs(f, "cycleDays").split(","));
            for (LocalDate d = start; !d.isAfter(end) && out.size() < 366; d = d.plusDays(1)) {
                JsonObject day = timetableDay(d.toString());
                if (days.contains(weekday(d.toString())) || day != null && cycleDays.contains(gs(day, "cycleDayKey"))) {
                    out.add(d.toString());
                }
            }
        } else if (f.has("isConsecutive") && f.get("isConsecutive").getAsBoolean()) {
            for (int i = 0; i < Math.max(1, gi(f, "consecutiveDays")); i++) {
                out.add(start.plusDays(i).toString());
            }
        } else {
            out.add(start.toString());
        }
        return out;
    }

    /** An approved or pending request for the resource on the date whose times overlap. */
    JsonObject conflict(int resourceID, String date, String[] times) {
        for (JsonObject b : s.rows("bookingRequests")) {
            if (gi(b, "resourceID") == resourceID && gs(b, "calendarDate").equals(date) && !gs(b, "status").equals("rejected")
                    && gs(b, "startTime").compareTo(times[1]) < 0 && times[0].compareTo(gs(b, "endTime")) < 0) {
                return b;
            }
        }
        return null;
    }

    boolean multipleBooking() {
        JsonObject setting = s.obj("customer").getAsJsonObject("bookingSetting");
        return gi(setting, "enableMultipleBooking") == 1;
    }

    /** Per date: the free resources of the type (or the one chosen) and who booked the chosen one. */
    Object bookableResources(Req r) {
        JsonObject f = bookingForm(r, "data");
        String[] times = bookingTimes(f);
        int chosen = f.has("resourceID") ? gi(f, "resourceID") : -1;
        List<JsonObject> resources = s.where("bookingResources", res -> gi(res, "resourceTypeID") == gi(f, "resourceTypeID")
                && !gs(res, "restricted").equals("1") && (chosen == -1 || gi(res, "resourceID") == chosen));
        JsonArray out = new JsonArray();
        for (String date : bookingDates(f)) {
            JsonObject day = timetableDay(date);
            JsonArray available = new JsonArray();
            JsonObject one = json("calendarDate", date, "cycleDay", day == null ? null : gs(day, "dayName"),
                    "startTime", times[0], "endTime", times[1], "bookedResources", null, "bookedBefore", false, "bookedPerson", null);
            for (JsonObject res : resources) {
                JsonObject c = conflict(gi(res, "resourceID"), date, times);
                if (c != null && chosen != -1) {
                    one.addProperty("bookedBefore", true);
                    one.addProperty("bookedPerson", gs(s.row("users", "userID", gi(c, "userID")), "nameEng"));
                    one.add("bookedResources", without(res, "resourceTypeID", "restricted"));
                }
                if (c == null || multipleBooking()) {
                    available.add(without(res, "resourceTypeID", "restricted"));
                }
            }
            one.add("availableResources", available);
            out.add(one);
        }
        return ok(out);
    }

    /** One request per date of data ({"yyyy-MM-dd":{"resourceID":n}}); resultCode 0 = booked, 1 = awaiting approval. */
    Object saveBookingRequests(Req r) {
        JsonObject u = s.user(r.i("userID"));
        if (!s.can(u, "canBookResources")) {
            throw new HttpError(403, "Not allowed to book");
        }
        JsonObject f = bookingForm(r, "form");
        JsonObject data = bookingForm(r, "data");
        if (data.size() == 0) {
            return Store.fail("No dates chosen");
        }
        JsonObject type = s.need("bookableResourceTypes", "resourceTypeID", gi(f, "resourceTypeID"));
        String[] times = bookingTimes(f);
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            int resourceID = gi(e.getValue().getAsJsonObject(), "resourceID");
            if (gi(s.need("bookingResources", "resourceID", resourceID), "resourceTypeID") != gi(type, "resourceTypeID")) {
                throw new HttpError(400, "The resource is not of this type");
            }
            if (!multipleBooking() && conflict(resourceID, e.getKey(), times) != null) {
                return Store.fail("Already booked on " + e.getKey());
            }
        }
        boolean pending = gi(type, "needApproval") == 1;
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            s.arr("bookingRequests").add(json("requestID", s.nextId("bookingRequests", "requestID"), "userID", gi(u, "userID"),
                    "resourceTypeID", gi(type, "resourceTypeID"), "resourceID", gi(e.getValue().getAsJsonObject(), "resourceID"),
                    "calendarDate", e.getKey(), "startTime", times[0], "endTime", times[1], "destination", gs(f, "destination"),
                    "bookingPurpose", gs(f, "bookingPurpose"), "remarks", gs(f, "remarks"),
                    "status", pending ? "pending" : "approved", "requestTime", s.stamp()));
        }
        return ok(json("resultCode", pending ? 1 : 0));
    }

    // ------------------------------------------------------------------ portfolio

    Object portfolioRecordCount(Req r) {
        int userID = r.i("userID");
        boolean teacher = !s.where("portfolioApprovalTeachers", t -> gi(t, "teacherID") == userID).isEmpty();
        int pending = s.where("SLPActivities", a -> gi(a, "approvalTeacherID") == userID
                && gs(a, "approvalStatus").equals("pendingApproval")).size();
        return ok(json("isApprovalTeacher", teacher, "pendingApprovalRecordCount", pending));
    }

    /** New (activityID null) or edited record of the user; its attachments and categories are replaced. */
    Object savePortfolioActivity(Req r, Integer activityID) {
        JsonObject u = s.user(r.i("userID"));
        if (!s.can(u, "canApplyPortfolio")) {
            throw new HttpError(403, "Not allowed to keep portfolio records");
        }
        JsonObject section = s.need("SLPSections", "sectionID", r.i("sectionID"));
        s.need("SLPRoles", "roleID", r.i("roleID"));
        if (r.s("activityName", "").trim().isEmpty() || r.s("endDate", "").isEmpty()) {
            throw new HttpError(400, "Missing activity name or end date");
        }
        if (r.i("endYear") < r.i("startYear")) {
            throw new HttpError(400, "The end year is before the start year");
        }
        JsonObject a;
        if (activityID == null) {
            a = json("activityID", s.nextId("SLPActivities", "activityID"), "userID", gi(u, "userID"));
            s.arr("SLPActivities").add(a);
        } else {
            a = s.need("SLPActivities", "activityID", activityID);
            if (gi(a, "userID") != gi(u, "userID")) {
                throw new HttpError(403, "Not this user's record");
            }
        }
        int id = gi(a, "activityID");
        for (String k : new String[] {"activityName", "activityNameChi", "activityDescription", "activityDescriptionChi",
                "organization", "prizeNameEng", "prizeNameChi", "location", "endDate"}) {
            a.addProperty(k, r.s(k, ""));
        }
        a.addProperty("name", r.s("activityName").trim());
        for (String k : new String[] {"sectionID", "roleID", "startYear", "endYear"}) {
            a.addProperty(k, r.i(k));
        }
        a.addProperty("approvalTeacherID", r.optInt("approvalTeacherID") == null ? 0 : r.optInt("approvalTeacherID"));
        try {
            a.addProperty("serviceHours", r.s("serviceHours") == null ? null : Double.valueOf(r.s("serviceHours")));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad serviceHours");
        }
        a.addProperty("approvalStatus", gi(section, "needApproval") == 1 ? "pendingApproval" : "approved");
        JsonArray attachments = new JsonArray();
        for (Part p : r.files.getOrDefault("attachments[]", List.of())) {
            attachments.add(s.saveUpload("portfolio", p));
        }
        a.add("attachments", attachments);
        s.remove("SLPCategoryMap", m -> gi(m, "activityID") == id);
        Set<Integer> seen = new HashSet<>();
        for (Integer c : r.ints("sLPCategories")) {
            s.need("SLPCategories", "categoryID", c);
            if (seen.add(c)) {
                s.arr("SLPCategoryMap").add(json("mapID", s.nextId("SLPCategoryMap", "mapID"), "activityID", id, "categoryID", c));
            }
        }
        return ok(json("activityID", id));
    }
}
