/*
 * Moves calendar data between the Android calendar provider and the replication client, in both
 * directions. On the sending side, countItems sizes the job from events not marked deleted.
 * transferItems then walks those events, attaches each one's reminders as alarms, builds JSON,
 * sends it and reports progress to the listener. On the receiving side, startTransfer dispatches
 * each incoming object by type, and events are written into a calendar on the "Phone"/"LOCAL"
 * account that is looked up or created before the first event write. The sending loops watch the
 * shared transferStatus, which cancelTransfer2 sets to 3 to stop them and which failures set to 4;
 * durations and alarm intervals are rewritten as second-based strings on the way out and converted
 * back on the way in.
 */
package com.zenlerio.jio.jiocore.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioCalendarAttendeeObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarEventObject;
import com.zenlerio.jio.jiocore.objects.JioCalendarObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Duration;
import com.zenlerio.jio.jiocore.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTransferManager extends DataManager {

  /**
   * Shared by every instance; every message here uses the same tag string.
   */
  private static final transient Logger log;
  /**
   * Provider URIs are built from literal content strings rather than the CalendarContract
   * constants, so the static initializer does not touch API 14 classes.
   */
  private static final Uri calendarsUri;
  private static final Uri eventsUri;
  private static final Uri remindersUri;
  private static final Uri attendeesUri;
  /**
   * Row id of the local calendar; 0 means none is known yet. buildEventValues writes it into every
   * received event's CALENDAR_ID, so it must be set before events are built.
   */
  private long localCalendarId;
  /**
   * Cached per instance once the local calendar is found or created, so saveEvent skips the lookup
   * on later events.
   */
  private boolean localCalendarReady;
  /**
   * Only 20, 6 and 22 are dispatched by startTransfer; an object of type 21 passes through it
   * without being saved.
   */
  private static final int objectTypes[] = {20, 6, 22, 21};

  static {
    log = Logger.getInstance();
    calendarsUri = Uri.parse("content://com.android.calendar/calendars");
    eventsUri = Uri.parse("content://com.android.calendar/events");
    remindersUri = Uri.parse("content://com.android.calendar/reminders");
    attendeesUri = Uri.parse("content://com.android.calendar/attendees");
  }
  
  private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
  /**
   * Pattern stops at whole seconds, so convertToUtc drops the millisecond part of any time it
   * converts. The formatter's zone is changed in place on each use.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Static, so the event column names are logged once per process, not once per manager instance.
   */
  private static boolean calendarsInitialized;

  /**
   * Only READ_CALENDAR is checked. startTransfer calls this before any write; transferItems does
   * not call it.
   */
  @Override
  public boolean isPermissionGranted() {

    if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      log.warn("JioCalendarManager", "isPermissionGranted: hasPermission to android.permission.READ_CALENDAR is NOT GRANTED");
      return false;
    }

  }

  /**
   * The static array itself is returned, so a caller that changes an element changes it for every
   * instance.
   */
  @Override
  public int[] getChunkIndexes() {
    return objectTypes;
  }

  /**
   * The same type code 6 is used for initItemCount, the progress callbacks and the completion
   * callback, and selects event objects in startTransfer.
   */
  @Override
  public int getDataType() {
    return 6;
  }

  @Override
  public int getPriority() {
    return 1;
  }

  @Override
  public String getName2() {
    return "Calendar";
  }

  @Override
  public ArrayList getAppList() {
    return null;
  }

  @Override
  public void setAppDescriptions(ArrayList<JioAppManager.AppDescription> arraylist) {
  }

  /**
   * With 3 processed, 2 transferred and a total of 5, this yields "[Calendar: items processed: 3,
   * items transferred: 2/5]".
   */
  @Override
  public String getStatusString() {
    return (new StringBuilder()).append("[Calendar: items processed: ").append(itemsProcessed).append(", items transferred: ").append(itemsTransferred).append("/").append(classItemsTotal).append("]").toString();
  }

  /**
   * localCalendarReady keeps its default of false, so the first saveEvent always searches for the
   * local calendar.
   */
  public CalendarTransferManager() {
    localCalendarId = 0L;
  }

  /**
   * Of the four queries, only the events query feeds classItemsTotal and initItemCount. The others
   * are opened and closed so that a provider or permission problem with calendars, reminders or
   * attendees shows up in the log before transfer starts. Each query has its own try, so one
   * failing does not skip the rest.
   */
  @Override
  public void countItems(TransferProgressListener transferprogresslistener) {

    if (!calendarsInitialized) {
      calendarsInitialized = true;
      logColumnNames2(eventsUri);
    }

    try {
      // Queried only so the row count can be logged; the cursor is not read.
      Cursor cursor = context.getContentResolver().query(calendarsUri, null, null, null, null);
      log.debug("JioCalendarManager", (new StringBuilder()).append("uri: ").append(calendarsUri).append(": ").append(cursor != null ? cursor.getCount() : "cursor is null").toString());
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem reading calendars " + exception.toString());
    }

    try {
      String projection[] = {Calendars._ID};
      String selection = (new StringBuilder()).append(Calendars.DELETED).append(" = ?").toString();
      String selectionArgs[] = {"0"};
      // Same deleted = 0 filter as transferEvents, so the total matches the rows that loop will
      // visit, unless the provider changes in between.
      Cursor cursor = context.getContentResolver().query(eventsUri, projection, selection, selectionArgs, null);
      log.debug("JioCalendarManager", (new StringBuilder()).append("uri: ").append(eventsUri).append(": ").append(cursor != null ? cursor.getCount() : "cursor is null").toString());
      // If the query throws, a count of 0 is reported.
      classItemsTotal = cursor != null ? cursor.getCount() : 0;
      transferprogresslistener.initItemCount(6, classItemsTotal, 0L);
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem reading calendar events " + exception.toString());
      classItemsTotal = 0;
      transferprogresslistener.initItemCount(6, classItemsTotal, 0L);
    }

    try {
      Cursor cursor = context.getContentResolver().query(remindersUri, null, null, null, null);
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem reading calendar reminders " + exception.toString());
    }

    try {
      Cursor cursor = context.getContentResolver().query(attendeesUri, null, null, null, null);
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem reading calendar attendees " + exception.toString());
    }

  }



  /**
   * Status and the transferred count are cleared first, so a run after a cancel (status 3) does
   * not stop at once. The completion callback receives whatever status transferEvents left: 0 on a
   * clean run, 3 if cancelled, 4 if any row or alarm lookup failed.
   */
  @Override
  public void transferItems() {
    transferStatus = 0;
    itemsTransferred = 0;
    log.debug("JioCalendarManager", "TRANSFER CALENDAR EVENTS");
    transferEvents();
    log.debug("JioCalendarManager", "TRANSFER CALENDAR EVENTS DONE");
    listener.transferCompleteForDataClass(6, transferStatus);
  }

  // Reads every calendar row into JSON; nothing is sent from here
  public void transferCalendars() {

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(calendarsUri, null, null, null, null);

      // An empty or null cursor skips the loop, and the status is left unchanged.
      if ((cursor != null) && (cursor.getCount() > 0)) {
        while (cursor.moveToNext()) {
          // Cancellation is checked before each row, so a cancel takes effect at the next row, not
          // within one.
          if (transferStatus == 3) {
            log.warn("JioCalendarManager", "transferCalendars: CANCELLED");
            break;
          }
          try {
            String id = getStringValue(cursor, "_id");
            String accountName = getStringValue(cursor, "account_name");
            String accountType = getStringValue(cursor, "account_type");
            String _syncId = getStringValue(cursor, "_sync_id");
            String dirty = getStringValue(cursor, "dirty");
            String name = getStringValue(cursor, "name");
            String displayName = getStringValue(cursor, "calendar_displayName");
            String color = getStringValue(cursor, "calendar_color");
            String colorIndex = getStringValue(cursor, "calendar_color_index");
            String accessLevel = getStringValue(cursor, "calendar_access_level");
            String visible = getStringValue(cursor, "visible");
            String syncEvents = getStringValue(cursor, "sync_events");
            String calendarLocation = getStringValue(cursor, "calendar_location");
            String calendarTimezone = getStringValue(cursor, "calendar_timezone");
            String ownerAccount = getStringValue(cursor, "ownerAccount");
            String canOrganizerRespond = getStringValue(cursor, "canOrganizerRespond");
            String canModifyTimezone = getStringValue(cursor, "canModifyTimeZone");
            String canPartiallyUpdate = getStringValue(cursor, "canPartiallyUpdate");
            String maxReminders = getStringValue(cursor, "maxReminders");
            String allowedReminders = getStringValue(cursor, "allowedReminders");
            String allowedAvailability = getStringValue(cursor, "allowedAvailablity");
            String allowedAttendeeTypes = getStringValue(cursor, "allowedAttendeeTypes");
            String deleted = getStringValue(cursor, "deleted");
            String calSync1 = getStringValue(cursor, "cal_sync1");
            String calSync2 = getStringValue(cursor, "cal_sync2");
            String calSync3 = getStringValue(cursor, "cal_sync3");
            String calSync4 = getStringValue(cursor, "cal_sync4");
            String calSync5 = getStringValue(cursor, "cal_sync5");
            String calSync6 = getStringValue(cursor, "cal_sync6");
            String calSync7 = getStringValue(cursor, "cal_sync7");
            String calSync8 = getStringValue(cursor, "cal_sync8");
            String calSync9 = getStringValue(cursor, "cal_sync9");
            String calSync10 = getStringValue(cursor, "cal_sync10");
            String modifiedTime = getStringValue(cursor, "calendar_modified_time");

            // The JSON object lives only for this iteration and is rebuilt for each row.
            JSONObject json = new JSONObject();
            json.put("_id", id);
            json.put("accountName", accountName);
            json.put("accountType", accountType);
            json.put("_syncId", _syncId);
            json.put("dirty", dirty);
            json.put("name", name);
            json.put("displayName", displayName);
            json.put("color", color);
            json.put("colorIndex", colorIndex);
            json.put("accessLevel", accessLevel);
            json.put("visible", visible);
            json.put("syncEvents", syncEvents);
            json.put("calendarLocation", calendarLocation);
            json.put("calendarTimezone", calendarTimezone);
            json.put("ownerAccount", ownerAccount);
            json.put("canOrganizerRespond", canOrganizerRespond);
            json.put("canModifyTimezone", canModifyTimezone);
            json.put("canPartiallyUpdate", canPartiallyUpdate);
            json.put("maxReminders", maxReminders);
            json.put("allowedReminders", allowedReminders);
            json.put("allowedAvailability", allowedAvailability);
            json.put("alowedAttendeeTypes", allowedAttendeeTypes);
            json.put("deleted", deleted);
            json.put("calSync1", calSync1);
            json.put("calSync2", calSync2);
            json.put("calSync3", calSync3);
            json.put("calSync4", calSync4);
            json.put("calSync5", calSync5);
            json.put("calSync6", calSync6);
            json.put("calSync7", calSync7);
            json.put("calSync8", calSync8);
            json.put("calSync9", calSync9);
            json.put("calSync10", calSync10);
            json.put("modifiedTime", modifiedTime);

          } catch (Exception e) {
            log.warn("JioCalendarManager", "problem transferring calendar: " + e.toString());
          }

        }
      }

    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem replicating calendars: " + exception.toString());
      exception.printStackTrace();
      // Only a failure outside the per-row try reaches here; a failed row is logged above and does
      // not change the status.
      transferStatus = 4;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    log.warn("JioCalendarManager", "transferCalendars: DONE mTransferStatus=" + transferStatus);

  }

  /**
   * Each row becomes one JSON object, wrapped in an event object and sent; alarms need one extra
   * reminders query per event. A failed row sets status 4 but the loop continues, so later rows
   * are still sent and the final status stays 4 unless a cancel replaces it with 3.
   */
  public void transferEvents() {

    String fnName = "transferEvents: ";

    long transferEventsTime = System.currentTimeMillis();

    Cursor cursor = null;
    try {

      String selection = (new StringBuilder()).append(Calendars.DELETED).append(" = ?").toString();
      String selectionArgs[] = {"0"};
      // All columns are fetched because several are read by name below through getStringValue and
      // getLongValue.
      cursor = context.getContentResolver().query(eventsUri, null, selection, selectionArgs, null);

      if (cursor != null) {
        while (cursor.moveToNext()) {

          // Checked before any work on the row, so after a cancel the current row is neither sent
          // nor counted.
          if (transferStatus == 3) {
            log.warn("JioCalendarManager", fnName + "CANCELLED");
            break;
          }

          // Stays false when an exception is thrown before or during sendObject, so such a row is
          // not counted as transferred.
          boolean bool = false;
          try {
            String id = getStringValue(cursor, "_id");
            String title = getStringValue(cursor, "title");
            String description = getStringValue(cursor, "description");
            String eventLocation = getStringValue(cursor, "eventLocation");
            long start = getLongValue(cursor, "dtstart");
            long end = getLongValue(cursor, "dtend");
            String timezone = getStringValue(cursor, "eventTimezone");
            // When eventTimezone yields null, the value is read from a "timezone" column instead.
            if (timezone == null){
              timezone = getStringValue(cursor, "timezone");
            }
            String rrule = getStringValue(cursor, "rrule");
            String hasAlarm = getStringValue(cursor, "hasAlarm");
            String rdate = getStringValue(cursor, "rdate");
            String hasAttendees = getStringValue(cursor, "hasAttendeeData");
            String hasMemo = getStringValue(cursor, "hasMemo");
            String allDay = getStringValue(cursor, "allDay");
            String duration = getStringValue(cursor, "duration");

            // Returns null when the reminders query fails or gives no cursor, and an empty array
            // when the event has no reminders; either is placed under "alarms".
            JSONArray alarms = getAlarms(id);

            JSONObject json = new JSONObject();
            json.put("eventID", id);
            json.put("title", title);
            json.put("description", description);
            json.put("location", eventLocation);
            json.put("startDate", start);
            json.put("endDate", end);
            json.put("timeZone", timezone);
            json.put("rrule", rrule);
            json.put("rdate", rdate);
            json.put("duration", toIsoDuration(duration));
            json.put("allDay", allDay);
            json.put("hasAlarm", hasAlarm);
            // The attendees key carries the hasAttendeeData column, and notes carries hasMemo.
            json.put("attendees", hasAttendees);
            json.put("notes", hasMemo);
            json.put("alarms", alarms);

            JioCalendarEventObject calendarEventObject = new JioCalendarEventObject(json);

            // itemsTransferred rises only when sendObject returns true.
            bool = JioReplicationClient.getInstance().sendObject(calendarEventObject);

          } catch (Exception e) {
            log.warn("JioCalendarManager", fnName + "problem transferring calendar event: " + e.toString());
            transferStatus = 4;
          }

          if (bool) {
            itemsTransferred++;
          }

          // Progress is reported after every row, including rows that failed, with the running
          // count of successful sends.
          listener.transferClassItemProgress(6, itemsTransferred);

        }
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", fnName + "problem replicating calendar events: " + exception.toString());
      exception.printStackTrace();
      transferStatus = 4;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    long totalTransferTimeMsec = (System.currentTimeMillis() - transferEventsTime);
    log.warn("JioCalendarManager", fnName + "DONE after " + totalTransferTimeMsec + " mSec mTransferStatus=" + transferStatus);

  }

  /**
   * Returns null for a null input. Otherwise, a parse failure is logged and toMillis still runs on
   * the Duration as it stands. For example, 3,600,000 ms becomes 3600 s and then "PT3600S".
   */
  private String toIsoDuration(String duration) {

    String isoDuration = null;
    if (duration != null) {
      Duration dur = new Duration();
      try {
        dur.parse(duration);
      } catch (Exception exception) {
        log.warn("JioCalendarManager", "convertToSecond(String duration) problem: " + exception.toString());
        exception.printStackTrace();
      }
      long durationMsec = dur.toMillis();
      long durationSec = durationMsec / 1000;
      isoDuration = formatDuration(durationSec, "PT");
    }
    return isoDuration;

  }

  /**
   * Sign goes before the prefix and the magnitude after it: (3600, "PT") gives "PT3600S" and (-90,
   * "PT") gives "-PT90S".
   */
  private String formatDuration(long durationSec, String fmt) {
    String sign = durationSec < 0 ? "-" : "";
    return sign + fmt + String.valueOf(Math.abs(durationSec)) + "S";
  }

  /**
   * Strips every '-', 'P', 'T' and 'S', so "-PT90S" yields 90 and the sign is removed with the
   * letters. Any other character left over makes parseLong throw.
   */
  private long parseDuration(String _duration) {
    String number = _duration.replaceAll("[-PTS]", "");
    return Long.parseLong(number);
  }

  /**
   * Reminder minutes are turned into a seconds string for the "interval" key, so "10" minutes is
   * sent as "600". A failure in the query sets status 4 for the whole transfer, not just this
   * event.
   */
  public JSONArray getAlarms(String eventId) {

    String fnName = "getAlarms: ";

    // Stays null when the query throws or returns no cursor, so callers can get null as well as an
    // empty array.
    JSONArray alarmsArray = null;
    Cursor cursor = null;
    try {
      String where = (new StringBuilder()).append(Reminders.EVENT_ID).append("=?").toString();
      String selectionArgs[] = {eventId};
      String projection[] = {
              Reminders._ID,
              Reminders.EVENT_ID,
              Reminders.MINUTES,
              Reminders.METHOD
      };
      cursor = context.getContentResolver().query(remindersUri, projection, where, selectionArgs, null);

      if (cursor != null) {
        // Created only once a cursor exists, so an event without reminders yields an empty array
        // rather than null.
        alarmsArray = new JSONArray();
        while (cursor.moveToNext()) {

          // A cancel here ends the loop with the alarms gathered so far, and transferEvents then
          // stops at its next row check.
          if (transferStatus == 3) {
            log.warn("JioCalendarManager", fnName + "CANCELLED");
            break;
          }

          try {
            String id = getStringValue(cursor, "_id");
            String minutes = getStringValue(cursor, "minutes");
            String method = getStringValue(cursor, "method");

            // A non-numeric or null minutes value gives null, and the entry is still added with a
            // null interval.
            String seconds = minutesToSeconds(minutes);

            JSONObject json = new JSONObject();
            json.put("reminderId", id);
            json.put("interval", seconds);
            json.put("method", method);

            alarmsArray.put(json);

          } catch (Exception e) {
            log.warn("JioCalendarManager", "problem getting calendar event alarm: " + e.toString());
          }

        }
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem getting calendar event alarms: " + exception.toString());
      transferStatus = 4;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return alarmsArray;
  }


  /**
   * Only sets the flag; the loops in transferCalendars, transferEvents and getAlarms see it at
   * their next row.
   */
  @Override
  public void cancelTransfer2() {
    transferStatus = 3;
    log.debug("JioCalendarManager", "CANCEL TRANSFER now mTransferStatus=" + transferStatus);
  }

  /**
   * transferStatus and classItemsTotal are left as they are; only the three counters are cleared.
   */
  @Override
  public void resetTransfer() {
    log.debug("JioCalendarManager", "RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred);
    itemsTransferred = 0;
    bytesTransferred = 0;
    itemsProcessed = 0;
  }

  /**
   * Synchronized, so received objects are saved one at a time and the cached local calendar state
   * is not raced. When permission is missing, the object is dropped after the warning.
   */
  @Override
  public synchronized void startTransfer(JioTransferObject obj) {

    if (!isPermissionGranted()) {
      log.warn("JioCalendarManager", "Permission is required");
    } else {
      // Runs the full read of local calendar rows before every received object, whatever its type.
      transferCalendars();
      if (obj.getDataType() == 20) {
        log.debug("JioCalendarManager", "handleObjectReceived: -> calendar");
        saveCalendar((JioCalendarObject) obj);
      } else if (obj.getDataType() == 6) {
        log.debug("JioCalendarManager", "handleObjectReceived: -> calendar event");
        // itemsTransferred counts only events saveEvent reports as saved, while itemsProcessed
        // counts every received event, including ones with no local calendar.
        if (saveEvent((JioCalendarEventObject) obj)) {
          itemsTransferred++;
        }
        itemsProcessed++;
        processReceivedObjects();
        log.debug("JioCalendarManager", "handleObjectReceived: processed " + itemsProcessed + ", transferred " + itemsTransferred + " of " + classItemsTotal + ", mDataManagerInterface=" + listener);
      } else if (obj.getDataType() == 22) {
        log.debug("JioCalendarManager", "handleObjectReceived: -> calendar attendee");
        // saveAttendee always returns false, so the log always reports false and nothing is
        // written.
        boolean saved = saveAttendee((JioCalendarAttendeeObject) obj);
        log.debug("JioCalendarManager", "handleObjectReceived: calendar attendee saved? " + saved);
      }
    }

  }

  /**
   * Builds values from the object's account name, type, display name, name and owner. It then
   * updates matching calendar rows or inserts a new one, writing through the plain calendars URI
   * rather than the sync-adapter URI.
   */
  private void saveCalendar(JioCalendarObject obj) {

    String fnName = "saveCalendar: ";

    log.debug("JioCalendarManager", fnName + "save ... " + obj);

    String accountName = obj.getAccountName();
    String accountType = obj.getAccountType();
    String calDisplayName = obj.getDisplayName();
    String calName = obj.getName();
    String ownerAccount = obj.getOwnerAccount();

    ContentValues cv = new ContentValues();
    cv.put(Calendars.ACCOUNT_NAME, accountName);
    cv.put(Calendars.ACCOUNT_TYPE, accountType);
    cv.put(Calendars.CALENDAR_DISPLAY_NAME, calDisplayName);
    cv.put(Calendars.NAME, calName);
    cv.put(Calendars.OWNER_ACCOUNT, ownerAccount);

    ContentResolver cr = context.getContentResolver();
    // calendarsUri is a static final set in the static initializer, so the null check on it never
    // fails once the class is loaded.
    if (cr != null && calendarsUri != null) {

      String projection[] = {Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.NAME, Calendars.OWNER_ACCOUNT};
      String selection = (new StringBuilder()).append(Calendars.ACCOUNT_NAME).append("=? AND ")
                                .append(Calendars.ACCOUNT_TYPE).append("=? AND ")
                                .append(Calendars.NAME).append("=? AND ")
                                .append(Calendars.OWNER_ACCOUNT).append("=?").toString();
      // Account name and type are fixed here rather than taken from the object, so the match
      // depends only on the object's name and owner. The update below then rewrites the matched
      // rows' account fields with the object's values.
      String selectionArgs[] = {"com.zenlerio.jio", "LOCAL", calName, ownerAccount};


      // The query runs before the try, so an exception from it leaves this method instead of being
      // logged here.
      Cursor cursor = cr.query(calendarsUri, projection, selection, selectionArgs, null);
      try {
        if (cursor != null && cursor.getCount() > 0){

          // Updates every row matching the same selection, which can be more than one.
          int count = cr.update(calendarsUri, cv, selection, selectionArgs);
          log.debug("JioCalendarManager", "updated " + count + " rows");

        } else {

          // A null uri is only logged; no status or counter changes.
          Uri uri = cr.insert(calendarsUri, cv);
          log.debug("JioCalendarManager", "new row uri " + uri);
        }
      } catch (Exception ex) {
        log.warn("JioCalendarManager", fnName + "problem saving calendar " + ex.toString());
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

    }

    log.debug("JioCalendarManager", fnName + "saved ... " + obj);

  }

  /**
   * The local calendar is looked up once, created if missing, and the outcome is cached in
   * localCalendarReady. False is returned when neither step yields a calendar or the insert fails;
   * otherwise the result is true whatever the update does.
   */
  private boolean saveEvent(JioCalendarEventObject obj) {

    // The check and the creation each set localCalendarReady themselves; re-reading it after each
    // call is how their outcome is seen.
    if (!localCalendarReady) {
      checkLocalCalendarExists();
      if (!localCalendarReady) {
        createLocalCalendar();
        if (!localCalendarReady) {
          return false;
        }
      }
    }

    // Needs localCalendarId, which the block above ensures is set before any event values are
    // built.
    ContentValues cv = buildEventValues(obj);

    boolean insert = true;
    // Matching is by title, start and calendar id only, so a second event with the same title and
    // start replaces the first instead of being added.
    String eventId = findExistingEventId(cv);
    if (eventId == null) { insert = true; } else { insert = false; }

    if (insert) {

      // insertEvent removes _ID from cv, so the provider assigns a fresh row id, which is then
      // used for the reminders.
      String id = insertEvent(cv);
      if (id == null) {
        return false;
      }
      JSONArray jsonAlarms = obj.getAlarms();
      insertAlarms(id, jsonAlarms);

    } else {

      boolean ok = updateEvent(eventId, cv);
      JSONArray jsonAlarms = obj.getAlarms();
      // Alarms are matched by event, minutes and method, so existing reminders absent from the
      // incoming list are left in place.
      ok = upsertAlarms(eventId, jsonAlarms);

    }

    return true;

  }


  /**
   * Takes no action with the object; attendees are never written to the provider.
   */
  private boolean saveAttendee(JioCalendarAttendeeObject obj) {
    return false;
  }

  /**
   * An event counts as existing when a non-deleted row in the same calendar has the same title and
   * start, and the first match wins. Returns null on no match or on any failure, which makes saveEvent insert.
   */
  private String findExistingEventId(ContentValues cv){

    String fnName = "eventExists() ";

    String existingEventId = null;
    try {
      // DTSTART was put as a long, so getAsString gives its decimal text, which matches the stored
      // value as a string argument.
      String title = cv.getAsString(Events.TITLE);
      String dtstart = cv.getAsString(Events.DTSTART);

      String projection[] = {Events._ID, Events.TITLE, Events.DTSTART};
      String selection = (new StringBuilder()).append("(").append(Events.TITLE).append("=? AND ").
              append(Events.DTSTART).append("=? AND ").append(Events.CALENDAR_ID).append("=? AND ").
              append(Calendars.DELETED).append("=? )").toString();
      // CALENDAR_ID comes from localCalendarId as put by buildEventValues, so only events in the
      // local calendar can match.
      String selectionArgs[] = {title, dtstart, cv.getAsString(Events.CALENDAR_ID), "0"};

      Cursor cursor = null;
      try {
        ContentResolver contentResolver = context.getContentResolver();
        cursor = contentResolver.query(eventsUri, projection, selection, selectionArgs, null);
      } catch(Exception ex){
        log.warn("JioCalendarManager", "problem getting existing calendar event id: " + ex.toString());
      }

      if (cursor != null) {

        if (cursor.moveToFirst()) {
          // Calendars._ID and Events._ID are both the "_id" column, so this reads the event's row
          // id.
          existingEventId = cursor.getString(cursor.getColumnIndex(Calendars._ID));
        }

        cursor.close();

      }

    } catch (Exception exception) {
      log.warn("JioCalendarManager", "problem checking for event: " + exception.toString());
      exception.printStackTrace();
    }

    log.debug("JioCalendarManager", fnName + "existingEventId=" + existingEventId);

    return existingEventId;

  }


  /**
   * Writes through the sync-adapter events URI. The new id is the last path segment of the
   * returned uri, so ".../events/42" gives "42". A null uri or an exception yields null, which
   * saveEvent treats as failure.
   */
  private String insertEvent(ContentValues cv){

    String fnName = "insertEvent() ";

    String id = null;
    try {
      // Removing _ID mutates the caller's ContentValues, so the sender's event id is never written
      // as the local row id.
      cv.remove(Events._ID);
      ContentResolver contentResolver = context.getContentResolver();
      Uri uri = contentResolver.insert(getEventsUri(), cv);

      if (uri != null) {
        log.debug("JioCalendarManager", fnName + "Event Successfully Added, uri: " + uri);
        log.debug("JioCalendarManager", fnName + "Event Successfully Added, id? " + uri.getLastPathSegment());
        id = uri.getLastPathSegment();
      } else {
        log.warn("JioCalendarManager", "addEvent() Event Not Added (" + cv + ")");
      }

    } catch(Exception ex){
      log.warn("JioCalendarManager","problem adding event(" + cv + ")");
      ex.printStackTrace();
    }
    return id;

  }


  /**
   * Addresses the row by appending the id to the sync-adapter URI, so no selection is passed. The
   * result is true whether rows were updated, none matched or an exception was logged.
   */
  private boolean updateEvent(String eventId, ContentValues cv){

    try {
      Uri uri = getEventsUri().buildUpon().appendPath(eventId).build();
      cv.remove(Events._ID);
      ContentResolver contentResolver = context.getContentResolver();
      int numRows = contentResolver.update(uri, cv, null, null);

      if (numRows > 0){
        log.debug("JioCalendarManager","updateEvent() Event Successfully Updated " + numRows + " rows");
      } else {
        log.warn("JioCalendarManager","updateEvent() Event No Rows Updates (" + cv + ")");
      }

    } catch (Exception ex){
      log.warn("JioCalendarManager","problem updating event : " + eventId + " : " + ex.toString());
    }
    return true;

  }


  /**
   * The incoming interval is in seconds and is turned back into minutes before matching. For
   * example, "600" becomes "10", so it compares against the provider's minutes column. Returns the
   * first matching reminder id, or null on no match or any failure.
   */
  private String findAlarmId(String eventId, JSONObject jsonAlarm){

    String fnName = "alarmExists() ";

    String existingId = null;
    try {

      String seconds = jsonAlarm.getString("interval");
      // A fractional value such as "600.0" is cut at the dot first, so it still matches 10
      // minutes.
      String minutes = secondsToMinutes(seconds);
      String method = jsonAlarm.getString("method");

      String projection[] = {Reminders._ID, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD};
      String selection = (new StringBuilder()).append(Reminders.EVENT_ID).append("=? AND ").
              append(Reminders.MINUTES).append("=? AND ").append(Reminders.METHOD).append("=?").toString();
      String selectionArgs[] = {eventId, minutes, method};

      ContentResolver contentResolver = context.getContentResolver();
      Cursor cursor = contentResolver.query(remindersUri, projection, selection, selectionArgs, null);
      if (cursor != null) {

        if (cursor.moveToFirst()) {
          existingId = cursor.getString(cursor.getColumnIndex(Reminders._ID));
        }

        cursor.close();
      }
    } catch (Exception exception) {
      log.warn("JioCalendarManager", fnName + "problem checking for alarm: " + exception.toString());
    }

    log.debug("JioCalendarManager", fnName + "exists? " + existingId);

    return existingId;

  }


  /**
   * Each alarm is tried separately: a bad entry or a failed insert is logged and the loop moves
   * on. The result is true whether or not any reminder was added.
   */
  private boolean insertAlarms(String eventId, JSONArray alarms){

    String fnName = "insertAlarms() ";

    // A null alarms array gives zero iterations, so an event without alarms gets no reminders.
    int numRows = alarms == null ? 0 : alarms.length();
    for (int i = 0; i < numRows; i++) {

      JSONObject jsonAlarm = null;

      try {

        jsonAlarm = alarms.getJSONObject(i);

        String seconds = jsonAlarm.getString("interval");
        String minutes = secondsToMinutes(seconds);
        String method = jsonAlarm.getString("method");

        ContentValues cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, minutes);
        cv.put(Reminders.METHOD, method);

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(remindersUri, cv);

        if (uri != null) {
          log.debug("JioCalendarManager", fnName + "Reminder Successfully Added, uri: " + uri);
        } else {
          log.warn("JioCalendarManager", fnName + "Reminder Not Added (" + alarms + ")");
        }

      } catch (Exception ex) {
        log.warn("JioCalendarManager", fnName + "problem adding alarm(" + jsonAlarm + ") " + ex.toString());
        ex.printStackTrace();
      }
    }
    return true;
  }


  /**
   * An existing reminder is updated only when one already matches event, minutes and method. That
   * update writes back the same three values, so in effect new rows appear only for combinations
   * not yet present.
   */
  private boolean upsertAlarms(String eventId, JSONArray jsonAlarms){

    String fnName = "upsertAlarms() ";

    int numRows = jsonAlarms == null ? 0 : jsonAlarms.length();
    for (int i = 0; i < numRows; i++) {
      try {

        JSONObject jsonAlarm = jsonAlarms.getJSONObject(i);
        String seconds = jsonAlarm.getString("interval");
        String minutes = secondsToMinutes(seconds);
        String method = jsonAlarm.getString("method");

        ContentValues cv = new ContentValues();
        cv.put(Reminders.EVENT_ID, eventId);
        cv.put(Reminders.MINUTES, minutes);
        cv.put(Reminders.METHOD, method);

        // Looked up per alarm, so two identical entries in the incoming array both match the same
        // existing row if it exists beforehand.
        String alarmId = findAlarmId(eventId, jsonAlarm);

        if (alarmId != null) {

          Uri uri = remindersUri.buildUpon().appendPath(alarmId).build();
          ContentResolver contentResolver = context.getContentResolver();
          int updatedRows = contentResolver.update(uri, cv, null, null);

          if (updatedRows > 0){
            log.debug("JioCalendarManager",fnName + "Alarm Successfully Updated " + updatedRows+ " rows");
          } else {
            log.warn("JioCalendarManager", fnName + "Alarm No Rows Updated (" + jsonAlarm + ")");
          }

        } else {

          // Only reached when no reminder with this event, minutes and method exists, so a changed
          // interval adds a new reminder rather than changing an old one.
          ContentResolver contentResolver = context.getContentResolver();
          Uri uri = contentResolver.insert(remindersUri, cv);

          if (uri != null) {
            log.debug("JioCalendarManager",fnName + "Alarm Successfully Added, uri: " + uri);
          } else {
            log.warn("JioCalendarManager", fnName + "Alarm Not Added (" + jsonAlarm + ")");
          }

        }

      } catch (Exception ex){
        log.warn("JioCalendarManager", fnName + "problem adding alarms(" + jsonAlarms + ") " + ex.toString());
        ex.printStackTrace();
      }

    }

    return true;

  }

  /**
   * Only calendar rows of the "Phone"/"LOCAL" account are examined. Readiness is set from the row
   * count before any column is read, so any such row counts whatever its access level. An
   * exception is logged and leaves earlier values in place.
   */
  @SuppressLint("InlinedApi")
  private void checkLocalCalendarExists() {

    String fnName = "checkCalendarExists() ";

    try {

      // Queried through the plain calendars URI, while creation uses the sync-adapter URI; both
      // filter on the same account name and type.
      Uri uri = calendarsUri;
      // Before API 14, the account columns use the older "_sync_account" names, matching the
      // values buildLocalCalendarValues writes there.
      String selection = Build.VERSION.SDK_INT >= 14
              ? Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?"
              : "_sync_account=? AND _sync_account_type=?";
      String selectionArgs[] = {"Phone", "LOCAL"};
      ContentResolver contentResolver = context.getContentResolver();
      Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
      if (cursor != null) {

        // Set from the count alone, so it is true even if no row below passes the access-level
        // test.
        localCalendarReady = (cursor.getCount() > 0);
        while (cursor.moveToNext()) {

          // Assigned for each row visited, so localCalendarId ends as the first row that passes
          // the test below, or the last row when none does.
          localCalendarId = getLongValue(cursor, Calendars._ID);

          String accountName = getStringValue(cursor, Calendars.ACCOUNT_NAME);
          String ownerAccount = getStringValue(cursor, Calendars.OWNER_ACCOUNT);

          String deleted = getStringValue(cursor, Calendars.DELETED);

          String accountType = null;
          String accessLevel = null;

          if (Build.VERSION.SDK_INT >= 14){
            String displayName = getStringValue(cursor, Calendars.CALENDAR_DISPLAY_NAME);
            accountType = getStringValue(cursor, Calendars.ACCOUNT_TYPE);
            accessLevel = getStringValue(cursor, Calendars.CALENDAR_ACCESS_LEVEL);
          } else {
            accountType = getStringValue(cursor, "_sync_account_type");
            String displayName = getStringValue(cursor, "displayName");
            accessLevel = getStringValue(cursor, "access_level");
          }

          // A null access level or account type makes equals throw, which the outer catch logs,
          // leaving localCalendarReady as already set above.
          if (accessLevel.equals("700")
                  && accountType.equals("LOCAL") ) {
            break;
          }

        }

        cursor.close();

      }

    } catch(Exception ex){
      log.warn("JioCalendarManager", fnName + "exception: " + ex.toString());
      ex.printStackTrace();
    }

  }

  /**
   * Values for a visible, non-synced calendar named "My Calendar" owned by "Phone" on the "LOCAL"
   * account type, with owner access. They are written under the older column names before API 14.
   */
  @SuppressLint("InlinedApi")
  private ContentValues buildLocalCalendarValues(){

    ContentValues cv = new ContentValues();
    cv.put(Calendars.NAME, "My Calendar");
    cv.put(Calendars.OWNER_ACCOUNT, "Phone");
    // SYNC_EVENTS and the name and owner columns are put on every API level; only the account,
    // display, colour, access and visibility columns differ by version.
    cv.put(Calendars.SYNC_EVENTS, 0);

    if (Build.VERSION.SDK_INT >= 14) {

      cv.put(Calendars.ACCOUNT_NAME, "Phone");
      cv.put(Calendars.ACCOUNT_TYPE, "LOCAL");
      cv.put(Calendars.CALENDAR_DISPLAY_NAME, "My Calendar");
      cv.put(Calendars.CALENDAR_COLOR, 0xFFFF0000);
      cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
      cv.put(Calendars.VISIBLE, 1);

    } else {

      cv.put("_sync_account", "Phone");
      cv.put("_sync_account_type", "LOCAL");
      cv.put("displayName", "My Calendar");
      cv.put("color", 0xFFFF0000);
      cv.put("access_level", Calendars.CAL_ACCESS_OWNER);
      cv.put("hidden", 0);

    }

    return cv;
  }

  // Sync-adapter URI for the local "Phone" calendar account
  @SuppressLint({"InlinedApi", "NewApi"})
  private Uri getCalendarsUri() {

    if (Build.VERSION.SDK_INT >= 14) {

      // Inserting a calendar through the provider needs the sync-adapter flag plus the account
      // name and type as query parameters, which these appended parameters supply.
      Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
      builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
      builder.appendQueryParameter(Calendars.ACCOUNT_NAME, "Phone");
      builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL");
      return builder.build();

    } else {

      // The CalendarContract constant is a compile-time String and is inlined, so this branch does
      // not load an API 14 class, which is why InlinedApi is suppressed.
      Uri.Builder builder = calendarsUri.buildUpon();
      builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
      builder.appendQueryParameter("_sync_account", "Phone");
      builder.appendQueryParameter("_sync_account_type", "LOCAL");
      return builder.build();

    }
  }


  /**
   * Events are written with the same sync-adapter flag and account parameters as the calendar
   * creation, so inserts and updates from insertEvent and updateEvent act as the "Phone"/"LOCAL"
   * account.
   */
  @SuppressLint({"InlinedApi", "NewApi"})
  private Uri getEventsUri() {

    if (Build.VERSION.SDK_INT >= 14) {

      Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
      builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
      builder.appendQueryParameter(Calendars.ACCOUNT_NAME, "Phone");
      builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL");
      return builder.build();

    } else {

      Uri.Builder builder = eventsUri.buildUpon();
      builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
      builder.appendQueryParameter("_sync_account", "Phone");
      builder.appendQueryParameter("_sync_account_type", "LOCAL");
      return builder.build();

    }
  }


  /**
   * On success, the new calendar's id comes from the returned row uri. localCalendarReady becomes
   * true only for a non-zero id, and saveEvent relies on that to decide whether to continue.
   */
  private void createLocalCalendar() {

    Uri uri = getCalendarsUri();
    ContentValues cv = buildLocalCalendarValues();

    try {
      Uri uriRow = context.getContentResolver().insert(uri, cv);
      // A null uri stores 0, and a non-numeric segment throws, leaving the earlier id and
      // readiness unchanged.
      localCalendarId = uriRow == null ? 0 : Long.parseLong(uriRow.getLastPathSegment());
      localCalendarReady = localCalendarId != 0;
    } catch (Exception ex){
      log.warn("JioCalendarManager", "problem creating local calendar " + ex.toString());
      ex.printStackTrace();
    }

  }

  /**
   * Returns an empty ContentValues when the title is null or the start is 0; otherwise it maps the
   * object onto provider columns, converting all-day times first.
   */
  public ContentValues buildEventValues(JioCalendarEventObject obj) {

    ContentValues cv = new ContentValues();

    String title = obj.getTitle();
    long startDate = obj.getStartDate();

    if (title != null && startDate != 0) {

      String id = obj.getEventId();
      String description = obj.getDescription();
      String eventLocation = obj.getLocation();
      String rrule = obj.getRrule();
      String rdate = obj.getRdate();
      String duration = obj.getDuration();
      long endDate = obj.getEndDate();
      int allDay = obj.getAllDay();
      int hasAlarm = obj.getHasAlarm();
      int attendees = obj.getAttendees();
      String timezone = obj.getTimeZone();

      // All-day events are re-read so the wall-clock time in the event's zone is stored as the
      // same clock time in UTC. Then an end and a duration that are not on a whole-day boundary
      // are nudged forward.
      if (allDay == 1){
        startDate = convertToUtc(startDate, timezone);
        endDate = convertToUtc(endDate, timezone);
        // An end of -1 is treated as absent: convertToUtc passes it through, it is not bumped
        // here, and it is not written as DTEND below.
        if (endDate != -1){
          endDate = bumpOffMidnight(endDate);
        }
        if (duration != null){
          duration = adjustDurationOffMidnight(duration);
        }
      }

      // _ID is carried here, but insertEvent and updateEvent remove it before writing.
      cv.put(Events._ID, id);
      // Taken from the instance field, not the object, so received events always land in the local
      // calendar.
      cv.put(Events.CALENDAR_ID, localCalendarId);

      cv.put(Events.TITLE, title);
      cv.put(Events.DTSTART, startDate);
      cv.put(Events.HAS_ALARM, hasAlarm);
      cv.put(Events.HAS_ATTENDEE_DATA, attendees);

      if (eventLocation != null) {
        cv.put(Events.EVENT_LOCATION, eventLocation);
      }

      if (description != null) {
        cv.put(Events.DESCRIPTION, description);
      }

      if (timezone != null) {
        cv.put(Events.EVENT_TIMEZONE, timezone);
      }

      if (rrule != null) {
        cv.put(Events.RRULE, rrule);
      }

      // RDATE and DTEND are written only for non-recurring events; with an rrule, the duration is
      // what describes length.
      if (rrule == null && rdate != null) {
        cv.put(Events.RDATE, rdate);
      }

      if (rrule == null && endDate != -1) {
        cv.put(Events.DTEND, endDate);
      }

      // A time-form duration loses its 'T', so "PT3600S" is stored as "P3600S". A value already
      // adjusted to "P3601S" for an all-day event passes unchanged. replace removes every 'T' in
      // the string.
      if (duration != null) {
        if (duration.startsWith("PT")){
          duration = duration.replace("T", "");
        }
        cv.put(Events.DURATION, duration);
      }

      cv.put(Events.ALL_DAY, allDay);

    }

    return cv;
  }

  /**
   * A value divisible by 86400 is returned unchanged; any other value gets 1000 added, so 90000
   * becomes 91000 while 172800 stays.
   */
  private long bumpOffMidnight(long epochSeconds) {

    if ((epochSeconds % 86400) != 0){
      epochSeconds = epochSeconds + 1000;
    }
    return epochSeconds;

  }

  /**
   * With "PT3600S", 3600 % 86400 is 3600, so the result is "P3601S". With "PT86400S", the
   * remainder is 0 and the input is returned unchanged. parseDuration drops any sign, so a
   * negative duration comes back positive when it is adjusted.
   */
  private String adjustDurationOffMidnight(String duration) {

    long seconds = parseDuration(duration);
    if ((seconds % 86400) != 0){
      duration = formatDuration(seconds + 1, "P");
    }
    return duration;

  }

  // Re-reads the wall-clock time in the given zone as if it were UTC
  private long convertToUtc(long epochSeconds, String timezone){

    // -1 and a null zone are returned untouched. TimeZone.getTimeZone falls back to GMT for an ID
    // it does not know, which leaves the time unchanged apart from dropped milliseconds.
    if (epochSeconds != -1 && timezone != null) {
      TimeZone sourceTimezone = TimeZone.getTimeZone(timezone);
      // The formatter is a shared static whose zone is switched here and again before parsing, so
      // these two setTimeZone calls must stay around format and parse respectively.
      dateFormat.setTimeZone(sourceTimezone);
      Calendar calendar = Calendar.getInstance(sourceTimezone);
      calendar.setTimeInMillis(epochSeconds);
      // For a zone at UTC+2, an instant that reads 09:00 there formats as "… 09:00:00" and is
      // parsed back as 09:00 UTC, which is 7,200,000 ms later than the input.
      String yyyyMMddHHmmss = dateFormat.format(calendar.getTime());

      dateFormat.setTimeZone(utcZone);
      try {
        Date date = dateFormat.parse(yyyyMMddHHmmss);
        epochSeconds = date.getTime();
      } catch (ParseException ex){
        log.warn("JioCalendarManager", "problem parsing time string: " + ex.toString());
      }
    }

    return epochSeconds;

  }

  /**
   * "15" gives "900". A null input gives null, and a non-numeric one is logged and gives null. The
   * int product overflows above about 35.7 million minutes.
   */
  private String minutesToSeconds(String minutesString) {
    String secondsString = null;
    if (minutesString != null) {
      try {
        int minutes = Integer.parseInt(minutesString);
        int seconds = minutes*60;
        secondsString = String.valueOf(seconds);
      } catch (Exception exception) {
        log.warn("JioCalendarManager", "can't convert " + minutesString + " to seconds String");
      }
    }
    return secondsString;
  }

  /**
   * The fractional part is cut off, and then integer division truncates, so "90.5" gives "1" and
   * "59" gives "0". A null or non-numeric input gives null.
   */
  private String secondsToMinutes(String _secondsString){
    String minutesString = null;
    if (_secondsString != null) {
      String secondsString = _secondsString;
      try {
        int dotIdx = secondsString.indexOf('.');
        if (dotIdx >= 0){
          secondsString = secondsString.substring(0, dotIdx);
        }
        int seconds = Integer.parseInt(secondsString);
        int minutes = seconds/60;
        minutesString = String.valueOf(minutes);
      } catch (Exception exception){
        log.warn("JioCalendarManager", "can't convert " + secondsString + " to minutes String");
      }
    }
    return minutesString;
  }
  
}
