/*
 * Keeps one shared helper over a single table whose rows pair an auto-increment id with a record
 * serialized by Gson. getAllRecords returns the raw rows as HistoryRecord with the JSON unparsed,
 * and deleteRecord removes a row by id.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fenvaro.tools.soundmeter.models.HistoryRecord;
import cn.fenvaro.tools.soundmeter.models.RecordInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved records, each a row of its id and its RecordInfo as JSON.
 */
public class RecordDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "history";
    private static RecordDatabase instance;

    private RecordDatabase(Context context) {
        super(context, "records.db", null, 1);
    }

    public static synchronized RecordDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an activity that
            // was passed in.
            instance = new RecordDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, historyJson TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the record in a new row; the record takes the row's id, inside its JSON too.
     */
    public void addRecord(RecordInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // An insert needs at least one column, so the JSON column is first written as null
            // just to obtain the new id.
            values.putNull("historyJson");
            int id = (int) db.insert(TABLE, null, values);
            // This must come before toJson; e.g. a new row 7 gets setId(7) before the record is
            // serialized.
            info.setId(id);
            values.put("historyJson", new Gson().toJson(info));
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
            // Both statements commit together; if anything throws, endTransaction rolls back and
            // no row is left with null JSON.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<HistoryRecord> getAllRecords() {
        List<HistoryRecord> records = new ArrayList<>();
        // There is no ORDER BY, so rows come in whatever order SQLite returns; indexes 0 and 1
        // follow the order of the projection.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "historyJson"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord();
                record.setId(cursor.getInt(0));
                record.setHistoryJson(cursor.getString(1));
                records.add(record);
            }
        }
        return records;
    }

    public void deleteRecord(int id) {
        // An id with no row deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
