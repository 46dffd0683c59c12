/*
 * Keeps keywords with running counts in a single-table SQLite database, through one shared helper
 * instance. Rows are created with insertKeyword, grown by updateCounts and removed by
 * deleteKeyword. They are read back either as JSON objects of id and count or as a plain list of
 * keywords. Each method opens the writable database itself and closes it before returning.
 */
package com.zenlerio.jio.switchapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.utils.Logger;

public class KeywordDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static KeywordDatabase instance = null;
    /**
     * Column names are shared by the CREATE statement, the queries and the JSON keys built in
     * getKeywords, so renaming one also changes the output format.
     */
    private static String keywordColumn = "keyword" ;
    private static String countColumn = "count" ;
    private static String keywordIdColumn = "keywordId";
    private static String deletedColumn = "deleted";
    private static final Logger logger = Logger.getInstance();




    private KeywordDatabase(Context context) {
        super(context, "snw.db", null, 1);
        logger.debug("InternalDB", "Created");
    }

    public static KeywordDatabase getInstance(Context context){
        logger.debug("InternalDB", "Created");
        if (instance == null) {
            // Application context, so the helper does not hold a shorter-lived context passed by
            // the caller; later calls ignore their context argument.
            instance = new KeywordDatabase(context.getApplicationContext());
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // keyword is the primary key, so each keyword can be stored at most once.
        String createTableQuery = "CREATE TABLE " + "Keyword_Data" +
                " ("
                + keywordColumn + " TEXT PRIMARY KEY, "
                + countColumn + " INTEGER , "
                + keywordIdColumn + " TEXT)" ;
        db.execSQL(createTableQuery);
        logger.info("InternalDB",createTableQuery);
        logger.info("IntenalDb","test");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table, discarding all stored keywords and counts before
        // recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + "Keyword_Data");
        onCreate(db);
    }


    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert rejects the row, as it does for a
     * keyword already present.
     */
    public long insertKeyword(String keyword, String keywordId , int count) {

        SQLiteDatabase database = getWritableDatabase();
        long rowId=0;
        logger.debug("InternalDB", "Sqlite DB created");

        ContentValues values = new ContentValues();
        values.put(keywordColumn, keyword);
        values.put(countColumn, count);
        values.put(keywordIdColumn , keywordId);

        try {
            rowId = database.insert("Keyword_Data", null, values);
            logger.debug("InternalDB", "Sqlite database entry success");
        }
        catch(SQLException sqle){
            logger.debug("InternalDB", "Sqlite database entry failed : " + sqle.getMessage());
        }

        database.close();
        return rowId;
    }


    /**
     * Adds each map value to its keyword's stored count; for example, a stored 3 plus an entry of
     * 2 gives 5. A keyword with no row matches nothing and is left unchanged without error. The
     * count goes into the SQL text as an int, while the keyword is bound as a parameter.
     */
    public void updateCounts(HashMap<String, Integer> keywordCount , String currentDate){

        SQLiteDatabase database = getWritableDatabase();
        Iterator<Map.Entry<String, Integer>> itr = keywordCount.entrySet().iterator();

        while(itr.hasNext()) {
            Map.Entry<String, Integer> entry = itr.next();
            int count = entry.getValue();
            String query = "UPDATE Keyword_Data SET " + countColumn + " = " + countColumn + " + " + count  + " where " + keywordColumn + "= ?";

            try {
                database.execSQL(query, new Object[]{entry.getKey()});
            }
            catch (SQLException e) {
                logger.warn("Keyword", e.getMessage());
            }

            logger.info("Update query", query);

        }
        database.close();
    }


    /**
     * Returns false only when execSQL throws; deleting a keyword that is not stored still returns
     * true.
     */
    public boolean deleteKeyword(String keyword){
        logger.debug("InternalDB", "delete");
        boolean result = true ;
        SQLiteDatabase database = getWritableDatabase();
        String query = "DELETE FROM " + "Keyword_Data" + " where " + keywordColumn + " = ?";
        logger.debug("querydelete",query);
        try{
            database.execSQL(query, new Object[]{keyword});
        }
        catch(SQLException sqle){
            result = false;
        }

        database.close();
        return result;


    }


    /**
     * Returns one object per row with the keys keywordId and count; the keyword text itself is not
     * included. An empty table gives an empty array.
     */
    public JSONArray getKeywords() {

        JSONArray jsonArray = new JSONArray();
        String selectQuery = "SELECT " + keywordIdColumn + "," + countColumn + " FROM Keyword_Data" ;
        logger.info("getKeyword", selectQuery);
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(selectQuery, null);

        if(cursor!=null) {
            boolean repeat = cursor.moveToFirst();
            if(repeat==true){
                do {

                    JSONObject jo = new JSONObject();
                    try {
                        jo.put(keywordIdColumn, cursor.getString(cursor.getColumnIndex(keywordIdColumn)));
                        jo.put(countColumn, cursor.getInt(cursor.getColumnIndex(countColumn)));
                        logger.info("Keyword", cursor.getColumnNames() + cursor.toString());
                        jsonArray.put(jo);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    repeat = cursor.moveToNext();

                }while(repeat==true);
            }
        }
        cursor.close();
        database.close();
        return jsonArray;
    }

    /**
     * Returns every stored keyword in cursor order, or an empty list for an empty table.
     */
    public ArrayList<String> getKeywordList(){

        ArrayList<String> keywordsList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM Keyword_Data", null);

        if (cursor!=null){
            boolean repeat = cursor.moveToFirst();
            if (repeat==true){
                do {
                    keywordsList.add(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                }while(cursor.moveToNext());
            }
        }
        cursor.close();
        database.close();
        return keywordsList;
    }

}
