/*
 * Extends a chat Message with local fields (conversation id, delivery status, local attachment
 * path and row id) and drives its own sending. sendMessage marks the message SENDING, refreshes
 * the attached ChatWindowAdapter and starts SendChatMessageService with this parcel and a
 * ResultReceiver. On success the stored row and the adapter entry are replaced by a DELIVERED copy
 * that carries the server fields, and the OnCompleteListener fires. On failure the message is
 * either marked NOT_DELIVERED or removed.
 */
package co.almenia.mar.model.ChatMessaging.database;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.widget.Toast;

import co.almenia.mar.adapters.ChatWindowAdapter;
import co.almenia.mar.baseclass.listeners.OnCompleteListener;
import co.almenia.mar.database.Dao.MessagesDao;
import co.almenia.mar.model.ChatMessaging.messages.Message;
import co.almenia.mar.services.SendChatMessageService;

public class DbMessage extends Message{
    /**
     * Must be set before sendMessage, which refreshes it at once and again when the result
     * arrives. writeToParcel leaves it out, so a copy rebuilt from a parcel has none.
     */
    private ChatWindowAdapter adapter;
    /**
     * Called only after a successful send, so it must be set before that happens.
     */
    private OnCompleteListener onCompleteListener;
    /**
     * New instances default to DELIVERED; sendMessage switches this to SENDING before the service
     * starts.
     */
    private String messageStatus = STATUS.DELIVERED.getName();
    private String conversationId;
    private String localAttachmentUrl;
    /**
     * Local row key that sendMessage uses to delete or update this message's stored row.
     */
    private int rowId;

    public DbMessage(){}

    /**
     * Reads the parent fields first, then these four in the exact order writeToParcel writes them.
     * Changing one side alone would misread the data.
     */
    protected DbMessage(Parcel in) {
        super(in);
        this.conversationId = in.readString();
        this.messageStatus = in.readString();
        this.localAttachmentUrl = in.readString();
        this.rowId = in.readInt();
    }
    public enum STATUS{
        SENDING("SENDING"),
        NOT_DELIVERED("NOT_DELIVERED"),
        DELIVERED("DELIVERED");

        private String name;

        STATUS(String name) {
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
     * toString returns the column name, so these constants can go straight into query strings.
     */
    public enum COLUMN {
        MESSAGE_ID("messageId"),
        SENDER_ID("senderId"),
        MESSAGE("message"),
        MESSAGE_TYPE("messageType"),
        ATTACHMENT_URL("attachmentUrl"),
        LOCAL_ATTACHMENT_URL("localAttachmentUrl"),
        MESSAGE_CREATED_AT("messageCreatedAt"),
        MESSAGE_STATUS("messageStatus"),
        ROW_ID("rowid"),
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

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getLocalAttachmentUrl() {
        return localAttachmentUrl;
    }

    public void setLocalAttachmentUrl(String localAttachmentUrl) {
        this.localAttachmentUrl = localAttachmentUrl;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public ChatWindowAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ChatWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Writes the parent fields, then these four in the order the Parcel constructor reads them;
     * the adapter and listener are never written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.conversationId);
        dest.writeString(this.messageStatus);
        dest.writeString(this.localAttachmentUrl);
        dest.writeInt(this.rowId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DbMessage> CREATOR = new Parcelable.Creator<DbMessage>() {
        @Override
        public DbMessage createFromParcel(Parcel source) {
            return new DbMessage(source);
        }

        @Override
        public DbMessage[] newArray(int size) {
            return new DbMessage[size];
        }
    };
    /**
     * new Handler() binds to the calling thread's Looper, so results are delivered on that thread,
     * which must have a Looper.
     */
    public void sendMessage(final Context context){
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                try{
                    // 5: message sent, 7: sending failed
                    if(resultCode == SendChatMessageService.RESULT_SENT){
                        // From the message the service sends back, only its id, creation time and
                        // attachment URL are taken.
                        Message messageFetchedFromResponse = resultData.getParcelable("param_message");
                        //create message from this message
                        int msgId = messageFetchedFromResponse.getMessageId();
                        String msgCreatedAt = messageFetchedFromResponse.getMessageCreatedAt();
                        String attachmentUrl = messageFetchedFromResponse.getAttachmentUrl();
                        // The fresh DELIVERED copy keeps the local text, conversation, row id,
                        // type, sender and local path, and takes its server-side fields from the
                        // response.
                        DbMessage dbMessage = new DbMessage();
                        dbMessage.setAdapter(getAdapter());
                        dbMessage.setMessage(getMessage());
                        dbMessage.setConversationId(getConversationId());
                        dbMessage.setMessageStatus(STATUS.DELIVERED.getName());
                        dbMessage.setRowId(getRowId());
                        dbMessage.setAttachmentUrl(attachmentUrl);
                        dbMessage.setMessageCreatedAt(msgCreatedAt);
                        dbMessage.setMessageId(msgId);
                        dbMessage.setMessageType(getMessageType());
                        dbMessage.setSenderId(getSenderId());
                        dbMessage.setLocalAttachmentUrl(getLocalAttachmentUrl());
                        // Deleting by the old row id first stops the pending row from staying
                        // beside the delivered one.
                        MessagesDao.deleteMessageByRowId(context,getRowId());
                        MessagesDao.addSingleMessage(context,dbMessage,dbMessage.getConversationId());
                        // Removing this instance and adding the copy at the start swaps the entry
                        // shown in the list.
                        adapter.removeMessage(DbMessage.this);
                        adapter.addMessageAtStart(dbMessage);
                        onCompleteListener.onCompleted();
                    }else if(resultCode == SendChatMessageService.RESULT_FAILED){
                        // A failure with no bundle keeps the message but marks it NOT_DELIVERED in
                        // memory and in storage. A failure that carries a bundle is treated as a
                        // missing attachment, so the message is dropped from the list and from
                        // storage.
                        if(resultData == null) {
                            DbMessage.this.setMessageStatus(STATUS.NOT_DELIVERED.getName());
                            adapter.notifyDataSetChanged();
                            MessagesDao.updateMessageSentStatusByRowId(context,getRowId(),DbMessage.STATUS.NOT_DELIVERED.getName());
                        }
                        else {
                            Toast.makeText(context,"Attachment File not found", Toast.LENGTH_SHORT).show();
                            adapter.removeMessage(DbMessage.this);
                            MessagesDao.deleteMessageByRowId(context,getRowId());
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        };
        // The status change and refresh come before the service starts, so the list shows SENDING
        // while the request runs.
        setMessageStatus(STATUS.SENDING.getName());
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(context, SendChatMessageService.class);
        // These extra keys are the contract with SendChatMessageService; "param_message" is also
        // the key read back from the result bundle.
        intent.putExtra("param_result_receiver",resultReceiver);
        intent.putExtra("param_message",this);
        context.startService(intent);
    }
}
