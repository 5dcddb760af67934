package co.almenia.mar.model.ChatMessaging.conversations;

import co.almenia.mar.model.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of the conversations API: code, message and the conversation list.
 */
public class ConversationModel extends BaseResponseModel {
    /**
     * The JSON key is data; conversations stays null when that key is missing.
     */
    @SerializedName("data")
    @Expose
    private ArrayList<Conversation> conversations;

    public ArrayList<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(ArrayList<Conversation> conversations) {
        this.conversations = conversations;
    }
}
