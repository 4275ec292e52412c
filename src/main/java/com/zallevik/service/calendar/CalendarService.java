/*
 * Loads all events grouped by date, looks up one day's events, and saves or deletes single events.
 * getEvents fetches the full list on every call and keys it by each entry's Date. Day lookups
 * compare yyyy-MM-dd strings in the default time zone, so the time part of either Date does not
 * affect a match. saveEvent hands the post to a PostTask whose handler only prints the response,
 * while deleteEvent waits for the status and throws on failure.
 */
package com.zallevik.service.calendar;

import android.util.Pair;

import com.zallevik.model.Event;
import com.zallevik.model.EventDate;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.rest.PostTask;
import com.zallevik.rest.ResponseHandler;
import com.zallevik.service.Service;
import com.zallevik.service.exceptions.AuthException;
import com.zallevik.service.exceptions.ServiceException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarService extends Service {

	private static JsonSerializer<EventDate> jsonSerializer = new JsonSerializer<>("yyyy-MM-dd");

	private static final String eventURL = "https://www.gigplanner.example/api/event";
	private static final String GET_EVENTS_URL = "https://www.gigplanner.example/json.getEvents";
	private static final String DELETE_EVENT_URL = "https://www.gigplanner.example/api/event/%s";

	/**
	 * Refetches every event, then returns null, not an empty list, when no entry falls on the
	 * given day.
	 */
	public static List<Event> getEventsForDay(Date date) throws AuthException {
		Map<Date, EventDate> events = getEvents();
		EventDate eventDate = findEventDate(events, date);
		if(eventDate == null) {
			return null;
		}
		return eventDate.getEvents();
	}

	public static Map<Date, EventDate> getEvents() throws AuthException {
		Pair<Integer, String> result = get(GET_EVENTS_URL);

		if (result.first != 200) {
			// A status other than 200 becomes an AuthException; the response body is dropped.
			throw new AuthException();
		}

		ArrayList<EventDate> events = new ArrayList<>(jsonSerializer.stringToArray(result.second, EventDate[].class));

		return convertToMap(events);
	}

	public static void saveEvent(long id, String title, String notes, Date date, String time, String type, String setlistId) throws AuthException {

		// The server receives the date as dd/MM/yyyy, unlike the yyyy-MM-dd pattern given to the
		// serializer.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = formatter.format(date);
		ResponseHandler<com.zallevik.model.rest.Event> handler = (result) -> {
			System.out.println(result);
		};
		// a negative id means a new event, sent without an id
		String idStr = id > -1 ? String.valueOf(id) : "";
		// saveEvent returns no result from the post; the response reaches only the handler.
		PostTask<com.zallevik.model.rest.Event> task = new PostTask<>(eventURL, new com.zallevik.model.rest.Event(
				idStr,
				type,
				title,
				notes,
				formattedDate,
				time,
				setlistId),
				com.zallevik.model.rest.Event.class,
				handler);
		task.execute();
	}

	public static void deleteEvent(long id) throws ServiceException {
		Pair<Integer, String> result = delete(String.format(DELETE_EVENT_URL, id));
		if (result.first != 200) {
			throw new ServiceException(result.second);
		}
	}

	private static Map<Date, EventDate> convertToMap(List<EventDate> eventDateList) {
		Map<Date, EventDate> dateMap = new HashMap<>();
		for (EventDate eventDate : eventDateList) {
			// If two entries have equal Dates, the later one replaces the earlier one.
			dateMap.put(eventDate.getDate(), eventDate);
		}
		return dateMap;
	}

	/**
	 * Scans every entry; a null map gives null, and if several keys fall on the same day, the
	 * first one met in the map's iteration order wins.
	 */
	public static EventDate findEventDate(Map<Date, EventDate> eventDates, Date targetDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if(eventDates == null) {
			return null;
		}
		String lookFor = format.format(targetDate);
		for(Map.Entry<Date, EventDate> entry : eventDates.entrySet()) {
			if(format.format(entry.getKey()).equals(lookFor)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
