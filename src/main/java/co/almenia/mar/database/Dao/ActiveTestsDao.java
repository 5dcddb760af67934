/*
 * Stores and reads ActiveTest rows in the ActiveTests table through static methods that each build
 * their own BaseDbManager and open a writable database per call, so no connection or state is
 * shared between calls. Writing maps each ActiveTest getter to a column through the
 * ActiveTest.COLUMN names, and reading runs the reverse mapping for each cursor row. Queries
 * filter by test type, narrowed either by test time or by batch id, and deletes remove rows by the
 * same keys. Read methods return an empty list, not null, when nothing matches or the database is
 * not reported open.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.Batch;

import java.util.ArrayList;

public class ActiveTestsDao {

    /**
     * Inserts one row holding all thirteen ActiveTest fields. SQLiteDatabase.insert returns -1 on
     * failure instead of throwing, and that result is not checked here.
     */
    public static void addTests(Context context, ActiveTest test) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ActiveTest.COLUMN.ID.getName(), test.getId());
        values.put(ActiveTest.COLUMN.TEST_NAME.getName(), test.getTestName());
        values.put(ActiveTest.COLUMN.DEADLINE.getName(), test.getDeadline());
        values.put(ActiveTest.COLUMN.CHAPTER_NAME.getName(), test.getChapterName());
        values.put(ActiveTest.COLUMN.SUBJECT_ID.getName(), test.getSubjectId());
        values.put(ActiveTest.COLUMN.SUBJECT_NAME.getName(), test.getSubjectName());
        values.put(ActiveTest.COLUMN.CLASS.getName(), test.getmClass());
        values.put(ActiveTest.COLUMN.BATCH_NAME.getName(), test.getBatchName());
        values.put(ActiveTest.COLUMN.BATCH_ID.getName(), test.getBatchId());
        values.put(ActiveTest.COLUMN.TEST_TIME.getName(), test.getTestTime());
        values.put(ActiveTest.COLUMN.TEST_TYPE.getName(), test.getTestType());
        values.put(ActiveTest.COLUMN.DIFFICULTY.getName(), test.getDifficulty());
        values.put(ActiveTest.COLUMN.DURATION.getName(), test.getDuration());
        // A null nullColumnHack is enough because values always carries thirteen entries, so the
        // row is never empty.
        db.insert("ActiveTests", null, values);
        // The handle and the manager are closed after each insert, and the next call opens them
        // again from scratch.
        db.close();
        dbManager.close();
    }

    /**
     * Returns tests of the given type, further limited to a matching test time when testTime is
     * non-null. For example, getTests(ctx, "A", null) filters on type only, while passing "T" for
     * the time adds a second clause and a second bind argument. A null context skips the database
     * and returns an empty list.
     */
    public static ArrayList<ActiveTest> getTests(Context context, String test_type, String testTime) {
        ArrayList<ActiveTest> tests = new ArrayList<>();
        if (context != null) {
            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();
            // Rows are read only when the manager reports the database open; otherwise the empty
            // list is returned.
            if (dbManager.isDatabaseOpen(db)) {
                String selection = ActiveTest.COLUMN.TEST_TYPE.getName() + " = ?";
                // One bind argument per placeholder; the time filter is optional
                String[] selectionArgs = new String[]{test_type};
                // The array is rebuilt so that the number of ? placeholders still equals the
                // number of bind arguments, which SQLite requires for the query to run.
                if (testTime != null) {
                    selection += " AND " + ActiveTest.COLUMN.TEST_TIME.getName() + " = ?";
                    selectionArgs = new String[]{test_type, testTime};
                }
                // A null column list selects every column, so each getColumnIndex lookup below can
                // find its name.
                Cursor cursor = db.query("ActiveTests", null, selection, selectionArgs, null, null, null);
                try {
                    // Each cursor row becomes one new ActiveTest. Id, subject id and difficulty
                    // are read with getInt, and the other columns are read as strings.
                    while (cursor.moveToNext()) {
                        ActiveTest test = new ActiveTest();
                        test.setBatchId(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.BATCH_ID.getName())));
                        test.setBatchName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.BATCH_NAME.getName())));
                        test.setmClass(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.CLASS.getName())));
                        test.setSubjectName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.SUBJECT_NAME.getName())));
                        test.setChapterName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.CHAPTER_NAME.getName())));
                        test.setDeadline(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.DEADLINE.getName())));
                        test.setId(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.ID.getName())));
                        test.setSubjectId(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.SUBJECT_ID.getName())));
                        test.setTestName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_NAME.getName())));
                        test.setTestType(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_TYPE.getName())));
                        test.setDifficulty(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.DIFFICULTY.getName())));
                        test.setTestTime(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_TIME.getName())));
                        test.setDuration(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.DURATION.getName())));
                        tests.add(test);
                    }
                } catch (Exception e) {
                    // A failure while mapping rows is only logged. Tests already added stay in the
                    // list, so the caller can receive a partial result.
                    e.printStackTrace();
                } finally {
                    // The finally block closes the cursor and then the database, even after an
                    // exception.
                    cursor.close();
                    db.close();
                }
            }
        }
        return tests;
    }

    /**
     * Uses the same row mapping as getTests, but filters by test type and by the given batch's id.
     * The batch must be non-null because its id is read before the query runs, and there is no
     * null-context guard here.
     */
    public static ArrayList<ActiveTest> getTestsByBatchId(Context context, String test_type, Batch batch) {
        ArrayList<ActiveTest> tests = new ArrayList<>();
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        if (dbManager.isDatabaseOpen(db)) {
            String selection = ActiveTest.COLUMN.TEST_TYPE.getName() + " = ? AND " + ActiveTest.COLUMN.BATCH_ID + " = ?";
            // Bind arguments follow placeholder order: type first, then batch id.
            String[] selectionArgs = new String[]{test_type, batch.getId()};
            Cursor cursor = db.query("ActiveTests", null, selection, selectionArgs, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ActiveTest test = new ActiveTest();
                    test.setBatchId(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.BATCH_ID.getName())));
                    test.setBatchName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.BATCH_NAME.getName())));
                    test.setmClass(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.CLASS.getName())));
                    test.setSubjectName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.SUBJECT_NAME.getName())));
                    test.setChapterName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.CHAPTER_NAME.getName())));
                    test.setDeadline(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.DEADLINE.getName())));
                    test.setId(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.ID.getName())));
                    test.setSubjectId(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.SUBJECT_ID.getName())));
                    test.setTestName(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_NAME.getName())));
                    test.setTestType(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_TYPE.getName())));
                    test.setDifficulty(cursor.getInt(cursor.getColumnIndex(ActiveTest.COLUMN.DIFFICULTY.getName())));
                    test.setTestTime(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.TEST_TIME.getName())));
                    test.setDuration(cursor.getString(cursor.getColumnIndex(ActiveTest.COLUMN.DURATION.getName())));
                    tests.add(test);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.close();
            }
        }
        return tests;
    }

    /**
     * Removes every ActiveTests row of the given type, whatever its batch or time. A type with no
     * rows deletes nothing.
     */
    public static void deleteTests(Context context, String test_type) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        String selection = ActiveTest.COLUMN.TEST_TYPE.getName() + " = ?";
        db.delete("ActiveTests", selection, new String[]{test_type});
        db.close();
    }

    /**
     * Narrower than deleteTests: only rows matching both the type and the batch's id are removed,
     * so tests of that type in other batches remain.
     */
    public static void deleteTestsByBatchId(Context context, String type, Batch batch) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        String selection = ActiveTest.COLUMN.TEST_TYPE.getName() + " = ? AND " + ActiveTest.COLUMN.BATCH_ID + " = ?";
        db.delete("ActiveTests", selection, new String[]{type, batch.getId()});
        db.close();
    }
}
