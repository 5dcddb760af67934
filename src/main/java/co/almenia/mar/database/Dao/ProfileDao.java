/*
 * Keeps one user profile in the Profile table. Writing first clears the table, then inserts the
 * new row and tags Crashlytics reports with the profile's email. Reading maps the first row back
 * onto a Profile, or returns null when the table is empty or the database is not open. Every
 * method opens its own writable database through BaseDbManager and closes it before returning.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.Profile;

import com.crashlytics.android.Crashlytics;

public class ProfileDao {
    public static void setProfile(final Context context, Profile profile){
        // Clearing first means that after this call the table holds only the row inserted below,
        // or no row if that insert returns -1, which is what lets getProfile read just the first
        // row.
        deleteProfile(context);
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Profile.COLUMN.NAME.getName(), profile.getName());
        values.put(Profile.COLUMN.EMAIL.getName(), profile.getEmail());
        values.put(Profile.COLUMN.MOBILE.getName(), profile.getMobile());
        values.put(Profile.COLUMN.IMAGE_URL.getName(), profile.getImgUrl());
        values.put(Profile.COLUMN.ADDRESS.getName(), profile.getAddress());
        values.put(Profile.COLUMN.CLASS.getName(), profile.getmClass());
        values.put(Profile.COLUMN.SCHOOL.getName(), profile.getSchool());
        db.insert("Profile", null, values);
        db.close();
        manager.close();

        // This runs after the database is closed and whatever the insert returned, and it passes
        // the email through as given.
        Crashlytics.setUserIdentifier(profile.getEmail());
    }

    public static Profile getProfile(Context context){
        Profile profile = null;
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // There is no null-context guard before this point, so callers must pass a non-null
        // context.
        if (!BaseDbManager.isDatabaseOpen(db))
            return profile;
        Cursor cursor = db.query("Profile", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                profile = new Profile();
                profile.setName(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.NAME.getName())));
                profile.setmClass(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.CLASS.getName())));
                profile.setAddress(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.ADDRESS.getName())));
                profile.setEmail(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.EMAIL.getName())));
                profile.setImgUrl(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.IMAGE_URL.getName())));
                profile.setMobile(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.MOBILE.getName())));
                profile.setSchool(cursor.getString(cursor.getColumnIndex(Profile.COLUMN.SCHOOL.getName())));
            }
        } catch (Exception e) {
            // A failure after the Profile is created leaves it partly filled, and that partial
            // object is still returned rather than null.
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        return profile;
    }

    private static void deleteProfile(Context context){
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        db.delete("Profile", null, null);
        db.close();
    }
}
