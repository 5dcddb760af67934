package co.almenia.mar.model.ClassReminderRes;

import co.almenia.mar.model.BatchTiming;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One class slot from student/batchTimings, for the class reminder alarms: batchId, day (0 =
 * Sunday) and start come from BatchTiming, the batch name is the notification text.
 */
public class BatchTimingClassReminder extends BatchTiming {
    @SerializedName("batchName")
    @Expose
    private String batchName;

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }
}
