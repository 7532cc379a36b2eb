/*
 * Keeps a local SQLite table of sent reports, reached through one process-wide instance from
 * getInstance. addSentRelato inserts a report's time, title and coordinates and writes the
 * generated row id back into that Relato. getSentRelato and getAllSentRelatos turn rows back into
 * Relatos through readRelato, which fills only those same fields. Writes run inside transactions
 * that commit only when setTransactionSuccessful is reached.
 */
package br.com.renneto.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

public class RelatoDB extends SQLiteOpenHelper {


    private static final String TABLE_SENT_RELATO = "s_relato";

    private static final String KEY_S_RELATO_ID = "id";
    private static final String KEY_S_RELATO_TIME = "time";
    private static final String KEY_S_RELATO_TEXT = "text";
    private static final String KEY_S_RELATO_LAT = "lat";
    private static final String KEY_S_RELATO_LNG = "lng";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "relatoDB";

    /**
     * A single shared helper, so all callers go through one open database.
     */
    private static RelatoDB sInstance;

    public static synchronized RelatoDB getInstance(Context context) {

        if (sInstance == null) {
            // The application context is stored rather than the caller's, so the singleton doesn't
            // keep an Activity alive.
            sInstance = new RelatoDB(context.getApplicationContext());
        }
        return sInstance;
    }

    private RelatoDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs each time the database opens, before onCreate or onUpgrade, so this
        // setting applies to every connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_RELATO_TABLE = "CREATE TABLE " + TABLE_SENT_RELATO +
                "(" +
                KEY_S_RELATO_ID + " INTEGER PRIMARY KEY," +
                KEY_S_RELATO_TIME + " TEXT," +
                KEY_S_RELATO_TEXT + " TEXT," +
                KEY_S_RELATO_LAT + " DOUBLE," +
                KEY_S_RELATO_LNG + " DOUBLE" +
                ")";

        db.execSQL(CREATE_RELATO_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, discarding all stored
        // reports.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENT_RELATO);
            onCreate(db);
        }
    }

    public void addSentRelato(Relato relato) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_S_RELATO_TIME, relato.getTime());
            // The title goes into the text column; the description is not stored.
            values.put(KEY_S_RELATO_TEXT, relato.getTitulo());
            values.put(KEY_S_RELATO_LAT, relato.getLat());
            values.put(KEY_S_RELATO_LNG, relato.getLng());

            long relatoId = db.insertOrThrow(TABLE_SENT_RELATO, null, values);
            // Runs before setTransactionSuccessful. If the insert throws, this line is skipped,
            // the transaction rolls back and the Relato keeps its old id.
            relato.setId(relatoId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    public Relato getSentRelato(Long id) {
        String s_relato_query = String.format("SELECT * FROM %s", TABLE_SENT_RELATO);
        SQLiteDatabase db = getReadableDatabase();

        Cursor sent_cursor = db.rawQuery(s_relato_query + " WHERE " + KEY_S_RELATO_ID + " = ?",
                new String[]{String.valueOf(id)});
        try {
            // Returns null when no row has that id; the finally block closes the cursor on both
            // paths.
            return sent_cursor.moveToFirst() ? readRelato(sent_cursor) : null;
        } finally {
            sent_cursor.close();
        }
    }

    private Relato readRelato(Cursor cursor) {
        Relato relato = new Relato();
        // Columns are looked up by name, so the column order of SELECT * doesn't matter.
        relato.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_S_RELATO_ID)));
        relato.setTime(cursor.getString(cursor.getColumnIndexOrThrow(KEY_S_RELATO_TIME)));
        relato.setTitulo(cursor.getString(cursor.getColumnIndexOrThrow(KEY_S_RELATO_TEXT)));
        relato.setLat(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_S_RELATO_LAT)));
        relato.setLng(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_S_RELATO_LNG)));
        return relato;
    }

    public Hashtable<Integer, Relato> getAllSentRelatos() {
        Hashtable<Integer, Relato> mResults = new Hashtable<Integer, Relato>();
        String s_relato_query = String.format("SELECT * FROM %s", TABLE_SENT_RELATO);
        SQLiteDatabase db = getReadableDatabase();

        Cursor sent_cursor = db.rawQuery(s_relato_query, null);
        try {
            if (sent_cursor.moveToFirst()) {
                do {
                    Relato relato = readRelato(sent_cursor);
                    // Keyed by each row's id as an int; a Hashtable keeps no order, so callers get
                    // the reports in no particular sequence.
                    mResults.put(relato.getId().intValue(), relato);
                } while (sent_cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (sent_cursor != null && !sent_cursor.isClosed()) {
                sent_cursor.close();
            }
        }
        return mResults;
    }

    public void deleteAllSentRelatos() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A null where clause deletes every row but keeps the table.
            db.delete(TABLE_SENT_RELATO, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }
}
