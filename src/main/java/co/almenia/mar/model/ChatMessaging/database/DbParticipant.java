/*
 * A chat Participant tied to a conversation id. COLUMN gives the column names it is stored under,
 * and parceling appends the conversation id after the parent's fields.
 */
package co.almenia.mar.model.ChatMessaging.database;

import android.os.Parcel;
import android.os.Parcelable;

import co.almenia.mar.model.ChatMessaging.conversations.Participant;

public class DbParticipant extends Participant {
    private String conversationId;

    public DbParticipant() {
    }

    /**
     * Copies the name, id and image URL from an existing participant, then attaches the given
     * conversation id.
     */
    public DbParticipant(Participant participant, String conversationId) {
        setName(participant.getName());
        setId(participant.getId());
        setImageUrl(participant.getImageUrl());
        setConversationId(conversationId);
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Each constant's toString returns its column name, so it can be used directly wherever a
     * column string is expected.
     */
    public enum COLUMN {
        USER_ID("userId"),
        USER_NAME("userName"),
        USER_IMAGE_URL("userImgUrl"),
        CONVERSATION_ID("conversationId");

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

    /**
     * Writes the parent fields first, then conversationId. The Parcel constructor below reads in
     * the same order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.conversationId);
    }

    protected DbParticipant(Parcel in) {
        super(in);
        this.conversationId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DbParticipant> CREATOR = new Parcelable.Creator<DbParticipant>() {
        @Override
        public DbParticipant createFromParcel(Parcel source) {
            return new DbParticipant(source);
        }

        @Override
        public DbParticipant[] newArray(int size) {
            return new DbParticipant[size];
        }
    };
}
