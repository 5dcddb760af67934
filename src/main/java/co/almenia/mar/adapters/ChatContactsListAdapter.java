/*
 * Backs a searchable RecyclerView of chat contacts: each row shows a tutor's name, batch names and
 * an avatar, and a tap opens a one-on-one chat with that tutor. contacts holds the rows on screen.
 * On the first filter run, contactsSearch takes over the full list and contacts is then replaced
 * by each filtered result, so every search starts from the full set. setConversations refills both
 * lists in place. Opening a chat needs the camera and storage checks to pass; otherwise the tap
 * requests those permissions instead.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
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
import co.almenia.mar.model.ChatMessaging.contacts.ChatContact;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatContactsListAdapter extends RecyclerView.Adapter<ChatContactsListAdapter.ContactsViewHolder> implements Filterable {

    private Context context;
    /**
     * Holds the rows currently displayed. After a filter run it points to the filtered result, not
     * to the list passed to the constructor.
     */
    private ArrayList<ChatContact> contacts;
    /**
     * Holds the unfiltered contacts. It is null until the first filter run, which points it at the
     * list contacts held at that moment.
     */
    private List<ChatContact> contactsSearch;

    public ChatContactsListAdapter(Context context, ArrayList<ChatContact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    /**
     * Refills the displayed list and, once searching has started, the unfiltered list too, so a
     * later search sees the new conversations. Any active filter is lost, and all contacts show
     * until the next search.
     */
    public void setConversations(ArrayList<ChatContact> conversations) {
        this.contacts.clear();
        this.contacts.addAll(conversations);
        if (contactsSearch != null) {
            contactsSearch.clear();
            contactsSearch.addAll(conversations);
        }
        notifyDataSetChanged();
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_contacts_user_item, viewGroup, false);
        return new ContactsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder contactsViewHolder, int position) {
        ChatContact chatContact = contacts.get(position);
        contactsViewHolder.textViewUserName.setText(chatContact.getTutorName());
        contactsViewHolder.textViewUserName.setTypeface(null, Typeface.BOLD);
        // Commas in the batch string get a following space, so "A,B" is shown as "Batches: A, B".
        String tagDetails = "Batches: " + chatContact.getBatchNames().replace(",", ", ");
        contactsViewHolder.textViewBatchOrParent.setText(tagDetails);

        setImage(contactsViewHolder.imageViewUser, chatContact.getTutorName(), chatContact.getTutorImageUrl());

        if (position == contacts.size() - 1) {
            contactsViewHolder.dividerLine.setVisibility(View.GONE);
        } else {
            contactsViewHolder.dividerLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ContactsViewHolder extends RecyclerView.ViewHolder {
        CircularImageView imageViewUser;
        TextView textViewUserName;
        TextView textViewBatchOrParent;
        View dividerLine;
        RelativeLayout mainLayoutClick;

        ContactsViewHolder(View itemView) {
            super(itemView);
            imageViewUser = (CircularImageView) itemView.findViewById(R.id.imageViewUser);
            textViewUserName = (TextView) itemView.findViewById(R.id.textViewUserName);
            textViewBatchOrParent = (TextView) itemView.findViewById(R.id.textViewBatchOrParent);
            dividerLine = itemView.findViewById(R.id.dividerLine);
            mainLayoutClick = (RelativeLayout) itemView.findViewById(R.id.mainLayoutClick);
            mainLayoutClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both permission checks must pass. Otherwise no chat is opened and the
                    // combined permission request is started instead.
                    if (PermissionUtils.checkCameraPermission(ChatContactsListAdapter.this.context, false) && PermissionUtils.checkStoragePermission(ChatContactsListAdapter.this.context, false)) {

                        // Right after the list changes, before the next layout, the position is
                        // unknown and the tap is ignored.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        ChatContact contact = contacts.get(getAdapterPosition());
                        // Builds a single-participant list from the tutor's id, name and image
                        // URL, then passes it to ChatWindowActivity under the "Participant_Parcel"
                        // extra.
                        DbParticipant participant = new DbParticipant();
                        participant.setId(contact.getTutorUserId());
                        participant.setName(contact.getTutorName());
                        participant.setImageUrl(contact.getTutorImageUrl());
                        ArrayList<DbParticipant> participants = new ArrayList<>();
                        participants.add(participant);
                        Intent intentChat = new Intent(context, ChatWindowActivity.class);
                        intentChat.putParcelableArrayListExtra("Participant_Parcel", participants);
                        // After the chat starts, the hosting screen is finished. That cast
                        // requires the adapter's context to be an AppCompatActivity; any other
                        // context makes it throw.
                        context.startActivity(intentChat);
                        ((AppCompatActivity) context).finish();
                    } else {
                        PermissionUtils.requestStorageCameraPermissions(context);
                    }
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on a background thread. A contact matches when the constraint appears in either
            // its tutor name or its batch names, ignoring case, so "ma" matches a tutor name
            // containing "MA" even if no batch does. An empty source list yields an empty result.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ChatContact> FilteredArrList = new ArrayList<>();
                if (contactsSearch == null) {
                    contactsSearch = contacts;
                }
                if (constraint != null) {
                    if (contactsSearch != null && contactsSearch.size() > 0) {
                        for (ChatContact chatContact : contactsSearch) {
                            boolean doesContainName = Utils.containsIgnoreCase(chatContact.getTutorName(), String.valueOf(constraint));
                            boolean doesContainBatches = Utils.containsIgnoreCase(chatContact.getBatchNames(), String.valueOf(constraint));
                            if (doesContainName || doesContainBatches) {
                                FilteredArrList.add(chatContact);
                            }
                        }
                    }
                    results.values = FilteredArrList;
                }
                return results;
            }

            // Runs on the UI thread and swaps the displayed list for the result, leaving
            // contactsSearch holding the full list for later searches.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                contacts = (ArrayList<ChatContact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The avatar fallback is a round letter drawable: the name's uppercased first letter, or "T"
     * for an empty name, on a color the library derives from the name so the same name keeps its
     * color. A non-empty URL goes to Utils.setImageFromUrl together with that drawable, while an
     * empty URL shows the drawable directly.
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
