package co.almenia.mar.model.TestDeadLineRes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One test deadline from student/testDeadlines, for the test reminder alarms. The id keys the
 * alarm's PendingIntent ("almenia://" + id, action id + ""), so it must be unique per test.
 */
public class TestDeadLines {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("testName")
    @Expose
    private String testName;
    /**
     * UTC, "yyyy-MM-dd HH:mm:ss".
     */
    @SerializedName("deadline")
    @Expose
    private String deadline;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }
}
