package com.zenlerio.jio.switchapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenlerio.jio.switchapp.JioSwitchApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** SMS keyword statistics: keywords come from the server, the messages mentioning them are counted and posted back. */
@RunWith(RobolectricTestRunner.class)
public class KeywordSearchServiceTest {
    private static final String KEYWORDS = "/snw/mob/keywords";
    private StandInServer server;

    /** The device's SMS store (content://sms): body and date of each message. */
    public static class SmsProvider extends ContentProvider {
        static final Object[][] MESSAGES = {
                {"Your recharge of 199 is done", 1000L},
                {"Big OFFER today: recharge now!", 2000L},
                {"see you at the offers desk", 3000L},
                {"hello", 4000L}};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body", "date"});
            for (Object[] m : MESSAGES) {
                if ((Long) m[1] > Long.parseLong(args[0])) {
                    cursor.addRow(m);
                }
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(0, "490154203237518");
        server = StandInServer.start(JioSwitchApplication.getServerUrl(), StandInServer.dataDir("server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<StandInServer.Request> awaitPosts(int count) throws InterruptedException {
        List<StandInServer.Request> posts = Collections.emptyList();
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            posts = server.received();
            if (posts.size() >= count) {
                break;
            }
            Thread.sleep(10);
        }
        return posts;
    }

    @Test
    public void firstRunFetchesKeywordsThenPostsTheirCounts() throws Exception {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the app starts it on start-up
        assertEquals(KeywordSearchService.class.getName(), start.getComponent().getClassName());
        ServiceController<KeywordSearchService> controller = Robolectric.buildService(KeywordSearchService.class, start).create();
        controller.startCommand(0, 1);

        List<StandInServer.Request> posts = awaitPosts(2);
        assertEquals(2, posts.size());
        assertEquals(KEYWORDS, posts.get(0).path);
        assertEquals(0, new JSONObject(posts.get(0).body).getJSONArray("keywords").length());
        JSONObject second = new JSONObject(posts.get(1).body);
        assertEquals("490154203237518", second.getString("imei"));
        Map<String, Integer> counts = new HashMap<>();
        JSONArray keywords = second.getJSONArray("keywords");
        for (int i = 0; i < keywords.length(); i++) {
            counts.put(keywords.getJSONObject(i).getString("keywordId"), keywords.getJSONObject(i).getInt("count"));
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("1", 2); // recharge
        expected.put("2", 1); // offer (a whole word, any case)
        assertEquals(expected, counts);
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the service ends after the counts are posted", shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(4000L, JioSwitchApplication.getLongPreference(SyncKeys.maxTimestampKey, 0));
    }
}
