package com.zenlerio.jio.jiocore.managers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's content provider for one authority (call log, SMS, calendar, media, contacts): one
 * SQLite table per path, text columns made as they are first used, row ids from the path, the box of
 * an SMS path as its type, a playlist's id in its members path. Selections run as a real provider
 * runs them (wrapped in brackets), so the manager's own queries and writes run for real.
 */
public class TableProvider extends ContentProvider {
    static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft", "outbox");
    final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** A fresh, empty provider for the authority: a phone without data of that kind. */
    static TableProvider at(String authority) {
        TableProvider p = Robolectric.buildContentProvider(TableProvider.class).create(authority).get();
        if (authority.equals("com.android.contacts")) p.contacts();
        if (authority.equals("sms")) p.db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id TEXT,"
                + " address TEXT, person TEXT, date TEXT, date_sent TEXT, protocol TEXT, read TEXT, status TEXT, type TEXT,"
                + " subject TEXT, body TEXT, seen TEXT)");
        return p;
    }

    /**
     * The contacts schema: raw contacts (each its own contact), their data rows, groups, and the
     * views the provider derives from them (contacts, raw contact entities, group summaries).
     */
    private void contacts() {
        StringBuilder data = new StringBuilder(), entity = new StringBuilder();
        List<String> cols = new ArrayList<>(Arrays.asList("mimetype", "is_primary", "is_super_primary", "data_version", "group_sourceid"));
        for (int i = 1; i <= 15; i++) cols.add("data" + i);
        for (int i = 1; i <= 4; i++) cols.add("data_sync" + i);
        for (String c : cols) {
            data.append(", ").append(c).append(c.equals("data15") ? " BLOB" : " TEXT");
            entity.append(", d.").append(c).append(" AS ").append(c);
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, deleted TEXT DEFAULT 0,"
                + " starred TEXT, custom_ringtone TEXT, times_contacted TEXT, last_time_contacted TEXT, send_to_voicemail TEXT,"
                + " sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER" + data + ")");
        db.execSQL("CREATE TABLE grp (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
                + " sourceid TEXT, group_visible TEXT, notes TEXT, system_id TEXT, deleted TEXT DEFAULT 0)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, starred, custom_ringtone, times_contacted,"
                + " last_time_contacted, send_to_voicemail, 0 AS is_user_profile, (SELECT data1 FROM data WHERE"
                + " raw_contact_id = raw_contacts._id AND mimetype = 'vnd.android.cursor.item/name') AS display_name FROM raw_contacts");
        db.execSQL("CREATE VIEW raw_contact_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, r.sync3 AS sync3,"
                + " r.starred AS starred, r.deleted AS deleted, d._id AS data_id" + entity
                + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW groups_summary AS SELECT grp.*, (SELECT COUNT(*) FROM data WHERE mimetype ="
                + " 'vnd.android.cursor.item/group_membership' AND data1 = grp._id) AS summ_count FROM grp");
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }

    /** The table for the uri; the column values the path fixes go into fixed (column, value...). */
    String table(Uri uri, List<String> fixed) {
        List<String> s = uri.getPathSegments();
        if (uri.getAuthority().equals("sms")) {
            if (!s.isEmpty()) fixed.addAll(Arrays.asList("type", String.valueOf(BOXES.indexOf(s.get(0)) + 1)));
            return "sms";
        }
        String t = s.get(0);
        int id = 1;
        if (uri.getAuthority().equals("media")) { // external/images/media/7, external/audio/playlists/3/members
            t = (t.equals("internal") ? "internal_" : "") + (s.get(2).equals("media") ? s.get(1) : s.get(2));
            id = 3;
            if (s.size() > 4) {
                fixed.addAll(Arrays.asList("playlist_id", s.get(3)));
                return "members";
            }
        }
        if (s.size() > id) fixed.addAll(Arrays.asList("_id", s.get(id)));
        return t.equals("groups") ? "grp" : t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> fixed = new ArrayList<>();
        String t = table(uri, fixed);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < fixed.size(); i += 2) {
            qb.appendWhere((i > 0 ? " AND " : "") + fixed.get(i) + "=?");
            all.add(fixed.get(i + 1));
        }
        if (args != null) all.addAll(Arrays.asList(args));
        String[] a = all.toArray(new String[0]);
        return run(t, () -> qb.query(db, projection, selection, a, null, null, sort));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> fixed = new ArrayList<>();
        String t = table(uri, fixed);
        ContentValues row = new ContentValues(values);
        for (int i = 0; i < fixed.size(); i += 2) row.put(fixed.get(i), fixed.get(i + 1));
        long id = run(t, () -> db.insertOrThrow(t, null, row));
        inserted(t, id);
        return uri.buildUpon().clearQuery().appendPath(String.valueOf(id)).build();
    }

    /** A new raw contact becomes a contact of its own, as the provider's aggregation makes it. */
    private void inserted(String table, long id) {
        if (table.equals("raw_contacts")) db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String t = table(uri, all);
        String where = where(all, selection, args);
        return run(t, () -> db.update(t, values, where, all.toArray(new String[0])));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String t = table(uri, all);
        String where = where(all, selection, args);
        return run(t, () -> db.delete(t, where, all.toArray(new String[0])));
    }

    /** Turns the fixed (column, value) pairs into "col=?" terms and leaves only the arguments in all. */
    private static String where(List<String> all, String selection, String[] args) {
        StringBuilder w = new StringBuilder("1");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < all.size(); i += 2) {
            w.append(" AND ").append(all.get(i)).append("=?");
            values.add(all.get(i + 1));
        }
        if (selection != null) w.append(" AND (").append(selection).append(")");
        if (args != null) values.addAll(Arrays.asList(args));
        all.clear();
        all.addAll(values);
        return w.toString();
    }

    /** Text columns; a deleted flag starts at 0, as in the device's tables. */
    private static String column(String name) {
        return name + " TEXT" + (name.equals("deleted") ? " DEFAULT 0" : "");
    }

    static final Pattern MISSING = Pattern.compile("no such table: (\\w+)|no such column: (\\w+)|has no column named (\\w+)");

    /** Runs the statement, making a missing table or column first, as the real schema has them. */
    <T> T run(String table, Callable<T> op) {
        for (int n = 0; ; n++) {
            try {
                return op.call();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (n > 40 || !m.find()) throw e;
                if (m.group(1) != null) db.execSQL("CREATE TABLE " + m.group(1) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                else db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column(m.group(2) != null ? m.group(2) : m.group(3)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
