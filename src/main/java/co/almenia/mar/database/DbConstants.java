/*
 * Holds the database file name, schema version, table names and CREATE TABLE statements used by
 * BaseDbManager. Column names come from the COLUMN constants of the model classes, so the schema
 * and the code that reads and writes those models use the same names. No table declares a primary
 * key or constraint, so duplicate rows are accepted. Most columns are TEXT; only some chat columns
 * are INTEGER.
 */
package co.almenia.mar.database;

import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.Announcement;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.BatchTiming;
import co.almenia.mar.model.ChatMessaging.database.DbConversation;
import co.almenia.mar.model.ChatMessaging.database.DbConversationFlags;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;
import co.almenia.mar.model.PastTest;
import co.almenia.mar.model.Profile;
import co.almenia.mar.model.Report;

public class DbConstants {

    /**
     * Used both when opening the helper and when the whole file is deleted.
     */
    public static final String DATABASE_NAME = "Almenia.sqlite";
    /**
     * Raising this makes BaseDbManager drop and recreate every table on the next open.
     */
    public static final int DATABASE_VERSION = 3;

    /**
     * Each table name is used in both its CREATE statement and the DROP in onUpgrade; renaming one
     * here leaves a table under the old name in existing databases.
     */
    public static final String ACTIVE_TESTS_TABLE = "ActiveTests";
    public static final String PAST_TESTS_TABLE = "PastTests";
    public static final String REPORTS_TABLE = "Reports";
    public static final String BATCHES_TABLE = "Batches";
    public static final String PROFILE_TABLE = "Profile";
    public static final String ANNOUNCEMENTS_TABLE = "Announcements";
    /**
     * The stored table name is "Timings", not the constant's name, and that is what the SQL uses.
     */
    public static final String BATCH_TIMINGS_TABLE = "Timings";
    public static final String CONVERSATIONS_TABLE = "Conversations";
    public static final String CONVERSATION_FLAGS_TABLE = "Conversation_Flags";
    public static final String PARTICIPANTS_TABLE = "Participants";
    public static final String MESSAGES_TABLE = "Messages";

    /**
     * Every column, including the deadline, duration and test time, is TEXT, so values are stored
     * and compared as strings.
     */
    public static final String CREATE_ACTIVE_TESTS = "CREATE TABLE " + ACTIVE_TESTS_TABLE + " (" +
            ActiveTest.COLUMN.ID + " TEXT, " + ActiveTest.COLUMN.TEST_NAME + " TEXT, " +
            ActiveTest.COLUMN.DEADLINE + " TEXT, " + ActiveTest.COLUMN.CHAPTER_NAME + " TEXT, " +
            ActiveTest.COLUMN.SUBJECT_ID + " TEXT, " + ActiveTest.COLUMN.SUBJECT_NAME + " TEXT, " +
            ActiveTest.COLUMN.CLASS + " TEXT, " + ActiveTest.COLUMN.BATCH_NAME + " TEXT, " +
            ActiveTest.COLUMN.BATCH_ID + " TEXT, " + ActiveTest.COLUMN.TEST_TIME + " TEXT, " +
            ActiveTest.COLUMN.TEST_TYPE + " TEXT, " + ActiveTest.COLUMN.DURATION + " TEXT, " +
            ActiveTest.COLUMN.DIFFICULTY + " TEXT)";

    /**
     * Has no id column, so rows are told apart only by their contents.
     */
    public static final String CREATE_PAST_TESTS = "CREATE TABLE " + PAST_TESTS_TABLE + " (" +
            PastTest.COLUMN.NAME + " TEXT, " + PastTest.COLUMN.CHAPTER + " TEXT, " +
            PastTest.COLUMN.SUBJECT_ID + " TEXT, " + PastTest.COLUMN.SUBJECT + " TEXT, " +
            PastTest.COLUMN.CLASS + " TEXT, " + PastTest.COLUMN.ATTEMPTED + " TEXT)";

    /**
     * Marks, percentage and counts are TEXT; ordering by them in SQL compares strings, so "9"
     * sorts after "10".
     */
    public static final String CREATE_REPORTS = "CREATE TABLE " + REPORTS_TABLE + " (" +
            Report.COLUMN.MARKS + " TEXT, " + Report.COLUMN.MAX_MARKS + " TEXT, " +
            Report.COLUMN.ATTEMPTED + " TEXT, " + Report.COLUMN.PERCENTAGE + " TEXT, " +
            Report.COLUMN.CORRECT + " TEXT, " + Report.COLUMN.TOTAL_QUESTIONS + " TEXT, " +
            Report.COLUMN.DURATION + " TEXT, " + Report.COLUMN.TEST_NAME + " TEXT, " +
            Report.COLUMN.CHAPTER_NAME + " TEXT, " + Report.COLUMN.BATCH_NAME + " TEXT, " +
            Report.COLUMN.SUBJECT + " TEXT, " + Report.COLUMN.CLASS + " TEXT, " +
            Report.COLUMN.SUBJECT_ID + " TEXT, " + Report.COLUMN.GRADE + " TEXT)";

    /**
     * Declares the id column on each batch, which the announcement and timing tables also carry.
     */
    public static final String CREATE_BATCHES = "CREATE TABLE " + BATCHES_TABLE + " (" +
            Batch.COLUMN.ID + " TEXT, " + Batch.COLUMN.NAME + " TEXT, " +
            Batch.COLUMN.SUBJECT_ID + " TEXT, " + Batch.COLUMN.SUBJECT + " TEXT, " +
            Batch.COLUMN.CLASS + " TEXT, " + Batch.COLUMN.TUTOR + " TEXT)";

    /**
     * Holds the profile fields as plain text columns, the image as a URL string.
     */
    public static final String CREATE_PROFILE = "CREATE TABLE " + PROFILE_TABLE + " (" +
            Profile.COLUMN.NAME + " TEXT, " + Profile.COLUMN.EMAIL + " TEXT, " +
            Profile.COLUMN.MOBILE + " TEXT, " + Profile.COLUMN.IMAGE_URL + " TEXT, " +
            Profile.COLUMN.ADDRESS + " TEXT, " + Profile.COLUMN.CLASS + " TEXT, " +
            Profile.COLUMN.SCHOOL + " TEXT)";

    /**
     * All attachments of one announcement fit in a single TEXT column.
     */
    public static final String CREATE_ANNOUNCEMENTS = "CREATE TABLE " + ANNOUNCEMENTS_TABLE + " (" +
            Announcement.COLUMN.BATCH_ID + " TEXT, " + Announcement.COLUMN.ID + " TEXT, " +
            Announcement.COLUMN.DESCRIPTION + " TEXT, " + Announcement.COLUMN.ATTACHMENTS + " TEXT, " +
            Announcement.COLUMN.TIME + " TEXT)";

    /**
     * Rows tie to a batch only through the batch id value; there is no foreign key, so deleting a
     * batch leaves its timings in place.
     */
    public static final String CREATE_BATCH_TIMINGS = "CREATE TABLE " + BATCH_TIMINGS_TABLE + " (" +
            BatchTiming.COLUMN.BATCH_ID + " TEXT, " + BatchTiming.COLUMN.DAY + " TEXT, " +
            BatchTiming.COLUMN.START + " TEXT, " + BatchTiming.COLUMN.END + " TEXT)";

    /**
     * The chat table statements are package-private, so only code in this package, such as
     * BaseDbManager, can use them.
     */
    static final String CREATE_CONVERSATIONS = "CREATE TABLE " + CONVERSATIONS_TABLE + " (" +
            DbConversation.COLUMN.CONVERSATION_ID + " TEXT, " + DbConversation.COLUMN.CONVERSATION_IMAGE_URL + " TEXT, " +
            DbConversation.COLUMN.CONVERSATION_NAME + " TEXT, " + DbConversation.COLUMN.CONVERSATION_TYPE + " TEXT, " +
            DbConversation.COLUMN.REPLY_STATUS + " INTEGER)";

    /**
     * Message and sender ids are INTEGER while the conversation id is TEXT, matching the
     * conversations table.
     */
    static final String CREATE_MESSAGES = "CREATE TABLE " + MESSAGES_TABLE + " (" +
            DbMessage.COLUMN.MESSAGE_ID + " INTEGER, " + DbMessage.COLUMN.SENDER_ID + " INTEGER, " +
            DbMessage.COLUMN.MESSAGE + " TEXT, " + DbMessage.COLUMN.ATTACHMENT_URL + " TEXT, " +
            DbMessage.COLUMN.CONVERSATION_ID + " TEXT, " + DbMessage.COLUMN.MESSAGE_CREATED_AT + " TEXT, " +
            DbMessage.COLUMN.MESSAGE_STATUS + " TEXT, " + DbMessage.COLUMN.MESSAGE_TYPE + " TEXT," + DbMessage.COLUMN.LOCAL_ATTACHMENT_URL + " TEXT)";

    /**
     * Joins users to conversations through the conversation id; a user in several conversations
     * gets one row each.
     */
    static final String CREATE_PARTICIPANTS = "CREATE TABLE " + PARTICIPANTS_TABLE + " (" +
            DbParticipant.COLUMN.USER_ID + " INTEGER, " + DbParticipant.COLUMN.CONVERSATION_ID + " TEXT, " +
            DbParticipant.COLUMN.USER_IMAGE_URL + " TEXT, " + DbParticipant.COLUMN.USER_NAME + " TEXT)";

    /**
     * Holds two INTEGER columns per conversation id; SQLite has no boolean type, so any flag
     * stored here is an integer.
     */
    static final String CREATE_CONVERSATION_FLAGS = "CREATE TABLE " + CONVERSATION_FLAGS_TABLE + " (" +
            DbConversationFlags.COLUMN.CONVERSATION_ID + " TEXT, " + DbConversationFlags.COLUMN.DB_INSERT_STARTED + " INTEGER, " +
            DbConversationFlags.COLUMN.ALL_MESSAGES_FETCHED + " INTEGER)";

}
