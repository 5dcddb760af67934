/*
 * One chat contact read from JSON by Gson: the tutor's user id, name, image URL and batch names.
 * Each field is bound through @SerializedName to the JSON key of the same name.
 */
package co.almenia.mar.model.ChatMessaging.contacts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatContact {
    @SerializedName("tutorUserId")
    @Expose
    private int tutorUserId;
    @SerializedName("tutorName")
    @Expose
    private String tutorName;
    @SerializedName("tutorImageUrl")
    @Expose
    private String tutorImageUrl;
    /**
     * Batch names arrive as one string, not a list, so any splitting is up to the caller.
     */
    @SerializedName("batchNames")
    @Expose
    private String batchNames;

    public int getTutorUserId() {
        return tutorUserId;
    }

    public void setTutorUserId(int tutorUserId) {
        this.tutorUserId = tutorUserId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public String getTutorImageUrl() {
        return tutorImageUrl;
    }

    public void setTutorImageUrl(String tutorImageUrl) {
        this.tutorImageUrl = tutorImageUrl;
    }

    public String getBatchNames() {
        return batchNames;
    }

    public void setBatchNames(String batchNames) {
        this.batchNames = batchNames;
    }
}
