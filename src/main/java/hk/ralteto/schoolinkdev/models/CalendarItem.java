/*
 * Parses calendar JSON into items and groups them in a map keyed by the first seven characters of
 * calendarDate.
 */
package hk.ralteto.schoolinkdev.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarItem {
	public String calendarDate;
	public String calendarEvent;

	public CalendarItem() {}

	public static HashMap<String, List<CalendarItem>> handlJsonArray(JsonArray dataArray) {
		HashMap<String, List<CalendarItem>> eventList = new HashMap<>();

		for(int i = 0; i < dataArray.size(); i++) {
			JsonObject jo = dataArray.get(i).getAsJsonObject();

			CalendarItem ci = new CalendarItem();
			ci.calendarDate  = jo.get("calendarDate").getAsString();
			ci.calendarEvent = jo.get("calendarEvent").getAsString();

			// Items sharing this seven-character prefix land in one list in input order; a
			// calendarDate shorter than seven characters throws StringIndexOutOfBoundsException.
			String key = ci.calendarDate.substring(0, 7);

			if(eventList.containsKey(key)) {
				eventList.get(key).add(ci);
			} else {
				ArrayList<CalendarItem> l = new ArrayList<>();
				l.add(ci);

				eventList.put(key, l);
			}

		}

		return eventList;
	}
}
