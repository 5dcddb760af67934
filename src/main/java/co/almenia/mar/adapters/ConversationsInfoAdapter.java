/*
 * Lists the participants of a conversation with each one's name and avatar, tagging the current
 * user's row. The user id is read from SharedPreferencesData once in the constructor and compared
 * with each participant's id during binding. The participant list is kept exactly as given and is
 * never modified here.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.ChatMessaging.conversations.Participant;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;

public class ConversationsInfoAdapter extends RecyclerView.Adapter<ConversationsInfoAdapter.ContactsViewHolder> {

    private Context context;
    private ArrayList<Participant> participants;
    /**
     * Read once at construction, so this adapter instance keeps comparing against that value for
     * its whole lifetime.
     */
    private int userId;

    public ConversationsInfoAdapter(Context context, ArrayList<Participant> contacts) {
        this.context = context;
        this.participants = contacts;
        userId = SharedPreferencesData.getUserId(this.context);
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.conversation_info_item, viewGroup, false);
        return new ContactsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder contactsViewHolder, int position) {
        Participant participant = participants.get(position);
        contactsViewHolder.textViewUserName.setText(participant.getName());
        contactsViewHolder.textViewUserName.setTypeface(null, Typeface.BOLD);
        // Only the participant whose id equals the stored user id gets the "You" label. The others
        // clear it, because holders are reused.
        if (participant.getId() == userId) {
            contactsViewHolder.textViewDetails.setText("You");
        } else {
            contactsViewHolder.textViewDetails.setText("");
        }
        setImage(contactsViewHolder.imageViewUser, participant.getName(), participant.getImageUrl());

        // Only the last row hides its divider. The other branch shows it again on recycled
        // holders.
        if (position == participants.size() - 1) {
            contactsViewHolder.dividerLine.setVisibility(View.GONE);
        } else {
            contactsViewHolder.dividerLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    class ContactsViewHolder extends RecyclerView.ViewHolder {
        CircularImageView imageViewUser;
        TextView textViewUserName;
        TextView textViewDetails;
        View dividerLine;

        ContactsViewHolder(View itemView) {
            super(itemView);
            imageViewUser = (CircularImageView) itemView.findViewById(R.id.imageViewUser);
            textViewUserName = (TextView) itemView.findViewById(R.id.textViewUserName);
            textViewDetails = (TextView) itemView.findViewById(R.id.textViewDetails);
            dividerLine = itemView.findViewById(R.id.dividerLine);
        }
    }

    /**
     * Builds a round letter avatar from the name's first letter, uppercased, so a name starting
     * with "r" shows "R". An empty name falls back to "T". The color is derived from the name, so
     * the same name keeps the same color. A non-empty URL is handed to Utils.setImageFromUrl with
     * that drawable, while an empty URL shows the letter avatar directly. A null name or URL
     * throws.
     */
    private void setImage(CircularImageView circularImageView, String name, String imageUrl) {
        int color = ColorGenerator.MATERIAL.getColor(name);
        String firstLetter = "T";
        if (name.length() > 0) {
            firstLetter = name.substring(0, 1).toUpperCase();
        }
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(firstLetter, color);
        if (!imageUrl.equalsIgnoreCase("")) {
            Utils.setImageFromUrl(circularImageView, imageUrl, drawable);
        } else {
            circularImageView.setImageDrawable(drawable);
        }
    }
}
