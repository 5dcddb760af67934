package co.almenia.mar.model.ChatMessaging.conversations;

import co.almenia.mar.model.BaseResponseModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the start-conversation API (code 200 for an existing conversation, 201 for a new one):
 * the channel name becomes the conversation id.
 */
public class ChannelNameModel extends BaseResponseModel {
    /**
     * A Pusher private channel name, starting with "private-".
     */
    @SerializedName("channelName")
    @Expose
    private String channelName;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
