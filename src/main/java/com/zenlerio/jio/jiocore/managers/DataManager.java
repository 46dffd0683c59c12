/*
 * Base class for each kind of transferable data. Subclasses supply type, priority, name, chunk
 * indexes, permission check, counting, sending and cancellation. This class holds the shared
 * progress counters and the listener, plus helpers that read cursor columns and count content
 * provider rows. Sending runs on a new thread through startReadThread. When setListener installs a
 * different listener, it schedules completion work through processReceivedObjects and replays any
 * objects held in receivedObjects through startTransfer.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenlerio.jio.jiocore.TransferListener;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class DataManager implements TransferListener, Serializable {
    final static transient Logger logger = Logger.getInstance();

    /**
     * Static, so one context is set when the class loads and shared by every manager; it is not
     * part of serialized state.
     */
    static protected transient Context context;

    static {
        context = JioSwitchApplication.getAppContext();
    }

    /**
     * Values used by CallLogManager: 0 while running or done, 3 after cancelTransfer2 and 4 after
     * a failed read.
     */
    public int transferStatus;
    public int itemsProcessed = 0;
    public int classItemsTotal = 0;
    public int itemsTransferred = 0;
    public long bytesProcessed = 0L;
    public long bytesTransferred = 0L;
    protected ArrayList<JioTransferObject> receivedObjects;
    /**
     * Transient, so it is not serialized; a deserialized manager has a null listener until
     * setListener is called.
     */
    public transient DataManagerListener listener;

    protected DataManager() {
    }

    public void setListener(DataManagerListener listener) {
        // The test reduces to a change of listener. Passing the current listener again does
        // nothing, while passing null over a set listener clears it and still runs the steps
        // below.
        if (this.listener == null || this.listener != listener) {
            logger.info("JioDataManager", "setListener: data manager interface was " + this.listener + " now set to " + listener);
            this.listener = listener;
            // Completion processing is scheduled before the held objects are replayed.
            processReceivedObjects();

            // Replay runs only for a non-null list, and ReceivedObjectsProcessor empties the list
            // when it finishes.
            if (receivedObjects != null) {
                Runnable dataProcessor = new ReceivedObjectsProcessor(this);

                ThreadManager.getInstance().executeBlocking(dataProcessor, "PROCESS RECEIVED TRANSFER OBJECTS");
            }
        }
    }

    public abstract void transferItems();

    public abstract boolean isPermissionGranted();

    public boolean isReady() {
        return true;
    }

    public abstract int getDataType();

    public abstract int getPriority();

    public abstract String getName2();

    public abstract void setAppDescriptions(ArrayList<JioAppManager.AppDescription> appDescriptionsList);

    public abstract ArrayList getAppList();

    @Override
    public abstract int[] getChunkIndexes();

    public abstract String getStatusString();

    public abstract void countItems(TransferProgressListener transferProgressListener);

    @Override
    public String toString() {
        return "[" + getDataType() + "," + getName2() + "," + getPriority()
                + "," + Arrays.toString(getChunkIndexes()) + "," + isPermissionGranted() + ","
                + itemsProcessed + "," + classItemsTotal + "," + itemsTransferred
                + "," + bytesProcessed + "," + bytesTransferred + ","
                + transferStatus + "]";
    }

    @Override
    public File writeChunkToFile(String fileName, byte[] data, long offset, int chunkSize) {
        return null;
    }

    @Override
    public void onTransferComplete() {
    }

    @Override
    public void cancelTransfer() {
    }

    public abstract void cancelTransfer2();

    public abstract void resetTransfer();

    @Override
    public void setTransferredBytes(long transferredBytes) {
    }

    @Override
    public synchronized void startTransfer(JioTransferObject transferObject) {
    }

    public void startReadThread(TransferProgressListener transferProgressListener) {
        Runnable transferObjects = new ClassTransferRunnable(this, transferProgressListener);

        // Each call starts a new thread outside ThreadManager, so two calls send concurrently.
        new Thread(transferObjects).start();
    }

    @Override
    public void onFileStarted(String fileName, long fileSize) {
    }

    public void processReceivedObjects() {
        // With no listener nothing is scheduled; a later setListener call triggers this again.
        if (listener != null) {
            int dataType = getDataType();
            Runnable processWhenComplete = new TransferCompleteRunnable(this, dataType);

            ThreadManager.getInstance().executeBlocking(processWhenComplete, "PROCESS RECEIVED DATA TYPE " + dataType);
        }
    }

    /**
     * The four arrays are parallel and indexed alongside uriArray, so each must be at least as
     * long as it. For two URIs counting 3 and 5 rows, 8 is stored and reported.
     */
    protected void readItems(
            int dataType, // type of data being read
            Uri[] uriArray, // content uris to count
            String[][] projection1d, // projection for each uri
            String[] selection2d, // selection for each uri
            String[][] selectionArgs2d, // selection arguments for each uri
            TransferProgressListener listener) {

        // Reset first so repeated counting does not add onto an earlier total.
        classItemsTotal = 0;
        logger.info("JioDataManager", "readItemsTotal: dataType=" + dataType + ", listener=" + listener);

        for (int x = 0; x < uriArray.length; x++) {
            classItemsTotal += readCount(uriArray[x], projection1d[x], selection2d[x], selectionArgs2d[x], null);
        }

        logger.info("JioDataManager", "readItemsTotal: dataType=" + dataType + ", mClassItemsTotal=" + classItemsTotal);
        listener.initItemCount(dataType, classItemsTotal, 0);
    }

    protected String getStringValue(Cursor cursor, String column) {
        String value = null;
        int index = cursor.getColumnIndex(column);

        if (index >= 0) {
            value = cursor.getString(index);
        }
        return value;
    }

    protected int getIntValue(Cursor cursor, String column) {
        // -1 marks a column absent from the cursor, not a stored value.
        int value = -1;
        int index = cursor.getColumnIndex(column);

        if (index >= 0) {
            value = cursor.getInt(index);
        }
        return value;
    }

    protected long getLongValue(Cursor cursor, String column) {
        long value = -1;
        int index = cursor.getColumnIndex(column);

        if (index >= 0) {
            value = cursor.getLong(index);
        }
        return value;
    }

    protected Boolean getBooleanValue(Cursor cursor, String column) {
        // A missing column reads as -1 and so as false; stored values above 0, such as 1 or 2,
        // give true, and 0 or below gives false.
        return getIntValue(cursor, column) > 0 ? true : false;
    }

    protected void logColumnNames2(Uri uri) {
        ContentResolver cr = context.getContentResolver();

        if (cr != null) {
            try {
                // A null projection returns every column, so all column names are logged.
                Cursor cursor = cr.query(uri, null, null, null, null);
                logger.debug("JioDataManager", "logColumnNames: uri=" + uri + ": "
                        + (cursor == null ? "cursor is null" : cursor.getCount()));
                if (cursor != null) {
                    for (int x = 0; x < cursor.getColumnCount(); x++) {
                        logger.debug("JioDataManager", "logColumnNames: column[" + x + "] " + cursor.getColumnName(x));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                logger.warn("JioDataManager", "logColumnNames(" + uri + "): problem reading columns names: " + e.toString());
            }
        }
    }

    /**
     * A failing query is logged and yields 0, so readItems keeps summing the other URIs; the
     * cursor is closed in finally on every path.
     */
    private int readCount(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int count = 0;

        logger.debug("JioDataManager", "readCount: contentUri=" + contentUri
                + ", projection=" + Arrays.toString(projection)
                + ", selection=" + selection
                + ", selectionArgs=" + Arrays.toString(selectionArgs)
                + ", sortOrder=" + sortOrder);

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
            logger.debug("JioDataManager", "readCount: cursor=" + cursor);

            if (cursor != null) {
                count = cursor.getCount();
            }
            logger.info("JioDataManager", "readCount: count=" + count);
        } catch (Exception e) {
            logger.warn("JioDataManager", "problem reading cursor count for " + contentUri + ": " + e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
