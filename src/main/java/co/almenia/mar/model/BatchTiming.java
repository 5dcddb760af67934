package co.almenia.mar.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One weekly class slot of a batch. The field names are the JSON keys of the timings, because
 * ClassReminderRes.BatchTimingClassReminder extends this class and is read by Gson from the cached
 * class reminders.
 */
public class BatchTiming {
    @SerializedName("batchId")
    @Expose
    private String batchId;
    /**
     * 0 = Sunday to 6 = Saturday; add 1 for Calendar.DAY_OF_WEEK.
     */
    @SerializedName("day")
    @Expose
    private int day;
    /**
     * "HH:mm:ss", Indian time.
     */
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("end")
    @Expose
    private String end;

    /**
     * Column names of the Timings table.
     */
    public enum COLUMN {
        BATCH_ID("batchId"),
        DAY("day"),
        START("start"),
        END("end");

        private String name;

        COLUMN(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
