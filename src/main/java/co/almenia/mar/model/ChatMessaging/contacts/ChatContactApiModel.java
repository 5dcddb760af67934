/*
 * Response envelope whose JSON "data" array becomes the contacts list, alongside the inherited
 * code and message.
 */
package co.almenia.mar.model.ChatMessaging.contacts;

import co.almenia.mar.model.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatContactApiModel extends BaseResponseModel {
    /**
     * Gson leaves this null when the response has no "data" key.
     */
    @SerializedName("data")
    @Expose
    private ArrayList<ChatContact> contacts;

    public ArrayList<ChatContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<ChatContact> contacts) {
        this.contacts = contacts;
    }
}
