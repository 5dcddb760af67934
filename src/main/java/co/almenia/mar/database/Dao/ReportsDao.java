/*
 * Saves test result reports to the Reports table, loads all of them back and can delete every row.
 * addReports writes fourteen columns from a Report and getReports reads the same fourteen back:
 * marks, max marks, correct count, total questions and subject ID as integers, the rest as
 * strings. A column added to one side must therefore be added to the other. Each method opens its
 * own writable database through BaseDbManager and closes it before returning.
 */
package co.almenia.mar.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.model.Report;

import java.util.ArrayList;

public class ReportsDao {
    public static void addReports(Context context, Report report){
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Report.COLUMN.MARKS.getName(), report.getMarks());
        values.put(Report.COLUMN.MAX_MARKS.getName(), report.getMaxMarks());
        values.put(Report.COLUMN.ATTEMPTED.getName(), report.getAttempted());
        values.put(Report.COLUMN.PERCENTAGE.getName(), report.getPercentage());
        values.put(Report.COLUMN.CORRECT.getName(), report.getCorrect());
        values.put(Report.COLUMN.TOTAL_QUESTIONS.getName(), report.getTotalQuestions());
        values.put(Report.COLUMN.DURATION.getName(), report.getDuration());
        values.put(Report.COLUMN.TEST_NAME.getName(), report.getTestName());
        values.put(Report.COLUMN.CHAPTER_NAME.getName(), report.getChapterName());
        values.put(Report.COLUMN.BATCH_NAME.getName(), report.getBatchName());
        values.put(Report.COLUMN.SUBJECT.getName(), report.getSubject());
        values.put(Report.COLUMN.CLASS.getName(), report.getmClass());
        values.put(Report.COLUMN.SUBJECT_ID.getName(), report.getSubjectId());
        values.put(Report.COLUMN.GRADE.getName(), report.getGrade());
        // Each call appends one row, and nothing here checks for an equal report already stored.
        db.insert("Reports", null, values);
        db.close();
        manager.close();
    }

    public static ArrayList<Report> getReports(Context context){
        ArrayList<Report> reports = new ArrayList<>();
        // A null context yields an empty list rather than an exception, so callers can iterate the
        // result without a null check.
        if (context == null)
            return reports;
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        if (!BaseDbManager.isDatabaseOpen(db))
            return reports;
        // All rows are read with no ordering clause, so their order is whatever SQLite returns.
        Cursor cursor = db.query("Reports", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Report report = new Report();
                // getColumnIndex returns -1 for a column absent from the result. The getter then
                // throws, and the loop ends in the catch below.
                report.setMarks(cursor.getInt(cursor.getColumnIndex(Report.COLUMN.MARKS.getName())));
                report.setMaxMarks(cursor.getInt(cursor.getColumnIndex(Report.COLUMN.MAX_MARKS.getName())));
                report.setAttempted(cursor.getString(cursor.getColumnIndex(Report.COLUMN.ATTEMPTED.getName())));
                report.setPercentage(cursor.getString(cursor.getColumnIndex(Report.COLUMN.PERCENTAGE.getName())));
                report.setCorrect(cursor.getInt(cursor.getColumnIndex(Report.COLUMN.CORRECT.getName())));
                report.setTotalQuestions(cursor.getInt(cursor.getColumnIndex(Report.COLUMN.TOTAL_QUESTIONS.getName())));
                report.setDuration(cursor.getString(cursor.getColumnIndex(Report.COLUMN.DURATION.getName())));
                report.setTestName(cursor.getString(cursor.getColumnIndex(Report.COLUMN.TEST_NAME.getName())));
                report.setChapterName(cursor.getString(cursor.getColumnIndex(Report.COLUMN.CHAPTER_NAME.getName())));
                report.setBatchName(cursor.getString(cursor.getColumnIndex(Report.COLUMN.BATCH_NAME.getName())));
                report.setSubject(cursor.getString(cursor.getColumnIndex(Report.COLUMN.SUBJECT.getName())));
                report.setmClass(cursor.getString(cursor.getColumnIndex(Report.COLUMN.CLASS.getName())));
                report.setSubjectId(cursor.getInt(cursor.getColumnIndex(Report.COLUMN.SUBJECT_ID.getName())));
                report.setGrade(cursor.getString(cursor.getColumnIndex(Report.COLUMN.GRADE.getName())));
                reports.add(report);
            }
        } catch (Exception e) {
            // Reports collected before a failing row are kept and returned, so the list may be
            // shorter than the table.
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        return reports;
    }

    public static void deleteReports(Context context) {
        BaseDbManager manager = new BaseDbManager(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // A null where clause deletes every stored report.
        db.delete("Reports", null, null);
        db.close();
    }
}
