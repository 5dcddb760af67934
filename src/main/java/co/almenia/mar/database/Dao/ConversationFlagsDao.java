/*
 * Keeps two integer flags per conversation id in the Conversation_Flags table: whether all
 * messages have been fetched and whether a database insert has started. insertConversation creates
 * the row with both flags at 0, and the update methods change only rows that already exist, so the
 * row must be inserted first; doesConversationFlagsExist lets callers check for it. Each method
 * opens its own database through BaseDbManager and closes it before returning, so no connection is
 * shared between calls. The public boolean getters report true only when the stored integer equals
 * 1.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.ChatMessaging.database.DbConversationFlags;

public class ConversationFlagsDao {

    /**
     * Adds a fresh row with both flags cleared; nothing here checks for an existing row with the
     * same id, so callers can use doesConversationFlagsExist first.
     */
    public static void insertConversation(Context context, String conversationId) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbConversationFlags.COLUMN.CONVERSATION_ID.getName(), conversationId);
        contentValues.put(DbConversationFlags.COLUMN.ALL_MESSAGES_FETCHED.getName(), 0);
        contentValues.put(DbConversationFlags.COLUMN.DB_INSERT_STARTED.getName(), 0);
        database.insert("Conversation_Flags", null, contentValues);
        database.close();
        baseDbManager.close();
    }

    /**
     * Returns true when at least one row has this id, and false when none does, when the query
     * throws, or when the database is not open.
     */
    public static boolean doesConversationFlagsExist(Context context, String conversationId) {
        boolean ret = false;
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();

        // When the database is not open, the query is skipped and the initial false is returned.
        if (BaseDbManager.isDatabaseOpen(database)) {
            String clause = DbConversationFlags.COLUMN.CONVERSATION_ID.getName() + " = ?";
            String[] args = new String[]{conversationId};

            Cursor cursor = database.query("Conversation_Flags", null, clause, args, null, null, null);

            try {
                if (cursor.getCount() > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
            } finally {
                cursor.close();
                database.close();
            }
        }

        return ret;
    }

    /**
     * Stores the insert-started flag as 1 or 0; if no row has this id, the update matches nothing
     * and the call has no effect.
     */
    public static void updateInsertStatus(Context context, String conversationId, boolean insertStatus) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbConversationFlags.COLUMN.DB_INSERT_STARTED.getName(), insertStatus ? 1 : 0);
        String clause = DbConversationFlags.COLUMN.CONVERSATION_ID.getName() + " = ?";
        String[] args = new String[]{conversationId};
        database.update("Conversation_Flags", contentValues, clause, args);
        database.close();
        baseDbManager.close();
    }

    /**
     * Stores the all-messages-fetched flag as 1 or 0; like updateInsertStatus, it changes nothing
     * unless insertConversation has already created the row.
     */
    public static void updateMessagesFetchedStatus(Context context, String conversationId, boolean fetchedStatus) {
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbConversationFlags.COLUMN.ALL_MESSAGES_FETCHED.getName(), fetchedStatus ? 1 : 0);
        String clause = DbConversationFlags.COLUMN.CONVERSATION_ID.getName() + " = ?";
        String[] args = new String[]{conversationId};
        database.update("Conversation_Flags", contentValues, clause, args);
        database.close();
        baseDbManager.close();
    }

    /**
     * Returns the stored insert-started integer from the first matching row, 0 when no row matches
     * or reading fails, and -1 only when the database is not open.
     */
    private static int getInsertStatusDb(Context context, String conversationId) {
        int ret = -1;
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();

        if (BaseDbManager.isDatabaseOpen(database)) {
            String clause = DbConversationFlags.COLUMN.CONVERSATION_ID.getName() + " = ?";
            String[] args = new String[]{conversationId};
            String[] columns = new String[]{DbConversationFlags.COLUMN.DB_INSERT_STARTED.getName()};
            Cursor cursor = database.query("Conversation_Flags", columns, clause, args, null, null, null);

            try {
                // moveToFirst is false on an empty result, so a missing row reads as 0, the same
                // value as a cleared flag.
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex(DbConversationFlags.COLUMN.DB_INSERT_STARTED.getName()));
                } else {
                    ret = 0;
                }
            } catch (Exception e) {
                ret = 0;
                e.printStackTrace();
            } finally {
                cursor.close();
                database.close();
            }
        }

        return ret;
    }

    /**
     * Works like getInsertStatusDb but reads the all-messages-fetched column, with the same
     * results: the stored value, 0 for no row or an error, and -1 for a closed database.
     */
    private static int getAllMessagesFetchedStatusDb(Context context, String conversationId) {
        int ret = -1;
        BaseDbManager baseDbManager = new BaseDbManager(context);
        SQLiteDatabase database = baseDbManager.getWritableDatabase();

        if (BaseDbManager.isDatabaseOpen(database)) {
            String clause = DbConversationFlags.COLUMN.CONVERSATION_ID.getName() + " = ?";
            String[] args = new String[]{conversationId};
            String[] columns = new String[]{DbConversationFlags.COLUMN.ALL_MESSAGES_FETCHED.getName()};
            Cursor cursor = database.query("Conversation_Flags", columns, clause, args, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex(DbConversationFlags.COLUMN.ALL_MESSAGES_FETCHED.getName()));
                } else {
                    ret = 0;
                }
            } catch (Exception e) {
                ret = 0;
                e.printStackTrace();
            } finally {
                cursor.close();
                database.close();
            }
        }

        return ret;
    }

    /**
     * Only a stored 1 gives true. For example, no row gives 0 and a closed database gives -1, and
     * both come out as false.
     */
    public static boolean getInsertStatus(Context context, String conversationId) {
        int status = getInsertStatusDb(context, conversationId);
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same mapping as getInsertStatus: a stored 1 gives true, and 0, -1 or any other value gives
     * false.
     */
    public static boolean getAllMessagesFetchedStatus(Context context, String conversationId) {
        int status = getAllMessagesFetchedStatusDb(context, conversationId);
        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }
}
