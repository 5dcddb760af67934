package co.almenia.mar.model;

import java.util.ArrayList;

/**
 * The attendance days of one month, shown under a "month year" header.
 */
public class AttendanceHistoryMonth {
    private String month;
    private String year;
    /**
     * Must be a mutable list: later days of the same month are added to it.
     */
    private ArrayList<AttendanceHistoryItem> attendanceHistoryItems = new ArrayList<>();

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public ArrayList<AttendanceHistoryItem> getAttendanceHistoryItems() {
        return attendanceHistoryItems;
    }

    public void setAttendanceHistoryItems(ArrayList<AttendanceHistoryItem> attendanceHistoryItems) {
        this.attendanceHistoryItems = attendanceHistoryItems;
    }
}
