/*
 * Persists test entries in the PastTests table and loads them all back as PastTest objects, with a
 * separate call that empties the table. Each method opens its own writable database through
 * BaseDbManager and closes it before returning, so callers need no setup or call order. getTests
 * maps the six columns written by addTests back column for column, reading the subject ID as an
 * integer and the rest as strings.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.PastTest;

import java.util.ArrayList;

public class PastTestsDao {

    public static void addTests(Context context, PastTest test) {
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PastTest.COLUMN.NAME.getName(), test.getName());
        values.put(PastTest.COLUMN.CHAPTER.getName(), test.getChapter());
        values.put(PastTest.COLUMN.SUBJECT_ID.getName(), test.getSubjectId());
        values.put(PastTest.COLUMN.SUBJECT.getName(), test.getSubject());
        values.put(PastTest.COLUMN.CLASS.getName(), test.getMclass());
        values.put(PastTest.COLUMN.ATTEMPTED.getName(), test.getAttempted());
        // Each call adds one row, and nothing here checks whether an equal test was stored before.
        db.insert("PastTests", null, values);
        db.close();
        manager.close();
    }

    public static ArrayList<PastTest> getTests(Context context) {
        ArrayList<PastTest> tests = new ArrayList<>();
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        if (!BaseDbManager.isDatabaseOpen(db))
            return tests;
        // No ordering clause is given, so rows come back in whatever order SQLite yields.
        Cursor cursor = db.query("PastTests", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                PastTest pastTest = new PastTest();
                pastTest.setName(cursor.getString(cursor.getColumnIndex(PastTest.COLUMN.NAME.getName())));
                pastTest.setChapter(cursor.getString(cursor.getColumnIndex(PastTest.COLUMN.CHAPTER.getName())));
                pastTest.setSubject(cursor.getString(cursor.getColumnIndex(PastTest.COLUMN.SUBJECT.getName())));
                pastTest.setSubjectId(cursor.getInt(cursor.getColumnIndex(PastTest.COLUMN.SUBJECT_ID.getName())));
                pastTest.setMclass(cursor.getString(cursor.getColumnIndex(PastTest.COLUMN.CLASS.getName())));
                pastTest.setAttempted(cursor.getString(cursor.getColumnIndex(PastTest.COLUMN.ATTEMPTED.getName())));
                tests.add(pastTest);
            }
        } catch (Exception e) {
            // If reading a row fails, the tests collected before it are still returned, because
            // the list is not cleared here.
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        return tests;
    }

    public static void deleteTests(Context context){
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // Passing null as the where clause deletes all rows.
        db.delete("PastTests", null, null);
        db.close();
    }
}
