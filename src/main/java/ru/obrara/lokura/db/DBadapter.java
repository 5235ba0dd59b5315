/*
 * Wraps a SQLite database named "lokura" with two tables: log (imei, bypass_id, markers_id, key,
 * comment, pics, datetime and an isSended flag) and markers (markers_id, sayname, key).
 * DatabaseHelper creates both tables and, on a version change, drops and recreates them, so stored
 * rows are lost. openMain fills the db field that every query and write uses, and startTransaction
 * reopens it if closed. Both add methods upsert: they look up a matching row with a bound query,
 * then update it by id or insert a new row.
 */
package ru.obrara.lokura.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBadapter {

    private static final String DATABASE_NAME = "lokura";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops both tables with all
     * their rows.
     */
    private static final int DATABASE_VERSION = 5;
    private final Context context;
    private DatabaseHelper DBHelper;
    SQLiteDatabase db;
    /**
     * Tracks only openMain and closeMain; the reopen in startTransaction does not set it.
     */
    private boolean isOpen;

    public DBadapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    public DBadapter openMain() throws SQLException {
        Log.e("test", "wait");
        // After this close, isOpen is always false, so the branch below always runs and each call
        // gets a fresh writable handle from the helper.
        if (isOpen) {
            closeMain();
        }
        if (!isOpen) {
            isOpen = true;
            db = DBHelper.getWritableDatabase();
        }

        return this;
    }

    public void closeMain() {
        isOpen = false;
        // SQLiteOpenHelper.close closes the database it opened, so db is left closed until
        // openMain or startTransaction reopens it.
        DBHelper.close();
    }

    public void addToLog(String imei, String bypass_id, String markers_id, String key, String comment, String pics, int isSended, int datetime) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("imei", imei);
        initialValues.put("bypass_id", bypass_id);
        initialValues.put("markers_id", markers_id);
        initialValues.put("key", key);
        initialValues.put("comment", comment);
        initialValues.put("pics", pics);
        initialValues.put("isSended", isSended);
        initialValues.put("datetime", datetime);
        // The two strings are bound to the placeholders while datetime is spliced in as a number;
        // for example datetime 100 gives "WHERE imei = ? AND bypass_id = ? AND datetime = 100".
        Cursor c = getLogQuery("WHERE imei = ? AND bypass_id = ? AND datetime = " + datetime, new String[]{imei, bypass_id});
        if (c != null) {
            if (c.getCount() > 0) {
                // getLogQuery has already moved to the first row, so this reads that row's id; if
                // several rows match, only the first one is updated.
                db.update("log", initialValues, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
            } else {
                db.insert("log", null, initialValues);
            }
            c.close();
        } else {
            // A null cursor means the lookup threw, and the values are inserted without checking
            // for an existing row.
            db.insert("log", null, initialValues);
        }
    }

    public void addToMarkers(String markers_id, String sayname, String key) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("markers_id", markers_id);
        initialValues.put("sayname", sayname);
        initialValues.put("key", key);
        // Markers are matched on markers_id alone, so a repeat id replaces sayname and key of the
        // first matching row.
        Cursor c = getMarkersQuery("WHERE  markers_id = ?", new String[]{markers_id});
        if (c != null) {
            if (c.getCount() > 0) {
                db.update("markers", initialValues, "id = ?", new String[]{c.getString(c.getColumnIndex("id"))});
            } else {
                db.insert("markers", null, initialValues);
            }
            c.close();
        } else {
            db.insert("markers", null, initialValues);
        }

    }

    /**
     * Returns the number of rows changed: 1 when the id exists, 0 when it does not.
     */
    public long updateLog(int rowId, int isSended) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("isSended", isSended);
        String[] where = new String[1];
        where[0] = rowId + "";
        return db.update("log", initialValues, "id = ?", where);
    }

    public void deleteSendedLog() {
        db.delete("log", "isSended = 1", null);
    }

    public void deleteMarkers() {
        // An empty where clause makes SQLiteDatabase.delete remove every row of markers.
        db.delete("markers", "", null);

    }

    /**
     * The where text is appended unbound after "SELECT * FROM log ", so it must be empty or a
     * complete clause such as "WHERE ..."; any SQL error returns null instead of throwing, and a
     * returned cursor sits on its first row, or past the end when empty.
     */
    public Cursor getLogQuery(String where) throws SQLException {
        try {
            Cursor cur = db.rawQuery("SELECT * FROM log " + where, null);
            if (cur != null) {
                cur.moveToFirst();

            }
            return cur;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * same as getLogQuery(String), with values bound to the "?" placeholders of the where clause
     */
    private Cursor getLogQuery(String where, String[] args) {
        try {
            Cursor cur = db.rawQuery("SELECT * FROM log " + where, args);
            if (cur != null) {
                cur.moveToFirst();
            }
            return cur;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract as getLogQuery(String): unbound clause text, null on any error, cursor moved
     * to its first row.
     */
    public Cursor getMarkersQuery(String where) throws SQLException {
        try {
            Cursor cur = db.rawQuery("SELECT * FROM markers    " + where, null);
            if (cur != null) {
                cur.moveToFirst();

            }
            return cur;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * same as getMarkersQuery(String), with values bound to the "?" placeholders of the where clause
     */
    private Cursor getMarkersQuery(String where, String[] args) {
        try {
            Cursor cur = db.rawQuery("SELECT * FROM markers    " + where, args);
            if (cur != null) {
                cur.moveToFirst();
            }
            return cur;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each startTransaction needs exactly one matching call here; without a prior
     * setTransactionSuccessful, the changes made since it began are rolled back.
     */
    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {

        return db.inTransaction();
    }

    /**
     * marks the current transaction as successful
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();

    }

    /**
     * reopens the database if it was closed and begins a non-exclusive transaction
     */
    public void startTransaction() {

        // Covers a handle closed by closeMain; isOpen stays false after this reopen.
        if (!db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        // Nested begins join the outer transaction, which commits only if every level was marked
        // successful.
        db.beginTransactionNonExclusive();
    }

    /**
     * datetime holds the int passed to addToLog, and isSended holds 0 or 1 as written by addToLog
     * and updateLog and read by deleteSendedLog.
     */
    private static final String CREATE_LOG =
            "create table log (id integer primary key autoincrement, "
                    + "imei text,"
                    + "bypass_id text,"
                    + "markers_id text,"
                    + "key text,"
                    + "comment text,"
                    + "pics text,"
                    + "datetime integer,"
                    + "isSended integer" +
                    ");";

    private static final String CREATE_MARKERS =
            "create table markers (id integer primary key autoincrement, "
                    + "markers_id text,"
                    + "sayname text,"
                    + "key text" +
                    ");";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOG);
            db.execSQL(CREATE_MARKERS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Drops regardless of the old and new versions, then onCreate rebuilds empty tables.
            db.execSQL("DROP TABLE IF EXISTS log");
            db.execSQL("DROP TABLE IF EXISTS markers");

            onCreate(db);
        }

    }

}
