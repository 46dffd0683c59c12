package com.zenlerio.jio.switchapp.utils;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.switchapp.JioSwitchApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Counts how many text messages mention each keyword of KeywordDatabase, then posts the counts
 * to the server and stores the keyword list the server answers (KeywordSearchClient). Each run
 * reads only the messages newer than the last one counted. With no keywords yet, the fetch asks
 * for a refresh, which runs the search again with the keywords just received.
 */
public class KeywordSearchService extends Service implements KeywordCallback {
    static final Logger LOG = Logger.getInstance();
    private boolean refreshing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.debug("KeywordSearchService", "onStartCommand");
        new KeywordSearchTask(this).execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void restartSearch() {
        KeywordDatabase keywordStore = KeywordDatabase.getInstance(this);
        ArrayList<String> keywords = keywordStore.getKeywordList();
        LOG.info("KeywordSearchService", "restartSearch: " + keywords.size() + " keywords, refresh? " + refreshing);
        if (!keywords.isEmpty()) {
            countMessages(keywordStore, keywords);
        }
        new KeywordSearchClient(this).fetchKeywords(this, keywords.isEmpty() && !refreshing);
    }

    private void countMessages(KeywordDatabase keywordStore, ArrayList<String> keywords) {
        long maxTimestamp = JioSwitchApplication.getLongPreference(SyncKeys.maxTimestampKey, 0L);
        long minTimestamp = JioSwitchApplication.getLongPreference(SyncKeys.minTimestampKey, Long.MAX_VALUE);
        KeywordCounter counter = new KeywordCounter(keywords);
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Uri.parse("content://sms"), new String[] {"body", "date"},
                    "date > ?", new String[] {String.valueOf(maxTimestamp)}, null);
            while (cursor != null && cursor.moveToNext()) {
                counts = counter.countKeywords(cursor.getString(0));
                long date = cursor.getLong(1);
                maxTimestamp = Math.max(maxTimestamp, date);
                minTimestamp = Math.min(minTimestamp, date);
            }
        } catch (RuntimeException e) {
            LOG.warn("KeywordSearchService", "countMessages: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        keywordStore.updateCounts(counts, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        JioSwitchApplication.setLongPreference(SyncKeys.maxTimestampKey, maxTimestamp);
        if (minTimestamp != Long.MAX_VALUE) {
            JioSwitchApplication.setLongPreference(SyncKeys.minTimestampKey, minTimestamp);
        }
        JioSwitchApplication.setBooleanPreference(SyncKeys.searchCompletedKey, true);
    }

    @Override
    public void onRefresh() {
        refreshing = true;
        new KeywordSearchTask(this).execute();
    }

    @Override
    public void onFinish() {
        LOG.debug("KeywordSearchService", "onFinish");
        stopSelf();
    }
}
