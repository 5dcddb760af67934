/*
 * Shows each conversation as a row with the other party's avatar, name, last-message preview and a
 * day label. Tapping a row opens the chat screen for that conversation, but only once camera and
 * storage permission are both held. Rows are drawn from conversations, which setConversations
 * refills in place. The first filter run captures that list as conversationsSearch; each published
 * result then replaces conversations with a new list of matches, while conversationsSearch keeps
 * the full set. Binding removes the signed-in user, and binding, the click handler and the filter
 * all treat participant 0 as the other party.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.activities.ChatWindowActivity;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.conversations.Participant;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;
import co.almenia.mar.model.ChatMessaging.messages.Message;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class ConversationsListAdapter extends RecyclerView.Adapter<ConversationsListAdapter.ConversationsViewHolder> implements Filterable {

    private Context context;
    /**
     * The list rows are drawn from. A filter publish replaces it with the result list, so
     * afterwards it is no longer the instance passed to the constructor.
     */
    private ArrayList<Conversation> conversations;
    /**
     * Full list the filter searches. It stays null until the first filter run, which points it at
     * conversations.
     */
    private List<Conversation> conversationsSearch;

    /**
     * Keeps the caller's list by reference, so setConversations clears and refills that same
     * instance until a filter result replaces it.
     */
    public ConversationsListAdapter(Context context, ArrayList<Conversation> conversations) {
        this.context = context;
        this.conversations = conversations;
    }

    /**
     * Copies into the existing lists instead of replacing them, so other holders of those
     * instances see the new contents. The search list is refilled only if a filter has already
     * run; otherwise the next filter run picks up conversations as its source.
     */
    public void setConversations(ArrayList<Conversation> conversations) {
        this.conversations.clear();
        this.conversations.addAll(conversations);
        if (conversationsSearch != null) {
            conversationsSearch.clear();
            conversationsSearch.addAll(conversations);
        }
        notifyDataSetChanged();
    }

    @Override
    public ConversationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.conversations_user_item, parent, false);
        return new ConversationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConversationsViewHolder holder, int position) {
        // The removal changes the participant list of the shared Conversation, so it lasts across
        // rebinds. A later bind of the same row finds no match and leaves the list unchanged.
        Conversation conversation = conversations.get(position);
        int userId = SharedPreferencesData.getUserId(context);
        // Drop the signed-in user so the first participant is the other party
        removeParticipant(conversation.getParticipants(), userId);
        Participant participant = conversation.getParticipants().get(0);
        Message lastMessage = conversation.getLastMessage();
        setImage(holder.imageViewUser, participant.getName(), participant.getImageUrl());
        holder.textViewUserName.setText(participant.getName());
        holder.textViewUserName.setTypeface(null, Typeface.BOLD);
        String lastMessageText;
        // A message from the other party is prefixed with the first word of their name. For
        // example, name "A B" and text "hi\nthere" give "A: hi there". Any other sender shows as
        // "YOU: ". Newlines become spaces so the preview reads as one line.
        if (lastMessage.getSenderId() == participant.getId()) {
            String firstName = participant.getName().split(" ")[0];
            lastMessageText = firstName.concat(": ").concat(lastMessage.getMessage().replace("\n", " "));
        } else {
            lastMessageText = "YOU: ".concat(lastMessage.getMessage().replace("\n", " "));
        }
        holder.textViewLastMessage.setText(lastMessageText);
        holder.textViewLastMessageTiming.setText(getConversationDateString(lastMessage.getMessageCreatedAt()));
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. The framework runs performFiltering off the UI thread and
        // publishResults on it.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                final FilterResults oReturn = new FilterResults();
                final List<Conversation> results = new ArrayList<>();
                // The first run captures the current list as the source. From then on, matches are
                // drawn from it and not from the already filtered conversations.
                if (conversationsSearch == null)
                    conversationsSearch = conversations;
                if (constraint != null) {
                    if (conversationsSearch != null && conversationsSearch.size() > 0) {
                        // A conversation matches when the query is found, ignoring case, in the
                        // other party's name or in the last message text. For example, query "ra"
                        // keeps a row whose participant is "Cara" even if the message lacks "ra".
                        for (final Conversation conversation : conversationsSearch) {
                            // The name match uses index 0, the other party: ConversationsChatFragment
                            // drops the signed-in user from every conversation before setting them.
                            boolean doesContainName = Utils.containsIgnoreCase(
                                    conversation.getParticipants().get(0).getName(), String.valueOf(constraint));
                            boolean doesContainMessage = Utils.containsIgnoreCase(
                                    conversation.getLastMessage().getMessage(), String.valueOf(constraint));
                            if (doesContainName || doesContainMessage) {
                                results.add(conversation);
                            }
                        }
                    }
                    // Result values are set only for a non-null constraint. An empty source gives
                    // an empty result list.
                    oReturn.values = results;
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new list instead of copying into the old one, which leaves
                // conversationsSearch holding the full set for the next query.
                conversations = (ArrayList<Conversation>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds a round initial badge coloured by the material colour generator, keyed on the name.
     * An empty name shows "T". The badge is the placeholder while a non-empty image URL loads, and
     * the whole image when the URL is empty.
     */
    private void setImage(CircularImageView circularImageView, String name, String imageUrl) {
        int color = ColorGenerator.MATERIAL.getColor(name);
        String initial = name.length() > 0 ?
                name.substring(0, 1).toUpperCase() :
                "T";
        TextDrawable drawable = TextDrawable.builder().buildRound(initial, color);
        if (!imageUrl.equalsIgnoreCase("")) {
            Utils.setImageFromUrl(circularImageView, imageUrl, drawable);
        } else {
            circularImageView.setImageDrawable(drawable);
        }
    }

    /**
     * Removes only the first participant whose id matches, then stops, so the index shift caused
     * by remove cannot skip an element.
     */
    private void removeParticipant(ArrayList<Participant> participants, int userId) {
        for (int i = 0; i < participants.size(); i++) {
            Participant participant = participants.get(i);
            if (participant.getId() == userId) {
                participants.remove(i);
                break;
            }
        }
    }

    /**
     * Turns today and the message time into date strings with the same helpers and compares them.
     * An equal string shows "Today", the day before shows "Yesterday", and any other day shows the
     * date string itself. The message timestamp first goes through Utils.timeConvertFromUTC.
     */
    private String getConversationDateString(String messageTimestamp) {
        String todayDateString = Utils.getDateString(context, Utils.getCurrentTime(context.getString(R.string.test_date_format)));
        String messageDateString = Utils.getDateString(context,
                Utils.timeConvertFromUTC(messageTimestamp, context.getString(R.string.test_date_format), context.getString(R.string.test_date_format)));
        if (todayDateString.equalsIgnoreCase(messageDateString)) {
            messageDateString = "Today";
        } else if (Utils.isYesterdayDate(context, todayDateString, messageDateString)) {
            messageDateString = "Yesterday";
        }
        return messageDateString;
    }

    class ConversationsViewHolder extends RecyclerView.ViewHolder {
        CircularImageView imageViewUser;
        TextView textViewUserName;
        TextView textViewLastMessageTiming;
        TextView textViewLastMessage;
        RelativeLayout mainLayoutClick;

        ConversationsViewHolder(View itemView) {
            super(itemView);
            imageViewUser = (CircularImageView) itemView.findViewById(R.id.imageViewUser);
            textViewUserName = (TextView) itemView.findViewById(R.id.textViewUserName);
            textViewLastMessageTiming = (TextView) itemView.findViewById(R.id.textViewLastMessageTiming);
            textViewLastMessage = (TextView) itemView.findViewById(R.id.textViewLastMessage);
            mainLayoutClick = (RelativeLayout) itemView.findViewById(R.id.mainLayoutClick);
            mainLayoutClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both permissions must already be granted. If either is missing, the tap
                    // requests both permissions instead of opening the chat.
                    if (PermissionUtils.checkCameraPermission(context, false)
                            && PermissionUtils.checkStoragePermission(context, false)) {
                        Intent intentChat = new Intent(context, ChatWindowActivity.class);
                        ArrayList<Conversation> conversation = new ArrayList<>();
                        // The position is read at click time so it matches the list as currently
                        // shown; right after the list changes, before the next layout, it is
                        // unknown and the tap is ignored. The conversation travels as a one-element
                        // list.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        conversation.add(conversations.get(getAdapterPosition()));
                        intentChat.putParcelableArrayListExtra("Conversation_Parcel", conversation);
                        ArrayList<DbParticipant> participant = new ArrayList<>();
                        // Pairs the other party (index 0) with the conversation id, so the chat
                        // screen receives that participant as a one-element list alongside the
                        // conversation.
                        DbParticipant tempParticipant = new DbParticipant(conversations.get(getAdapterPosition()).getParticipants().get(0), conversations.get(getAdapterPosition()).getId());
                        participant.add(tempParticipant);
                        intentChat.putParcelableArrayListExtra("Participant_Parcel", participant);
                        context.startActivity(intentChat);
                    } else {
                        PermissionUtils.requestStorageCameraPermissions(context);
                    }
                }
            });
        }
    }
}
