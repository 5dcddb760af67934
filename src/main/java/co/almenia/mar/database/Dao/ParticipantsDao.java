/*
 * Stores chat participants in the Participants table and reads them back by user ID, each call
 * opening its own writable database through BaseDbManager and closing it before returning. Bulk
 * inserts run inside one transaction and a delete clears every row. A lookup maps the first
 * matching row onto a DbParticipant, or yields null when nothing matches, the context is null, the
 * database is not open or reading fails.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;

import java.util.ArrayList;

public class ParticipantsDao {

    public static void addAllParticipants(Context context, ArrayList<DbParticipant> participants) {
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // All inserts share one transaction. An exception thrown inside the loop skips
        // setTransactionSuccessful, so endTransaction rolls back every row from this call. An
        // empty list commits nothing.
        db.beginTransaction();
        try {
            for (DbParticipant participant : participants) {
                ContentValues values = new ContentValues();
                values.put(DbParticipant.COLUMN.CONVERSATION_ID.getName(), participant.getConversationId());
                values.put(DbParticipant.COLUMN.USER_NAME.getName(), participant.getName());
                values.put(DbParticipant.COLUMN.USER_IMAGE_URL.getName(), participant.getImageUrl());
                values.put(DbParticipant.COLUMN.USER_ID.getName(), participant.getId());
                // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing,
                // so such a row is dropped while the rest of the batch still commits.
                db.insert("Participants", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            manager.close();
        }
    }

    public static void deleteAllParticipants(Context context) {
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // A null where clause removes every row in the table.
        db.delete("Participants", null, null);
        db.close();
    }

    public static DbParticipant getParticipantDetails(Context context, int userId) {
        DbParticipant participant = null;
        if (context == null)
            return participant;
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        if (!BaseDbManager.isDatabaseOpen(db))
            return participant;

        String selection = DbParticipant.COLUMN.USER_ID.getName() + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};

        Cursor cursor = db.query("Participants", null, selection, selectionArgs, null, null, null);
        try {
            // Only the first row with this user ID is read, and any further rows sharing it are
            // ignored.
            if (cursor.moveToFirst()) {
                participant = new DbParticipant();
                participant.setName(cursor.getString(cursor.getColumnIndex(DbParticipant.COLUMN.USER_NAME.getName())));
                participant.setConversationId(cursor.getString(cursor.getColumnIndex(DbParticipant.COLUMN.CONVERSATION_ID.getName())));

                participant.setId(cursor.getInt(cursor.getColumnIndex(DbParticipant.COLUMN.USER_ID.getName())));
                participant.setImageUrl(cursor.getString(cursor.getColumnIndex(DbParticipant.COLUMN.USER_IMAGE_URL.getName())));
            }
            return participant;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        // A partially read participant is discarded on failure
        return null;
    }
}
