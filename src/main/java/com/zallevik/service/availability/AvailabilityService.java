/*
 * Fetches each member's available and unavailable dates. The raw list goes into a static cache,
 * and every fetch also rebuilds a static model covering 24 months from the current one.
 * getAvailability returns null until init or updateAvailability has stored a list.
 * getAvailabilityRemote replaces the model as a side effect, but only init and updateAvailability
 * replace the cached list. An update posts one day's value and then refetches, so both statics
 * follow the server.
 */
package com.zallevik.service.availability;

import android.util.Pair;

import com.zallevik.model.MemberAvailability;
import com.zallevik.model.convert.JsonSerializer;
import com.zallevik.model.rest.AvailabilityResponse;
import com.zallevik.model.rest.wrappers.UpdateAvailabilityRequestWrapper;
import com.zallevik.model.rest.wrappers.UpdateAvailabilityResponseWrapper;
import com.zallevik.service.Service;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.exceptions.RestException;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.view.availability.model.AvailabilityModel;
import com.zallevik.view.availability.model.AvailabilityMonth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class AvailabilityService extends Service {

    private static JsonSerializer<?> jsonSerializer = new JsonSerializer<>();
    /**
     * Set by init and by updateAvailability after a successful refetch.
     */
    private static List<MemberAvailability> cachedResult;
    /**
     * Assigned only after all 24 months have been added to a fresh model.
     */
    private static AvailabilityModel availabilityModel;

    private static final String URL = "https://www.gigplanner.example/api/availability";

    public static void init() throws ServiceException {
        cachedResult = getAvailabilityRemote();
    }

    public static List<MemberAvailability> getAvailability() {
        return cachedResult;
    }

    public static List<MemberAvailability> getAvailabilityRemote() throws ServiceException {
        Pair<Integer, String> result = get(URL);

        // Any status other than 200 stops before parsing: the body becomes the exception message
        // and neither static changes.
        if (result.first != 200) {
            throw new ServiceException(result.second);
        }

        AvailabilityResponse response = jsonSerializer.deserialize(result.second, AvailabilityResponse.class);

        // The model is rebuilt before returning, so even a direct remote fetch replaces it, while
        // cachedResult keeps its old list.
        buildAvailabilityModel(response.getAvailability());

        return response.getAvailability();
    }

    /**
     * The post and the refetch run in that order so the model and cachedResult reflect the update.
     */
    public void updateAvailability(String date, String availability) throws RestException {
        UpdateAvailabilityRequestWrapper request = new UpdateAvailabilityRequestWrapper(availability);
        updateAvailability(request, date);
        try {
            cachedResult = getAvailabilityRemote();
        } catch (ServiceException e) {
            AnalyticsService.exception(e);
            throw new RestException(e.getMessage());
        }
    }

    private UpdateAvailabilityResponseWrapper updateAvailability(UpdateAvailabilityRequestWrapper request, String date) throws RestException {
        // The date becomes a path segment, giving availability/<date>, and the availability value
        // travels in the request body.
        return post("availability/" + date, null, request, UpdateAvailabilityResponseWrapper.class);
    }

    private static void buildAvailabilityModel(List<MemberAvailability> availabilityList) {
        List<AvailabilityMonth.Member> members = new ArrayList<>();
        // Keyed by date string, then by member email, with the value available or unavailable.
        // addDaysToMonth looks days up as yyyy-MM-dd, so dates in any other form never reach the
        // model.
        Map<String, Map<String, String>> availableMembersMap = new HashMap<>();
        AvailabilityModel model = new AvailabilityModel();

        for (MemberAvailability availability : availabilityList) {
            String email = availability.getEmail();
            String name = availability.getName();

            // One Member per list entry, so a repeated email adds a second member while its dates
            // merge into the same day maps.
            AvailabilityMonth.Member member = new AvailabilityMonth.Member(email, name);
            members.add(member);

            String[] availableDates = availability.getAvailable();
            String[] unavailableDates = availability.getUnavailable();

            for (String availableDate : availableDates) {
                Map<String, String> dayMap = availableMembersMap.get(availableDate);
                if (dayMap == null) {
                    dayMap = new HashMap<>();
                    dayMap.put(email, "available");
                    availableMembersMap.put(availableDate, dayMap);
                } else {
                    dayMap.put(email, "available");
                    availableMembersMap.put(availableDate, dayMap);
                }
            }

            // Unavailable dates are written after available ones, so a date in both lists ends up
            // unavailable for that member.
            for (String unavailableDate : unavailableDates) {
                Map<String, String> dayMap = availableMembersMap.get(unavailableDate);
                if (dayMap == null) {
                    dayMap = new HashMap<>();
                    dayMap.put(email, "unavailable");
                    availableMembersMap.put(unavailableDate, dayMap);
                } else {
                    dayMap.put(email, "unavailable");
                    availableMembersMap.put(unavailableDate, dayMap);
                }
            }
        }
        initialiseMonths(model, members, availableMembersMap);
        availabilityModel = model;
    }

    private static void initialiseMonths(AvailabilityModel availabilityModel, List<AvailabilityMonth.Member> members, Map<String, Map<String, String>> availability) {
        // First day of the current month in the default time zone; months before it are not built.
        LocalDate start = new LocalDate().withDayOfMonth(1);

        // i runs from 0 to 23, so the last month is 23 months after the current one.
        for (int i = 0; i < 24; i++) {
            LocalDate monthDate = start.plusMonths(i);
            // The title uses the default locale's full month name followed by the four-digit year.
            AvailabilityMonth month = new AvailabilityMonth(monthDate.toString("MMMM yyyy"));
            month.setMembers(members);
            addDaysToMonth(month, monthDate, availability);
            availabilityModel.getAvailabilityMonths().add(month);
        }
    }

    private static void addDaysToMonth(AvailabilityMonth availabilityMonth, LocalDate monthDate, Map<String, Map<String, String>> availability) {
        Map<Integer, AvailabilityMonth.Day> map = new HashMap<>();
        String[] dayNames = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

        int firstDay = 1;
        // Number of days in this month, from 28 to 31, for example 29 for February in a leap year.
        int lastDay = monthDate.dayOfMonth().getMaximumValue();
        // i is zero-based: the day number is i + 1 but the map key is i, so day 1 is stored under
        // key 0.
        for (int i = 0; i < lastDay; i++) {
            AvailabilityMonth.Day day = new AvailabilityMonth.Day();
            LocalDate monthDay = monthDate.withDayOfMonth(i + firstDay);
            day.setDateString(monthDay.toString("yyyy-MM-dd"));
            day.setDayName(monthDay.toString("EEE"));
            day.setDayNumber(String.valueOf(i + firstDay));
            // Saturday and Sunday are the weekend, whatever the default locale's day names. The
            // dayNames array is not used.
            day.setWeekend(monthDay.getDayOfWeek() >= DateTimeConstants.SATURDAY);

            // A member missing from this day's map gets no availability set for the day.
            Map<String, String> memberMap = availability.get(monthDay.toString("yyyy-MM-dd"));
            if (memberMap != null) {
                for (String memberName: memberMap.keySet()) {
                    day.setMemberAvailability(memberName, memberMap.get(memberName));
                }
            }
            map.put(i, day);
        }
        availabilityMonth.setDays(map);
    }

    /**
     * Null until a remote fetch has succeeded.
     */
    public static AvailabilityModel getAvailabilityModel() {
        return availabilityModel;
    }
}
