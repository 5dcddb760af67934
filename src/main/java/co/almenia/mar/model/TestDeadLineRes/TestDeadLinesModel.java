package co.almenia.mar.model.TestDeadLineRes;

import co.almenia.mar.model.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of student/testDeadlines. Its JSON is also cached under the "testDeadlines" preference,
 * from which the alarms are cancelled again.
 */
public class TestDeadLinesModel extends BaseResponseModel {
    /**
     * Null when the key "data" is missing.
     */
    @SerializedName("data")
    @Expose
    private List<TestDeadLines> data;

    public List<TestDeadLines> getData() {
        return data;
    }

    public void setData(List<TestDeadLines> data) {
        this.data = data;
    }
}
