package co.almenia.mar.model.ChatMessaging.messages;

import co.almenia.mar.model.BaseResponseModel;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of chat messages. The items are built as DbMessage, so each starts with the DELIVERED
 * status.
 */
public class MessageModel extends BaseResponseModel {
    /**
     * The JSON key is data; messages stays null when that key is missing.
     */
    @SerializedName("data")
    @Expose
    private ArrayList<DbMessage> messages;

    public ArrayList<DbMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<DbMessage> messages) {
        this.messages = messages;
    }
}
