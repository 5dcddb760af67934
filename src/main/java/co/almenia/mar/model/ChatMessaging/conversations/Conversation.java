package co.almenia.mar.model.ChatMessaging.conversations;

import android.os.Parcel;
import android.os.Parcelable;

import co.almenia.mar.model.ChatMessaging.messages.Message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A chat conversation. Gson reads it from the conversations API and writes it back to the
 * "conversations_response" cache; it travels between screens as a Parcelable.
 */
public class Conversation implements Parcelable {
    /**
     * Also the Pusher private channel name, so it starts with "private-".
     */
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * e.g. "individual".
     */
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    /**
     * 1 when replies are enabled, 0 when disabled.
     */
    @SerializedName("replyStatus")
    @Expose
    private int replyStatus;
    /**
     * Must stay a mutable ArrayList: the signed-in user is removed from it.
     */
    @SerializedName("participants")
    @Expose
    private ArrayList<Participant> participants = new ArrayList<>();
    /**
     * The signed-in user's own entry, moved here out of participants. Set on the device, not sent
     * by the server.
     */
    @SerializedName("tutorParticipant")
    @Expose
    private Participant tutorParticipant;
    @SerializedName("lastMessage")
    @Expose
    private Message lastMessage;

    public Conversation() {
    }

    /**
     * Read order must match writeToParcel. The participants and messages are written with their
     * class names, so a DbParticipant or DbMessage comes back as itself.
     */
    protected Conversation(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.replyStatus = in.readInt();
        this.participants = new ArrayList<>();
        in.readList(this.participants, Participant.class.getClassLoader());
        this.tutorParticipant = in.readParcelable(Participant.class.getClassLoader());
        this.lastMessage = in.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.replyStatus);
        dest.writeList(this.participants);
        dest.writeParcelable(this.tutorParticipant, flags);
        dest.writeParcelable(this.lastMessage, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    public void setTutorParticipant(Participant tutorParticipant) {
        this.tutorParticipant = tutorParticipant;
    }

    public Message getLastMessage() {
        return lastMessage;
    }
}
