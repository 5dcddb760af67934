/*
 * Stores and reads chat messages in a local SQLite table named Messages. Every method opens its
 * own database through a BaseDbManager built from the given Context and closes it before
 * returning. Writers copy DbMessage fields into ContentValues keyed by the COLUMN names. Readers
 * query a fixed column list and copy each cursor row back into a new DbMessage. Rows are found
 * either by conversation id or by SQLite's rowid, and statuses move between DbMessage.STATUS
 * names; the class holds no fields, so no state carries over between calls.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.ChatMessaging.database.DbMessage.COLUMN;

import java.util.ArrayList;

public class MessagesDao {


    /**
     * Inserts one message under the given conversation, taking the conversation id from the
     * argument; any conversation id carried by msg itself is not written.
     */
    public static void addSingleMessage(Context context, DbMessage msg, String convoId) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN.SENDER_ID.getName(), msg.getSenderId());
        cv.put(COLUMN.MESSAGE_ID.getName(), msg.getMessageId());
        cv.put(COLUMN.MESSAGE.getName(), msg.getMessage());
        cv.put(COLUMN.MESSAGE_CREATED_AT.getName(), msg.getMessageCreatedAt());
        cv.put(COLUMN.MESSAGE_STATUS.getName(), msg.getMessageStatus());
        // convoId is written even when null, in which case the column is stored as NULL.
        cv.put(COLUMN.CONVERSATION_ID.getName(), convoId);
        cv.put(COLUMN.MESSAGE_TYPE.getName(), msg.getMessageType());
        cv.put(COLUMN.ATTACHMENT_URL.getName(), msg.getAttachmentUrl());
        cv.put(COLUMN.LOCAL_ATTACHMENT_URL.getName(), msg.getLocalAttachmentUrl());

        // Android's insert returns -1 instead of throwing when a row is rejected, and that return
        // value goes unused here, so the caller gets no result either way.
        db.insert("Messages", null, cv);
        // Both the database handle and the helper are closed, so each call reopens the database
        // from scratch.
        db.close();
        dbManager.close();

    }

    /**
     * Bulk version of addSingleMessage that writes every message in messageList under convoId
     * inside one transaction, so all rows commit together rather than one commit per insert. An
     * empty list still opens and commits an empty transaction.
     */
    public static void addMessages(Context context, ArrayList<DbMessage> messageList, String convoId) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        // beginTransaction pairs with endTransaction in the finally block; if anything in the try
        // throws, endTransaction runs without setTransactionSuccessful and every insert of this
        // batch is rolled back.
        db.beginTransaction();
        try {

            // A null messageList throws NullPointerException here, which still passes through the
            // finally block and rolls back.
            for (DbMessage msg : messageList) {

                ContentValues cv = new ContentValues();

                cv.put(COLUMN.SENDER_ID.getName(), msg.getSenderId());
                cv.put(COLUMN.MESSAGE_ID.getName(), msg.getMessageId());
                cv.put(COLUMN.MESSAGE.getName(), msg.getMessage());
                cv.put(COLUMN.MESSAGE_CREATED_AT.getName(), msg.getMessageCreatedAt());
                cv.put(COLUMN.MESSAGE_STATUS.getName(), msg.getMessageStatus());
                cv.put(COLUMN.CONVERSATION_ID.getName(), convoId);
                cv.put(COLUMN.MESSAGE_TYPE.getName(), msg.getMessageType());
                cv.put(COLUMN.ATTACHMENT_URL.getName(), msg.getAttachmentUrl());
                cv.put(COLUMN.LOCAL_ATTACHMENT_URL.getName(), msg.getLocalAttachmentUrl());

                // A row rejected by insert comes back as -1 rather than an exception, so it does
                // not abort the batch; only thrown exceptions, such as from a null element in the
                // list, roll everything back.
                db.insert("Messages", null, cv);

            }

            // Marks the batch for commit; it is the last statement in the try so nothing after it
            // can fail once commit has been decided.
            db.setTransactionSuccessful();

        } finally {

            // The transaction is ended before the handle is closed, then the helper, so the commit
            // or rollback happens on a still-open database.
            db.endTransaction();
            db.close();
            dbManager.close();

        }

    }

    /**
     * Returns one page of a conversation's messages, newest first, reading each row into a new
     * DbMessage. A null context or a database that is not open gives an empty list without running
     * a query.
     */
    public static ArrayList<DbMessage> getMessagesByConversationId(Context context, String conversationId, int limit, int offset){

        ArrayList<DbMessage> messageList = new ArrayList<>();

        if (context != null){

            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();

            if (BaseDbManager.isDatabaseOpen(db)){

                String WHERE_CONDITION = COLUMN.CONVERSATION_ID.getName() + " = ?";

                // String.valueOf turns a null conversationId into the text "null", so the query
                // then matches rows holding that literal string instead of failing on a null bind
                // argument.
                String [] whereArgs = new String[] {
                        String.valueOf(conversationId),
                };

                String[] columnArray = new String[]{
                    COLUMN.ROW_ID.getName(),
                    COLUMN.CONVERSATION_ID.getName(),
                    COLUMN.MESSAGE_STATUS.getName(),
                    COLUMN.ATTACHMENT_URL.getName(),
                    COLUMN.MESSAGE.getName(),
                    COLUMN.MESSAGE_CREATED_AT.getName(),
                    COLUMN.MESSAGE_ID.getName(),
                    COLUMN.MESSAGE_TYPE.getName(),
                    COLUMN.SENDER_ID.getName(),
                    COLUMN.LOCAL_ATTACHMENT_URL.getName(),
                };

                // Rows are ordered by SQLite's Datetime() of the stored creation time, so the
                // column must hold a format Datetime() can parse; unparseable values give NULL,
                // which sorts after every date in DESC order. The limit string becomes "LIMIT
                // offset,limit", SQLite's skip-then-take form: offset 20 and limit 10 skip the 20
                // newest rows and return the next 10.
                Cursor cursor = db.query(
                        "Messages",
                        columnArray,
                        WHERE_CONDITION,
                        whereArgs,
                        null,
                        null,
                        "Datetime(" +COLUMN.MESSAGE_CREATED_AT.getName() + ") DESC",
                        offset + "," + limit);

                try {

                    // If a read throws midway, the catch below only logs it and the list keeps the
                    // rows already added, so the caller may receive a partial page instead of an
                    // error.
                    while (cursor.moveToNext()) {

                        DbMessage messageObject = new DbMessage();

                        // getColumnIndex returns -1 for a column absent from the cursor, and the
                        // following get call then throws into the catch; every column read in this
                        // loop is listed in columnArray.
                        messageObject.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN.ROW_ID.getName())));
                        messageObject.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN.CONVERSATION_ID.getName())));
                        messageObject.setMessageStatus(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_STATUS.getName())));
                        messageObject.setAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.ATTACHMENT_URL.getName())));
                        messageObject.setLocalAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.LOCAL_ATTACHMENT_URL.getName())));
                        messageObject.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.getName())));
                        messageObject.setMessageCreatedAt(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_CREATED_AT.getName())));
                        messageObject.setMessageId(cursor.getInt(cursor.getColumnIndex(COLUMN.MESSAGE_ID.getName())));
                        messageObject.setMessageType(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_TYPE.getName())));
                        messageObject.setSenderId(cursor.getInt(cursor.getColumnIndex(COLUMN.SENDER_ID.getName())));

                        messageList.add(messageObject);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    // Runs on both the normal and the exception path, so the cursor and database
                    // are closed even when reading a row fails.
                    cursor.close();
                    db.close();

                }

            }

        }

        // Never null: empty when context is null, the database is not open, or no row matches.
        return messageList;

    }

    /**
     * Returns every message of a conversation with no limit and no ORDER BY, so rows come back in
     * whatever order SQLite's scan yields. LOCAL_ATTACHMENT_URL is neither selected nor read here,
     * so these objects keep DbMessage's default for that field.
     */
    public static ArrayList<DbMessage> getMessagesByConversationIdAll(Context context, String conversationId){

        ArrayList<DbMessage> messageList = new ArrayList<>();

        if (context != null){

            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();

            if (BaseDbManager.isDatabaseOpen(db)){

                String WHERE_CONDITION = COLUMN.CONVERSATION_ID.getName() + " = ?";

                // A null conversationId is bound directly here, and Android's binding rejects a
                // null argument with IllegalArgumentException during the query, before the try
                // block, so it reaches the caller.
                String [] whereArgs = new String[] {
                        conversationId,
                };

                String[] columnArray = new String[]{
                        COLUMN.ROW_ID.getName(),
                        COLUMN.CONVERSATION_ID.getName(),
                        COLUMN.MESSAGE_STATUS.getName(),
                        COLUMN.ATTACHMENT_URL.getName(),
                        COLUMN.MESSAGE.getName(),
                        COLUMN.MESSAGE_CREATED_AT.getName(),
                        COLUMN.MESSAGE_ID.getName(),
                        COLUMN.MESSAGE_TYPE.getName(),
                        COLUMN.SENDER_ID.getName(),
                };

                Cursor cursor = db.query(
                        "Messages",
                        columnArray,
                        WHERE_CONDITION,
                        whereArgs,
                        null,
                        null,
                        null);

                try {

                    while (cursor.moveToNext()) {

                        DbMessage messageObject = new DbMessage();

                        messageObject.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN.ROW_ID.getName())));
                        messageObject.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN.CONVERSATION_ID.getName())));
                        messageObject.setMessageStatus(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_STATUS.getName())));
                        messageObject.setAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.ATTACHMENT_URL.getName())));
                        messageObject.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.getName())));
                        messageObject.setMessageCreatedAt(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_CREATED_AT.getName())));
                        messageObject.setMessageId(cursor.getInt(cursor.getColumnIndex(COLUMN.MESSAGE_ID.getName())));
                        messageObject.setMessageType(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_TYPE.getName())));
                        messageObject.setSenderId(cursor.getInt(cursor.getColumnIndex(COLUMN.SENDER_ID.getName())));

                        messageList.add(messageObject);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    cursor.close();
                    db.close();

                }

            }

        }

        return messageList;

    }

    /**
     * Returns the conversation's message with the highest MESSAGE_ID, or null when nothing
     * matches, context is null or the database is not open. Ordering is by message id, not
     * creation time or insertion order, so the result can differ from getLastRowMessage.
     */
    public static DbMessage getMostRecentMessage(Context context, String conversationId) {

        DbMessage messageObject = null;

        if (context != null) {

            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();

            if (BaseDbManager.isDatabaseOpen(db)) {

                String WHERE_CONDITION = COLUMN.CONVERSATION_ID.getName() + " = ?";

                String [] whereArgs = new String[] {
                        conversationId,
                };

                String[] columnArray = new String[]{
                        COLUMN.ROW_ID.getName(),
                        COLUMN.CONVERSATION_ID.getName(),
                        COLUMN.MESSAGE_STATUS.getName(),
                        COLUMN.ATTACHMENT_URL.getName(),
                        COLUMN.MESSAGE.getName(),
                        COLUMN.MESSAGE_CREATED_AT.getName(),
                        COLUMN.MESSAGE_ID.getName(),
                        COLUMN.MESSAGE_TYPE.getName(),
                        COLUMN.SENDER_ID.getName(),
                        COLUMN.LOCAL_ATTACHMENT_URL.getName(),
                };

                // MESSAGE_ID DESC with LIMIT "1" keeps only the top row; with ids 4, 9 and 7
                // stored, the row with 9 is returned.
                Cursor cursor = db.query(
                        "Messages",
                        columnArray,
                        WHERE_CONDITION,
                        whereArgs,
                        null,
                        null,
                        COLUMN.MESSAGE_ID.getName() + " DESC",
                        "1");

                try {

                    // moveToFirst is false for an empty result, leaving messageObject null for the
                    // caller to check.
                    if (cursor.moveToFirst()) {
                        messageObject = new DbMessage();

                        messageObject.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN.ROW_ID.getName())));
                        messageObject.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN.CONVERSATION_ID.getName())));
                        messageObject.setMessageStatus(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_STATUS.getName())));
                        messageObject.setAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.ATTACHMENT_URL.getName())));
                        messageObject.setLocalAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.LOCAL_ATTACHMENT_URL.getName())));
                        messageObject.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.getName())));
                        messageObject.setMessageCreatedAt(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_CREATED_AT.getName())));
                        messageObject.setMessageId(cursor.getInt(cursor.getColumnIndex(COLUMN.MESSAGE_ID.getName())));
                        messageObject.setMessageType(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_TYPE.getName())));
                        messageObject.setSenderId(cursor.getInt(cursor.getColumnIndex(COLUMN.SENDER_ID.getName())));

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    cursor.close();
                    db.close();

                }

            }

        }

        return messageObject;

    }

    /**
     * Same shape as getMostRecentMessage but picks the conversation's row with the largest ROW_ID
     * value, so with ROW_ID values 3, 8 and 5 it returns the row with 8; null on no match, null
     * context or a closed database.
     */
    public static DbMessage getLastRowMessage(Context context, String conversationId) {

        DbMessage messageObject = null;

        if (context != null) {

            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();

            if (BaseDbManager.isDatabaseOpen(db)) {

                String WHERE_CONDITION = COLUMN.CONVERSATION_ID.getName() + " = ?";

                String [] whereArgs = new String[] {
                        conversationId,
                };

                String[] columnArray = new String[]{
                        COLUMN.ROW_ID.getName(),
                        COLUMN.CONVERSATION_ID.getName(),
                        COLUMN.MESSAGE_STATUS.getName(),
                        COLUMN.ATTACHMENT_URL.getName(),
                        COLUMN.MESSAGE.getName(),
                        COLUMN.MESSAGE_CREATED_AT.getName(),
                        COLUMN.MESSAGE_ID.getName(),
                        COLUMN.MESSAGE_TYPE.getName(),
                        COLUMN.SENDER_ID.getName(),
                        COLUMN.LOCAL_ATTACHMENT_URL.getName(),
                };

                Cursor cursor = db.query(
                        "Messages",
                        columnArray,
                        WHERE_CONDITION,
                        whereArgs,
                        null,
                        null,
                        COLUMN.ROW_ID.getName() + " DESC",
                        "1");

                try {

                    if (cursor.moveToFirst()) {
                        messageObject = new DbMessage();

                        messageObject.setRowId(cursor.getInt(cursor.getColumnIndex(COLUMN.ROW_ID.getName())));
                        messageObject.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN.CONVERSATION_ID.getName())));
                        messageObject.setMessageStatus(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_STATUS.getName())));
                        messageObject.setAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.ATTACHMENT_URL.getName())));
                        messageObject.setLocalAttachmentUrl(cursor.getString(cursor.getColumnIndex(COLUMN.LOCAL_ATTACHMENT_URL.getName())));
                        messageObject.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.getName())));
                        messageObject.setMessageCreatedAt(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_CREATED_AT.getName())));
                        messageObject.setMessageId(cursor.getInt(cursor.getColumnIndex(COLUMN.MESSAGE_ID.getName())));
                        messageObject.setMessageType(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE_TYPE.getName())));
                        messageObject.setSenderId(cursor.getInt(cursor.getColumnIndex(COLUMN.SENDER_ID.getName())));

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    cursor.close();
                    db.close();

                }

            }

        }

        return messageObject;

    }

    /**
     * Overwrites only MESSAGE_ID and MESSAGE_CREATED_AT of the row whose SQLite rowid equals
     * rowId, leaving status, text and attachments as they were. A rowId with no row updates
     * nothing and raises no error.
     */
    public static void updateMessageByRowId(Context context, int rowId, int mesageID, String createdAt) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN.MESSAGE_ID.getName(), mesageID);
        cv.put(COLUMN.MESSAGE_CREATED_AT.getName(), createdAt);

        // The filter names SQLite's built-in rowid, while the readers fill rowId from
        // COLUMN.ROW_ID, so both must refer to the same value for a rowId taken from a loaded
        // message to address its row.
        String whereClause = "rowid = ?";
        String [] whereArgs = new String[] {
                String.valueOf(rowId)
        };

        db.update("Messages", cv, whereClause, whereArgs);
        db.close();
        dbManager.close();

    }

    /**
     * Deletes at most one row, the one with the given rowid; a missing row is not an error.
     */
    public static void deleteMessageByRowId(Context context, int rowId) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        String whereClause = "rowid = ?";
        String [] whereArgs = new String[] {
                String.valueOf(rowId)
        };

        db.delete("Messages", whereClause, whereArgs);
        db.close();
        dbManager.close();

    }

    /**
     * Removes every message of one conversation; String.valueOf turns a null id into "null",
     * matching only rows stored with that literal text.
     */
    public static void deleteMessageByConversation(Context context, String conversationId) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        String whereClause = COLUMN.CONVERSATION_ID.getName() + " = ?";
        String [] whereArgs = new String[] {
                String.valueOf(conversationId)
        };

        db.delete("Messages", whereClause, whereArgs);
        db.close();
        dbManager.close();

    }

    /**
     * Changes only MESSAGE_STATUS of one row, by rowid. The status is stored exactly as given, so
     * it must be a DbMessage.STATUS name for the status-based updates and counts in this class to
     * match it.
     */
    public static void updateMessageSentStatusByRowId(Context context, int rowId, String status) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN.MESSAGE_STATUS.getName(), status);

        String whereClause = "rowid = ?";
        String [] whereArgs = new String[] {
                String.valueOf(rowId)
        };

        db.update("Messages", cv, whereClause, whereArgs);
        db.close();
        dbManager.close();

    }

    /**
     * Moves every row in the table, across all conversations, whose status is SENDING to
     * NOT_DELIVERED; rows with any other status are untouched.
     */
    public static void updateAllSendingStatusToNotDelivered(Context context) {

        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN.MESSAGE_STATUS.getName(), DbMessage.STATUS.NOT_DELIVERED.getName());

        String WHERE_CONDITION = COLUMN.MESSAGE_STATUS.getName() + " = ?";

        String [] whereArgs = new String[] {
                DbMessage.STATUS.SENDING.getName(),
        };

        db.update("Messages", cv, WHERE_CONDITION, whereArgs);
        db.close();
        dbManager.close();

    }

    /**
     * Counts a conversation's rows whose status is DELIVERED, returning 0 when context is null or
     * the database is not open.
     */
    public static int getDeliveredMessageCount(Context context, String conversationId) {

        int count = 0;

        if (context != null){

            BaseDbManager dbManager = new BaseDbManager(context);
            SQLiteDatabase db = dbManager.getWritableDatabase();

            if (BaseDbManager.isDatabaseOpen(db)){

                String WHERE_CONDITION = COLUMN.CONVERSATION_ID.getName() + " = ? AND " + COLUMN.MESSAGE_STATUS + " = ?";

                String [] whereArgs = new String[] {
                        conversationId,
                        DbMessage.STATUS.DELIVERED.getName(),
                };

                // COUNT(*) always yields exactly one row, even with no matches, so moveToFirst
                // succeeds and a conversation without delivered messages gives 0 from the query
                // itself; the alias lets the value be fetched by name.
                String [] columnArray = new String[] {
                        "COUNT(*) AS deliveredMessageCount"
                };

                Cursor cursor = db.query(
                        "Messages",
                        columnArray,
                        WHERE_CONDITION,
                        whereArgs,
                        null,
                        null,
                        null);

                try {

                    if(cursor.moveToFirst()) {
                        count = cursor.getInt(cursor.getColumnIndex("deliveredMessageCount"));
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    cursor.close();
                    db.close();

                }

            }
        }

        // Stays 0 if reading the count throws, since the catch only logs the exception.
        return count;

    }

}
