package co.almenia.mar.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One day of attendance in a batch, filled by Gson from the "data" array of the attendance
 * history.
 */
public class AttendanceHistoryItem {
    /**
     * "yyyy-MM-dd"; the adapter splits it on "-".
     */
    @SerializedName("attendanceDate")
    @Expose
    private String attendanceDate;
    /**
     * 1 means present, anything else absent.
     */
    @SerializedName("isPresent")
    @Expose
    private int isPresent;

    public String getAttendanceDate() {
        return attendanceDate;
    }

    public void setAttendanceDate(String attendanceDate) {
        this.attendanceDate = attendanceDate;
    }

    public int getIsPresent() {
        return isPresent;
    }

    public void setIsPresent(int isPresent) {
        this.isPresent = isPresent;
    }
}
