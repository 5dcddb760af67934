package co.almenia.mar.model;

import java.util.ArrayList;

/**
 * A batch announcement. ID, DESCRIPTION, TIME and ATTACHMENTS are also the JSON keys of the
 * announcements API; the batch id comes from the screen, not the response.
 */
public class Announcement {
    private int id;
    private String batchId;
    private String description;
    /**
     * UTC, in the R.string.test_date_format pattern.
     */
    private String time;
    /**
     * Never null: the adapter counts it for every announcement.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();

    public enum COLUMN {
        BATCH_ID("batchId"),
        ID("id"),
        DESCRIPTION("description"),
        ATTACHMENTS("attachments"),
        TIME("time");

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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * A null list is stored as an empty one.
     */
    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments != null ? attachments : new ArrayList<Attachment>();
    }
}
