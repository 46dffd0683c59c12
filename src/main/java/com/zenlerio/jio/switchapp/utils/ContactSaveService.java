package com.zenlerio.jio.switchapp.utils;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenlerio.jio.jiocore.managers.ContactTransferManager;
import com.zenlerio.jio.jiocore.objects.JioContactGroupObject;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the received contacts, which wait as files in the contacts folder, into the phone's
 * contacts in the background (SaveContactsTask), with a progress notification.
 */
public class ContactSaveService extends Service {
    static final Logger logger = Logger.getInstance();
    /** Intent extra: the int the starter passes with its request. */
    public static final String REQUEST_TYPE = "com.zenlerio.jio.jioswitch.CONTACT_SAVE_REQUEST";
    static volatile boolean saveInProgress;
    /** True while no screen of the app is in front. */
    private static volatile boolean appExiting;

    boolean isSaving;
    long lastSaveTime;
    final FilenameFilter folderFilter = new ContactFileFilter(this);
    final FilenameFilter contactFilter = new ContactFileFilter2(this);
    ContactTransferManager contactGroupManager;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    public static void clearAppExiting() {
        appExiting = false;
    }

    public static void markAppExiting() {
        appExiting = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contactGroupManager = new ContactTransferManager();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setContentTitle(getString(R.string.contact_notification_title));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("ContactSaveService", "onStartCommand: request="
                + (intent == null ? "-" : intent.getIntExtra(REQUEST_TYPE, 0)) + ", saving? " + isSaving);
        // One save run at a time; a run already going picks up the folders that are there.
        if (!isSaving) {
            setSaveInProgress(true);
            new Thread(new SaveContactsTask(this, startId)).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setSaveInProgress(false);
        // The user who is in the app has seen the save end; otherwise the notification tells it.
        if (!appExiting) {
            notificationManager.cancel(100);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void setSaveInProgress(boolean inProgress) {
        saveInProgress = inProgress;
    }

    boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /** Saves the groups received with the contacts (one JSON object a line), then drops the file. */
    void readContactGroupsFromFile() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(openFileInput("contact_group.json")));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    contactGroupManager.saveGroup2(new JioContactGroupObject(new JSONObject(line)));
                }
            }
        } catch (IOException e) {
            logger.warn("ContactSaveService", "readContactGroupsFromFile: " + e.toString());
        } catch (JSONException e) {
            logger.warn("ContactSaveService", "readContactGroupsFromFile: " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        deleteFile("contact_group.json");
    }

    String readFileContents(File file) {
        StringBuilder contents = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                contents.append(line).append('\n');
            }
        } catch (IOException e) {
            logger.warn("ContactSaveService", "readFileContents(" + file + "): " + e.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return contents.length() == 0 ? null : contents.toString();
    }

    void deleteFolderAndContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolderAndContents(file);
            }
        }
        folder.delete();
    }
}
