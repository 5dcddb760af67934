/*
 * Keeps per-batch schedule entries in the Timings table. Each row carries a batch id, a day stored
 * as an integer, and start and end strings. Add, fetch and delete each take their own
 * BaseDbManager and writable database, and fetch and delete select rows only by batch id.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.BatchTiming;

import java.util.ArrayList;

public class BatchTimingsDao {

    /**
     * Adds one timing row. Nothing here limits how many rows share a batch id, and
     * getTimingsByBatchId returns all of them.
     */
    public static void addTiming(Context context, BatchTiming batchTiming) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BatchTiming.COLUMN.BATCH_ID.getName(), batchTiming.getBatchId());
        values.put(BatchTiming.COLUMN.DAY.getName(), batchTiming.getDay());
        values.put(BatchTiming.COLUMN.START.getName(), batchTiming.getStart());
        values.put(BatchTiming.COLUMN.END.getName(), batchTiming.getEnd());
        db.insert("Timings", null, values);
        db.close();
        dbManager.close();
    }

    /**
     * Maps each matching row back to a BatchTiming, reading the day with getInt. It returns an
     * empty list when nothing matches or the database is not reported open.
     */
    public static ArrayList<BatchTiming> getTimingsByBatchId(Context context, Batch batch) {
        ArrayList<BatchTiming> batchTimings = new ArrayList<>();
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        if (dbManager.isDatabaseOpen(db)) {
            String selection = BatchTiming.COLUMN.BATCH_ID.getName() + " = ?";
            Cursor cursor = db.query("Timings", null, selection, new String[]{batch.getId()}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    BatchTiming batchTiming = new BatchTiming();
                    batchTiming.setBatchId(cursor.getString(cursor.getColumnIndex(BatchTiming.COLUMN.BATCH_ID.getName())));
                    batchTiming.setDay(cursor.getInt(cursor.getColumnIndex(BatchTiming.COLUMN.DAY.getName())));
                    batchTiming.setStart(cursor.getString(cursor.getColumnIndex(BatchTiming.COLUMN.START.getName())));
                    batchTiming.setEnd(cursor.getString(cursor.getColumnIndex(BatchTiming.COLUMN.END.getName())));
                    batchTimings.add(batchTiming);
                }
            } catch (Exception e) {
                // A mapping failure is only logged, and timings added before it are still
                // returned.
                e.printStackTrace();
            } finally {
                cursor.close();
                db.close();
            }
        }
        return batchTimings;
    }

    /**
     * Removes every timing stored for the batch's id. The batch must be non-null because its id is
     * read to build the bind argument.
     */
    public static void deleteTimingsByBatchId(Context context, Batch batch) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        String selection = BatchTiming.COLUMN.BATCH_ID.getName() + " = ?";
        db.delete("Timings", selection, new String[]{batch.getId()});
        db.close();
    }

}
