/*
 * Stores conversations in the Conversations table, one row each with id, type, name, image URL and
 * reply status. addAllConversations writes a whole list in one transaction, deleteAllConversations
 * empties the table, and getReplyStatus and updateReplyStatus read and write the reply-status
 * column for one id as 1 or 0. Each method opens its own connection through BaseDbManager.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.database.DbConversation;

import java.util.ArrayList;

public class ConversationsDao {

    /**
     * Runs all inserts in one transaction: if an exception leaves the loop, endTransaction rolls
     * back every row. SQLiteDatabase.insert returns -1 instead of throwing when a row fails, so
     * that row is skipped and the others still commit.
     */
    public static void addAllConversations(Context context, ArrayList<Conversation> conversations) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        database.beginTransaction();

        try {
            for (Conversation conversation : conversations) {
                ContentValues values = new ContentValues();
                values.put(DbConversation.COLUMN.CONVERSATION_ID.getName(), conversation.getId());
                values.put(DbConversation.COLUMN.CONVERSATION_TYPE.getName(), conversation.getType());
                values.put(DbConversation.COLUMN.CONVERSATION_NAME.getName(), conversation.getName());
                values.put(DbConversation.COLUMN.CONVERSATION_IMAGE_URL.getName(), conversation.getImageUrl());
                values.put(DbConversation.COLUMN.REPLY_STATUS.getName(), conversation.getReplyStatus());
                database.insert("Conversations", null, values);
            }
            // Marks the transaction for commit; without this, the endTransaction call in finally
            // would roll back every insert.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
            baseDbManager.close();
        }
    }

    /**
     * A null where clause matches every row, so the whole table is emptied.
     */
    public static void deleteAllConversations(Context context) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        database.delete("Conversations", null, null);
        database.close();
    }

    /**
     * Defaults to true: a null context, a database that is not open, no matching row, or a read
     * error all return true. Only a stored value other than 1 gives false.
     */
    public static boolean getReplyStatus(Context context, String conversationId) {
        boolean ret = true;
        if (context == null) {
            return ret;
        }

        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();

        if (!BaseDbManager.isDatabaseOpen(database)) {
            return ret;
        }

        String clause = DbConversation.COLUMN.CONVERSATION_ID.getName() + " = ?";
        String[] args = new String[]{conversationId};
        Cursor cursor = database.query("Conversations", null, clause, args, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(DbConversation.COLUMN.REPLY_STATUS.getName())) == 1) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }

        return ret;
    }

    public static void updateReplyStatus(Context context, String conversationId, boolean replyStatus) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Stores the boolean as 1 or 0, which matches getReplyStatus treating only 1 as true.
        contentValues.put(DbConversation.COLUMN.REPLY_STATUS.getName(), replyStatus ? 1 : 0);
        String clause = DbConversation.COLUMN.CONVERSATION_ID.getName() + " = ?";
        String[] args = new String[]{conversationId};
        database.update("Conversations", contentValues, clause, args);
        database.close();
        baseDbManager.close();
    }
}
