/*
 * Stores Batch records in the Batches table and reads them back either one at a time by id or all
 * together; deletion clears the whole table. Every method builds its own BaseDbManager and
 * writable database, and maps the six Batch fields to columns through the Batch.COLUMN names. The
 * batch id stored here is the same value that the timing, announcement and active-test queries
 * filter on through batch.getId().
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.Batch;

import java.util.ArrayList;

public class BatchesDao {

    /**
     * Inserts the six batch fields. A failed insert returns -1, and that result is not checked
     * here.
     */
    public static void addBatch(Context context, Batch batch) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Batch.COLUMN.ID.getName(), batch.getId());
        values.put(Batch.COLUMN.NAME.getName(), batch.getName());
        values.put(Batch.COLUMN.SUBJECT_ID.getName(), batch.getSubjectId());
        values.put(Batch.COLUMN.SUBJECT.getName(), batch.getSubject());
        values.put(Batch.COLUMN.CLASS.getName(), batch.getmClass());
        values.put(Batch.COLUMN.TUTOR.getName(), batch.getTutor());
        db.insert("Batches", null, values);
        db.close();
        dbManager.close();
    }

    /**
     * Looks up one batch by id. It returns null when no row matches or when the database is not
     * reported open, so callers must check for null. If mapping throws after the Batch is created,
     * a partly filled object is returned.
     */
    public static Batch getBatchById(Context context, String batch_id) {
        Batch batch = null;
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        if (dbManager.isDatabaseOpen(db)) {
            String selection = Batch.COLUMN.ID.getName() + " = ?";
            Cursor cursor = db.query("Batches", null, selection, new String[]{batch_id}, null, null, null);
            try {
                // moveToFirst is false for an empty result, which leaves batch null. If several
                // rows share the id, only the first is read.
                if (cursor.moveToFirst()) {
                    batch = new Batch();
                    batch.setId(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.ID.getName())));
                    batch.setName(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.NAME.getName())));
                    batch.setmClass(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.CLASS.getName())));
                    batch.setSubject(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.SUBJECT.getName())));
                    // Subject id is the only column read as an integer; the others are read as
                    // strings.
                    batch.setSubjectId(cursor.getInt(cursor.getColumnIndex(Batch.COLUMN.SUBJECT_ID.getName())));
                    batch.setTutor(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.TUTOR.getName())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.close();
            }
        }
        return batch;
    }

    /**
     * Returns every stored batch in the order the unfiltered, unsorted query yields. The list is
     * empty when the table is empty or the database is not reported open.
     */
    public static ArrayList<Batch> getBatches(Context context) {
        ArrayList<Batch> batches = new ArrayList<>();
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        if (dbManager.isDatabaseOpen(db)) {
            Cursor cursor = db.query("Batches", null, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    Batch batch = new Batch();
                    batch.setId(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.ID.getName())));
                    batch.setName(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.NAME.getName())));
                    batch.setSubject(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.SUBJECT.getName())));
                    batch.setSubjectId(cursor.getInt(cursor.getColumnIndex(Batch.COLUMN.SUBJECT_ID.getName())));
                    batch.setmClass(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.CLASS.getName())));
                    batch.setTutor(cursor.getString(cursor.getColumnIndex(Batch.COLUMN.TUTOR.getName())));
                    batches.add(batch);
                }
            } catch (Exception e) {
                // A mapping failure is only logged, so the returned list may hold only the batches
                // read before it.
                e.printStackTrace();
            } finally {
                cursor.close();
                db.close();
            }
        }
        return batches;
    }

    /**
     * A null where clause deletes every row in Batches. Rows in the Timings, Announcements and
     * ActiveTests tables that carry these batch ids are not removed by this method.
     */
    public static void deleteBatches(Context context) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        db.delete("Batches", null, null);
        db.close();
    }
}
