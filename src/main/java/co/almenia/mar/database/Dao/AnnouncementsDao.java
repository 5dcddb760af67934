/*
 * Persists Announcement rows in the Announcements table and looks them up and deletes them by
 * batch id. Each call opens its own BaseDbManager and writable database. Attachments have no table
 * of their own: addAnnouncement serialises the attachment list into a JSON array string stored in
 * one column, and reads parse that string back into Attachment objects. getAttachmentsString and
 * getAttachmentsList must therefore agree on the three key names taken from Attachment.COLUMN.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.Announcement;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.model.Batch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementsDao {

    /**
     * Writes the five announcement fields. getAttachmentsString flattens the attachments to text
     * before the insert.
     */
    public static void addAnnouncement(Context context, Announcement announcement) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Announcement.COLUMN.ID.getName(), announcement.getId());
        values.put(Announcement.COLUMN.BATCH_ID.getName(), announcement.getBatchId());
        values.put(Announcement.COLUMN.TIME.getName(), announcement.getTime());
        values.put(Announcement.COLUMN.DESCRIPTION.getName(), announcement.getDescription());
        values.put(Announcement.COLUMN.ATTACHMENTS.getName(), getAttachmentsString(announcement.getAttachments()));
        db.insert("Announcements", null, values);
        db.close();
        dbManager.close();
    }

    /**
     * Returns every announcement of the given batch, each with its attachments rebuilt from the
     * stored JSON. The result is an empty list if nothing matches or the database is not reported
     * open.
     */
    public static ArrayList<Announcement> getAnnouncementsByBatchId(Context context, Batch batch) {
        ArrayList<Announcement> announcements = new ArrayList<>();
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        if (dbManager.isDatabaseOpen(db)) {
            String selection =  Announcement.COLUMN.BATCH_ID.getName() + " = ?";
            Cursor cursor = db.query("Announcements", null, selection, new String[]{batch.getId()}, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    Announcement announcement = new Announcement();
                    announcement.setBatchId(cursor.getString(cursor.getColumnIndex(Announcement.COLUMN.BATCH_ID.getName())));
                    announcement.setDescription(cursor.getString(cursor.getColumnIndex(Announcement.COLUMN.DESCRIPTION.getName())));
                    announcement.setId(cursor.getInt(cursor.getColumnIndex(Announcement.COLUMN.ID.getName())));
                    announcement.setTime(cursor.getString(cursor.getColumnIndex(Announcement.COLUMN.TIME.getName())));
                    // A malformed or null attachments string gives an empty attachment list rather
                    // than failing the row, because getAttachmentsList catches its own exceptions.
                    announcement.setAttachments(getAttachmentsList(cursor.getString(cursor.getColumnIndex(Announcement.COLUMN.ATTACHMENTS.getName()))));
                    announcements.add(announcement);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.close();
            }
        }
        return announcements;
    }

    /**
     * Deletes all announcements for the batch's id in a single statement.
     */
    public static void deleteAnnouncementsByBatchId(Context context ,Batch batch) {
        BaseDbManager dbManager = new BaseDbManager(context);
        SQLiteDatabase db = dbManager.getWritableDatabase();
        String selection =  Announcement.COLUMN.BATCH_ID.getName() + " = ?";
        db.delete("Announcements", selection, new String[]{batch.getId()});
        db.close();
    }

    /**
     * Builds a JSON array with one object per attachment, holding url, public id and format; for
     * example, two attachments become a two-element array string. An empty list gives "[]", and so
     * does a null list, because the iteration throws inside the try and is caught. If a put throws
     * partway through, the objects already added are still returned.
     */
    private static String getAttachmentsString(ArrayList<Attachment> attachments) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Attachment attachment : attachments) {
                JSONObject object = new JSONObject();
                object.put(Attachment.COLUMN.URL.getName(), attachment.getUrl());
                object.put(Attachment.COLUMN.PUBLIC_ID.getName(), attachment.getPublic_id());
                object.put(Attachment.COLUMN.FORMAT.getName(), attachment.getFormat());
                jsonArray.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(jsonArray);
    }

    private static ArrayList<Attachment> getAttachmentsList(String attachmentsString) {

        ArrayList<Attachment> attachments = new ArrayList<>();
        try {
            // Parsing reverses getAttachmentsString. getString throws when any of the three keys
            // is missing, which ends the loop and keeps the attachments parsed so far.
            JSONArray jsonArray = new JSONArray(attachmentsString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Attachment attachment = new Attachment();
                attachment.setFormat(object.getString(Attachment.COLUMN.FORMAT.getName()));
                attachment.setUrl(object.getString(Attachment.COLUMN.URL.getName()));
                attachment.setPublic_id(object.getString(Attachment.COLUMN.PUBLIC_ID.getName()));
                attachments.add(attachment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return attachments;
    }
}
