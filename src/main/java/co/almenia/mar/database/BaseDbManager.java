/*
 * Opens the app's single SQLite database, named and versioned in DbConstants. On first open it
 * creates all eleven tables. On any change of the version number it drops every table and creates
 * them again, so all cached rows are lost and not migrated. deleteDatabase removes the whole file;
 * the next helper that opens it runs onCreate again.
 */
package co.almenia.mar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BaseDbManager extends SQLiteOpenHelper {

    public static final String TAG = BaseDbManager.class.getName();

    public BaseDbManager(Context context) {
        // A null cursor factory gives the default cursors; when the stored version differs from
        // this one, the framework calls onUpgrade.
        super(context, DbConstants.DATABASE_NAME, null, DbConstants.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbConstants.CREATE_ACTIVE_TESTS);
        db.execSQL(DbConstants.CREATE_PAST_TESTS);
        db.execSQL(DbConstants.CREATE_REPORTS);
        db.execSQL(DbConstants.CREATE_BATCHES);
        db.execSQL(DbConstants.CREATE_PROFILE);
        db.execSQL(DbConstants.CREATE_ANNOUNCEMENTS);
        db.execSQL(DbConstants.CREATE_BATCH_TIMINGS);
        db.execSQL(DbConstants.CREATE_CONVERSATIONS);
        db.execSQL(DbConstants.CREATE_CONVERSATION_FLAGS);
        db.execSQL(DbConstants.CREATE_PARTICIPANTS);
        db.execSQL(DbConstants.CREATE_MESSAGES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // IF EXISTS keeps the upgrade working when a table was never created in the older schema.
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.ACTIVE_TESTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.PAST_TESTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.REPORTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.BATCHES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.PROFILE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.ANNOUNCEMENTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.BATCH_TIMINGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.CONVERSATIONS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.CONVERSATION_FLAGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.PARTICIPANTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DbConstants.MESSAGES_TABLE);
        // Each table made in onCreate must be dropped above first, because its CREATE TABLE has no
        // IF NOT EXISTS and would fail on a table that still exists.
        onCreate(db);
    }

    public static boolean isDatabaseOpen(SQLiteDatabase database) {
        // Only tests for null, not whether the database is still open.
        return database != null;
    }

    public boolean deleteDatabase(Context context) {
        // Context.deleteDatabase returns false when no file with this name exists.
        return context.deleteDatabase(DbConstants.DATABASE_NAME);
    }

}
