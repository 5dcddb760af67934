package co.almenia.mar.model.ChatMessaging.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message as the server sends it (API pages and Pusher "new-message" events). DbMessage
 * extends it with local state, so no field here may share a name with one of DbMessage's: Gson
 * refuses a class hierarchy that declares a JSON field twice.
 */
public class Message implements Parcelable {
    /**
     * Server id; 0 until the message has been sent.
     */
    @SerializedName("messageId")
    @Expose
    private int messageId;
    @SerializedName("senderId")
    @Expose
    private int senderId;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * One of the MESSAGE_TYPE names.
     */
    @SerializedName("messageType")
    @Expose
    private String messageType;
    /**
     * Remote URL of the attachment; it keeps the file extension.
     */
    @SerializedName("attachmentUrl")
    @Expose
    private String attachmentUrl;
    /**
     * UTC, in the R.string.test_date_format pattern.
     */
    @SerializedName("messageCreatedAt")
    @Expose
    private String messageCreatedAt;

    /**
     * The chat list shows "text" as a text row, "info" as an info row and anything else as an
     * attachment.
     */
    public enum MESSAGE_TYPE {
        TEXT("text"),
        MULTIMEDIA("multimedia"),
        INFO("info");

        private String name;

        MESSAGE_TYPE(String name) {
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

    public Message() {
    }

    /**
     * Read order must match writeToParcel; DbMessage reads its own fields after these.
     */
    protected Message(Parcel in) {
        this.messageId = in.readInt();
        this.senderId = in.readInt();
        this.message = in.readString();
        this.messageType = in.readString();
        this.attachmentUrl = in.readString();
        this.messageCreatedAt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageId);
        dest.writeInt(this.senderId);
        dest.writeString(this.message);
        dest.writeString(this.messageType);
        dest.writeString(this.attachmentUrl);
        dest.writeString(this.messageCreatedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getMessageCreatedAt() {
        return messageCreatedAt;
    }

    public void setMessageCreatedAt(String messageCreatedAt) {
        this.messageCreatedAt = messageCreatedAt;
    }
}
