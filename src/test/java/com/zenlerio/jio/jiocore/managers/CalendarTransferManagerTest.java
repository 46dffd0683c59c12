/*
 * Moves calendar data between two simulated phones with CalendarTransferManager, built on
 * TwoPhones. send runs the sending manager and leaves its messages on wire; TableProvider.at is
 * then called again, and receiver plus wire.deliver replay those messages into the receiving side.
 * The row checks see only what the receiver holds. The tests check that an event and its reminders
 * arrive once even when delivered again, and that calendars, events and alarms already on the new
 * phone are kept.
 */
package com.zenlerio.jio.jiocore.managers;

import android.net.Uri;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CalendarTransferManagerTest extends TwoPhones {
    /**
     * Calendar provider content URIs the tests insert into and read back.
     */
    static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

    /**
     * Inserts a timed event in calendar 1 ending 3600000 ms after it starts, plus one reminder
     * with method 1 for each alarm minute, and returns the new event's id taken from the inserted
     * URI.
     */
    private String event(String title, long start, int... alarmMinutes) {
        String id = app.getContentResolver().insert(EVENTS, values("title", title, "dtstart", start, "dtend", start + 3600000,
                "eventTimezone", "UTC", "allDay", 0, "hasAlarm", 1, "deleted", 0, "calendar_id", 1)).getLastPathSegment();
        for (int m : alarmMinutes) app.getContentResolver().insert(REMINDERS, values("event_id", id, "minutes", m, "method", 1));
        return id;
    }

    @Test
    public void eventWithItsAlarmMovesOnce() throws Exception {
        TableProvider.at("com.android.calendar");
        event("Dentist", 1700000000000L, 10);
        // send reports calendar type 6 with one item, and the done event follows with status 0.
        assertEquals("count 6 1 0", send(new CalendarTransferManager()));
        assertEquals("done 6 0", events.await("done 6"));

        TableProvider.at("com.android.calendar");
        // The 1 passed to receiver matches the one event sent.
        DataManager receiver = receiver(new CalendarTransferManager(), 1);
        wire.deliver();
        assertEquals("done 6 0", received.await("done 6"));
        // resetTransfer followed by a second delivery of the same data must not add a second event
        // or reminder.
        receiver.resetTransfer();
        wire.deliver();
        // The new phone had no calendar, so one named Phone of type LOCAL is created to hold the
        // event.
        assertEquals("Phone|LOCAL", rows(CALENDARS, null, "account_name", "account_type"));
        // dtend is 1700000000000 + 3600000 = 1700003600000.
        assertEquals("Dentist|1700000000000|1700003600000|1", rows(EVENTS, null, "title", "dtstart", "dtend", "calendar_id"));
        assertEquals("1|10|1", rows(REMINDERS, null, "event_id", "minutes", "method"));
    }

    @Test
    public void receivingAnEventAgainLeavesOtherEventsAlarms() throws Exception {
        TableProvider.at("com.android.calendar");
        event("Dentist", 1700000000000L, 10);
        send(new CalendarTransferManager());

        TableProvider.at("com.android.calendar");
        // Before Dentist arrives, this phone already has its own calendar 1 and a Gym event, id 1,
        // with two alarms.
        app.getContentResolver().insert(CALENDARS, values("name", "Mine", "account_type", "LOCAL", "calendar_access_level", 700));
        event("Gym", 1600000000000L, 30, 60);
        receiver(new CalendarTransferManager(), 1);
        wire.deliver();
        wire.deliver();
        // Dentist becomes event 2 with its one reminder, and Gym's 30 and 60 minute reminders on
        // event 1 survive both deliveries.
        assertEquals("1|30;1|60;2|10", rows(REMINDERS, null, "event_id", "minutes"));
    }

    @Test
    public void sameEventInAnotherAccountsCalendarIsLeftAlone() throws Exception {
        TableProvider.at("com.android.calendar");
        event("Dentist", 1700000000000L, 10);
        send(new CalendarTransferManager());

        TableProvider.at("com.android.calendar");
        // A calendar of another account already holds a Dentist with the same start but a
        // half-hour end, 1700001800000.
        app.getContentResolver().insert(CALENDARS, values("account_name", "me@example.com", "account_type", "com.google",
                "calendar_access_level", 700));
        app.getContentResolver().insert(EVENTS, values("title", "Dentist", "dtstart", 1700000000000L, "dtend", 1700001800000L,
                "deleted", 0, "calendar_id", 1));
        receiver(new CalendarTransferManager(), 1);
        wire.deliver();
        assertEquals("done 6 0", received.await("done 6"));
        // The received Dentist goes into the new LOCAL calendar 2 as a separate event, and the
        // account's event keeps its own end.
        assertEquals("Dentist|1700001800000|1;Dentist|1700003600000|2", rows(EVENTS, null, "title", "dtend", "calendar_id"));
        // Only the new event 2 gets the 10 minute reminder.
        assertEquals("2|10", rows(REMINDERS, null, "event_id", "minutes"));
        assertEquals("me@example.com|com.google;Phone|LOCAL", rows(CALENDARS, null, "account_name", "account_type"));
    }

    @Test
    public void eventEndingWhenItStartsStaysTimed() throws Exception {
        TableProvider.at("com.android.calendar");
        // Zero-length event: dtstart equals dtend and allDay is 0.
        app.getContentResolver().insert(EVENTS, values("title", "Call", "dtstart", 1700000000000L, "dtend", 1700000000000L,
                "eventTimezone", "UTC", "allDay", 0, "hasAlarm", 0, "deleted", 0, "calendar_id", 1));
        send(new CalendarTransferManager());

        TableProvider.at("com.android.calendar");
        receiver(new CalendarTransferManager(), 1);
        wire.deliver();
        assertEquals("done 6 0", received.await("done 6"));
        // Equal start and end must not turn the event into an all-day one: allDay stays 0.
        assertEquals("Call|1700000000000|1700000000000|0", rows(EVENTS, null, "title", "dtstart", "dtend", "allDay"));
    }
}
