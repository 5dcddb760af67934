package co.almenia.mar.model.ClassReminderRes;

import co.almenia.mar.model.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of student/batchTimings. Its JSON is also cached under the "classReminder" preference,
 * from which the alarms are cancelled again.
 */
public class BatchTimingsModel extends BaseResponseModel {
    /**
     * Null when the key "data" is missing.
     */
    @SerializedName("data")
    @Expose
    private List<BatchTimingClassReminder> data;

    public List<BatchTimingClassReminder> getData() {
        return data;
    }

    public void setData(List<BatchTimingClassReminder> data) {
        this.data = data;
    }
}
