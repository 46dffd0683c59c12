/*
 * Moves the device call log between phones in both directions. On the sending side, countItems
 * reports how many rows exist. transferItems reads each row, packs its columns into a JSON-backed
 * JioCallLogObject, sends it through JioReplicationClient and reports progress to the listener. On
 * the receiving side, startTransfer writes each arriving object into the call log, updating a row
 * that matches on number, date and type or inserting a new one. The counters and transferStatus
 * inherited from DataManager are shared by both paths, and cancelTransfer2 sets status 3, which
 * the send loop checks before each row.
 */
package com.zenlerio.jio.jiocore.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog.Calls;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioCallLogObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallLogManager extends DataManager {
    private static final transient Logger logger = Logger.getInstance();
    // data type 9 is call logs
    private static final int[] supportedTypes = new int[]{9};

    @Override
    public int getDataType() {
        return 9;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String getName2() {
        return "Call Logs";
    }

    @Override
    public void setAppDescriptions(ArrayList<JioAppManager.AppDescription> appDescriptions) {
    }

    @Override
    public ArrayList getAppList() {
        // Callers get null, not an empty list, since call logs carry no apps.
        return null;
    }

    @Override
    public int[] getChunkIndexes() {
        // The same array instance is returned on each call, so writing into it changes what every
        // later caller sees.
        return supportedTypes;
    }

    @Override
    public String getStatusString() {
        // For example, 5 processed, 4 transferred and 10 total produce "[Call Logs: items
        // processed: 5, items transferred: 4/10]".
        return "[Call Logs: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + classItemsTotal + "]";
    }

    /**
     * Only _id is queried, since just the row count is needed. If the query throws, a count of 0
     * is reported.
     */
    @Override
    public void countItems(TransferProgressListener listener) {
        Context appContext = JioSwitchApplication.getAppContext();
        try {
            Cursor cursor = appContext.getContentResolver().query(Calls.CONTENT_URI, new String[]{"_id"}, null, null, null);
            // A null cursor leaves classItemsTotal as it was, and that earlier value is what gets
            // reported below.
            if (cursor != null) {
                classItemsTotal = cursor.getCount();
                logger.debug("JioCallLogManager", "mClassItemsTotal = " + classItemsTotal);
                cursor.close();
            }
            listener.initItemCount(9, classItemsTotal, 0);
        } catch (SecurityException se) {
            logger.warn("JioCallLogManager", "permission not granted " + se.toString());
            classItemsTotal = 0;
            listener.initItemCount(9, classItemsTotal, 0);
        } catch (Exception e) {
            e.printStackTrace();
            classItemsTotal = 0;
            listener.initItemCount(9, classItemsTotal, 0);
        }
    }

    @Override
    @SuppressLint({"InlinedApi"})
    public boolean isPermissionGranted() {
        boolean hasPermission = true;
        // Below API 16 no runtime check is made and permission is taken as granted; otherwise 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 16) {
            hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == 0;
            if (!hasPermission) {
                logger.warn("JioCallLogManager", "isPermissionGranted: hasPermission to android.permission.READ_CALL_LOG is NOT GRANTED");
            }
        }
        return hasPermission;
    }

    @Override
    public void transferItems() {
        final long startTime = System.currentTimeMillis();
        JioReplicationClient sender = JioReplicationClient.getInstance();
        Context appContext = JioSwitchApplication.getAppContext();
        String []projection = new String[]{Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE, Calls.TYPE,
                Calls.NEW, Calls.DURATION, Calls.CACHED_NUMBER_TYPE, Calls.CACHED_NUMBER_LABEL};
        // Status 0 is set before reading so that a cancelled (3) or failed (4) state left from an
        // earlier run does not end this one at once.
        transferStatus = 0;
        Cursor cursor = null;
        try {
            // DEFAULT_SORT_ORDER sorts by date descending, so the newest calls are sent first.
            cursor = appContext.getContentResolver().query(Calls.CONTENT_URI, projection, null, null, Calls.DEFAULT_SORT_ORDER);
            logger.debug("JioCallLogManager", "cursor: " + cursor);
            if (cursor != null) {
                // The total is taken again from this cursor so progress counts against the rows
                // actually read, even if the log changed since countItems.
                classItemsTotal = cursor.getCount();
                logger.debug("JioCallLogManager", "mClassItemsTotal: " + classItemsTotal);
                if (classItemsTotal > 0) {
                    itemsTransferred = 0;
                    while (cursor.moveToNext()) {
                        // status 3 means the transfer was cancelled
                        if (transferStatus == 3) {
                            logger.warn("JioCallLogManager", "start: CANCELLED");
                            break;
                        }
                        // Each row has its own try, so a failing row is logged and skipped while
                        // the loop goes on. Progress is still reported: if row 3 of 5 fails, the
                        // reported counts are 1, 2, 2, 3, 4.
                        boolean replicated = false;
                        try {
                            String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
                            String name = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
                            Long numberDate = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
                            String numberType = cursor.getString(cursor.getColumnIndex(Calls.TYPE));
                            int newValue = cursor.getInt(cursor.getColumnIndex(Calls.NEW));
                            long duration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
                            String cachedNumberType = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE));
                            String cachedNumberLabel = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NUMBER_LABEL));

                            JSONObject callLogJsonObject = new JSONObject();
                            callLogJsonObject.put("number", number);
                            callLogJsonObject.put("cached_name", name);
                            callLogJsonObject.put("date", numberDate);
                            callLogJsonObject.put("type", numberType);
                            callLogJsonObject.put("new", newValue);
                            callLogJsonObject.put("duration", duration);
                            callLogJsonObject.put("cached_number_type", cachedNumberType);
                            callLogJsonObject.put("cached_number_label", cachedNumberLabel);
                            JioCallLogObject callLogObject = new JioCallLogObject(callLogJsonObject);
                            // Only rows for which sendObject returns true are counted as
                            // transferred.
                            replicated = sender.sendObject(callLogObject);
                        } catch (Exception e) {
                            logger.warn("JioCallLogManager", "problem transferring call log: " + e.toString());
                        }
                        if (replicated) {
                            itemsTransferred++;
                        }
                        listener.transferClassItemProgress(9, itemsTransferred);
                    }
                }
            }
        } catch (SecurityException se) {
            logger.warn("JioCallLogManager", "permission not granted " + se.toString());
            // status 4 means the transfer failed
            transferStatus = 4;
        } catch (Exception e) {
            logger.warn("JioCallLogManager", "problem replicating calendars: " + e.toString());
            transferStatus = 4;
        } finally {
            // The finally block reports completion for type 9 with the final status on every path,
            // including cancellation, an empty log and a failed query, before the cursor is
            // closed.
            listener.transferCompleteForDataClass(9, transferStatus);
            if (cursor != null) {
                cursor.close();
            }
        }
        logger.warn("JioCallLogManager", "start: DONE mTransferStatus=" + transferStatus + " for "
                + classItemsTotal + " items after " + (System.currentTimeMillis() - startTime) + "mSeconds");
    }

    @Override
    public void cancelTransfer2() {
        // Only the flag is set; the send loop checks it before the next row, so the row being sent
        // when this runs still completes.
        transferStatus = 3;
        logger.debug("JioCallLogManager", "CANCEL TRANSFER now mTransferStatus=" + transferStatus);
    }

    @Override
    public void resetTransfer() {
        logger.debug("JioCallLogManager", "RESET TRANSFER was mClassItemsTransferred=" + itemsTransferred + ", mBytesTransferred=" + bytesTransferred);
        // classItemsTotal and transferStatus are left as they are.
        itemsTransferred = 0;
        bytesTransferred = 0;
        itemsProcessed = 0;
    }

    @Override
    public synchronized void startTransfer(JioTransferObject jioTransferObject) {
        logger.debug("JioCallLogManager", "didReceiveSendObject .. handleObjectReceived");
        // Without permission the object is dropped before any counter changes, so it shows in
        // neither itemsProcessed nor itemsTransferred.
        if (!isPermissionGranted()) {
            logger.warn("JioCallLogManager", "Permission is required");
            return;
        }
        JioCallLogObject jioCallLogObject = (JioCallLogObject) jioTransferObject;
        logger.debug("JioCallLogManager", "handleObjectReceived: " + jioCallLogObject);
        boolean success = writeCallLog(jioCallLogObject);
        if (success) {
            itemsTransferred++;
        }
        itemsProcessed++;
        // Called after each object, so completion processing is scheduled once per received item
        // whenever a listener is set.
        processReceivedObjects();
        logger.debug("JioCallLogManager", "handleObjectReceived: processed " + itemsProcessed
                + ", transferred " + itemsTransferred + " of " + classItemsTotal + ", mDataManagerInterface=" + listener);
    }

    private boolean writeCallLog(JioCallLogObject jioCallLogObject) {
        System.nanoTime();
        // success stays true unless the query or the write throws SecurityException.
        boolean success = true;

        String number = jioCallLogObject.getNumber();
        String name = jioCallLogObject.getCachedName();
        String numberType = jioCallLogObject.getCachedNumberType();
        String numberLabel = jioCallLogObject.getCachedNumberLabel();
        Long numberDate = jioCallLogObject.getDate();
        Long duration = jioCallLogObject.getDuration();
        Integer type = jioCallLogObject.getType();
        Integer newValue = jioCallLogObject.getNewFlag();

        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, numberDate);
        values.put(Calls.DURATION, duration);
        values.put(Calls.TYPE, type);
        values.put(Calls.NEW, newValue);
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.CACHED_NUMBER_TYPE, numberType);
        values.put(Calls.CACHED_NUMBER_LABEL, numberLabel);

        ContentResolver cr = JioSwitchApplication.getAppContext().getContentResolver();
        if (cr != null) {
            String[] projection = new String[]{Calls.NUMBER, Calls.DATE, Calls.TYPE};
            // Matching uses number, date and type together. For number 12345, date 1000 and type 1
            // the args are "12345", "1000" and "1", so a call sent twice updates the first copy
            // instead of adding another row.
            String selection = Calls.NUMBER + "=? AND " + Calls.DATE +
                    "=? AND " + Calls.TYPE + "=?";
            String[] selectionArgs = new String[]{number, String.valueOf(numberDate), String.valueOf(type)};

            Cursor callLogCursor = null;
            try {
                callLogCursor = cr.query(Calls.CONTENT_URI, projection, selection, selectionArgs, null);

                // update an existing matching entry, otherwise insert a new one
                if (callLogCursor != null && callLogCursor.getCount() > 0) {
                    // The update reuses the same selection, so every row that matched is
                    // overwritten with all eight values.
                    cr.update(Calls.CONTENT_URI, values, selection, selectionArgs);
                } else {
                    cr.insert(Calls.CONTENT_URI, values);
                }
                if (callLogCursor != null) {
                    callLogCursor.close();
                }
            } catch (SecurityException se) {
                logger.warn("JioCallLogManager", "permission required: " + se.toString());
                success = false;
            }
        }

        return success;
    }
}
