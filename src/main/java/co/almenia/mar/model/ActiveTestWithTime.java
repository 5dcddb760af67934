/*
 * Holds a deadline label and the list of ActiveTest entries grouped under that label.
 */
package co.almenia.mar.model;

import java.util.ArrayList;

public class ActiveTestWithTime {
    private String deadlineTime;
    private ArrayList<ActiveTest> tests;

    /**
     * These are preset labels for deadlineTime. The setter accepts any string, not only these two.
     */
    public final static String DUE_TODAY = "Due Today";
    public final static String DUE_THIS_WEEK = "Due This Week";

    public String getDeadlineTime() {
        return deadlineTime;
    }

    public void setDeadlineTime(String deadlineTime) {
        this.deadlineTime = deadlineTime;
    }

    public ArrayList<ActiveTest> getTests() {
        return tests;
    }

    public void setTests(ArrayList<ActiveTest> tests) {
        this.tests = tests;
    }
}
