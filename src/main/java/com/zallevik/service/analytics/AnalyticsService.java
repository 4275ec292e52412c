/*
 * Reports app events by posting to a fixed analytics URL built from an event string and the
 * build's version name. Each call starts a new thread for the post and ignores its response, so
 * the caller returns without waiting for the network.
 */
package com.zallevik.service.analytics;

import com.zallevik.BuildConfig;
import com.zallevik.service.Service;

public class AnalyticsService extends Service {

    public static final String URL = "https://www.gigplanner.example/api/analytic/%s-%s";

    public static void log(Message message) {
        new Thread(() -> {
            // String.format calls Message.toString, so LOGIN turns into
            // .../analytic/logged-in-android-<version name>, with an empty request body.
            String url = String.format(URL, message, BuildConfig.VERSION_NAME);
            postRest(url, "");
        }).start();
    }

    public static void exception(Exception e) {
        new Thread(() -> {
            // Only the top stack frame is reported, as its class name and line number joined by a
            // hyphen after the exception-android- text.
            String msg = Message.EXCEPTION_PREFIX + e.getStackTrace()[0].getClassName() + "-" + e.getStackTrace()[0].getLineNumber();
            String url = String.format(URL, msg, BuildConfig.VERSION_NAME);
            postRest(url, "");
        }).start();
    }

    /**
     * Each constant holds the path fragment that toString returns; EXCEPTION_PREFIX serves as the
     * start of exception messages.
     */
    public enum Message {
        LOGIN("logged-in-android")
        ,SENT_MESSAGE("sending-message-android")
        ,LOGGED_OUT("logged-out-android")
        ,VIEW_AVAILABILITY("viewing-availability-tab-android")
        ,SAVE_EVENT("saving-event-android")
        ,VIEW_CALENDAR_DAY("viewing-calendar-day-android")
        ,VIEW_CALENDAR("viewing-calendar-tab-android")
        ,VIEW_MEMBERS("viewing-members-android")
        ,DELETE_MEMBER("deleting-member-android")
        ,INVITE_MEMBER("invited-member-android")
        ,VIEW_MESSAGE("viewing-messages-tab-android")
        ,VIEW_PROFILE("viewing-profile-android")
        ,VIEW_SETLISTS("viewing-setlists-tab-android")
        ,VIEW_SONGS("viewing-songs-tab-android")
        ,EXCEPTION_SYNCING_FILES("exception-syncing-files-android")
        ,EXCEPTION_PREFIX("exception-android-")
        ;

        private String message;

        Message(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

}
