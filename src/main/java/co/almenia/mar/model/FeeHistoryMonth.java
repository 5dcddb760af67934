package co.almenia.mar.model;

import java.util.ArrayList;

/**
 * The fee payments of one month, shown under a "month year" header.
 */
public class FeeHistoryMonth {
    private String month;
    private String year;
    /**
     * Must be a mutable list: later payments of the same month are added to it.
     */
    private ArrayList<FeeHistoryItem> feeHistoryItems = new ArrayList<>();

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

    public ArrayList<FeeHistoryItem> getFeeHistoryItems() {
        return feeHistoryItems;
    }

    public void setFeeHistoryItems(ArrayList<FeeHistoryItem> feeHistoryItems) {
        this.feeHistoryItems = feeHistoryItems;
    }
}
