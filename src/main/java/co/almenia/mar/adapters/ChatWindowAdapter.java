/*
 * Binds a chat thread held as a list of DbMessage rows to a RecyclerView, drawing the signed-in
 * user's messages on the right and all others on the left. getItemViewType picks one of three
 * holders from the message type, and each display method sets every side-specific view, the status
 * icon and the day header. Attachments are drawn from a local file when one exists, or else as a
 * preview with a download icon. Taps read that visibility back: a visible download icon starts
 * downloadFile, a visible progress bar means work is running, and otherwise the file is opened.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.baseclass.listeners.OnRowClickedListener;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.ChatMessaging.messages.Message;
import co.almenia.mar.utils.FilePickUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;
import co.almenia.mar.utils.XpDownloadManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.almenia.library.doodling.DoodleActivity;

import java.io.File;
import java.util.ArrayList;

public class ChatWindowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Side tags passed to downloadFile. RIGHT selects the sender's own views and LEFT the other
   * party's, and the download callbacks compare against them with equals.
   */
  private static final String LEFT = "_left";
  private static final String RIGHT = "_right";
  /**
   * View type codes returned by getItemViewType. RecyclerView only needs them to be distinct, and
   * onCreateViewHolder and onBindViewHolder compare against the same three values.
   */
  private static final int TEXT_MESSAGE = 1011;
  private static final int MULTIMEDIA_MESSAGE = 1022;
  private static final int INFO_MESSAGE = 1033;

  private Context context;
  /**
   * Held by reference, not copied, so setMessages, addMessageAtStart and removeMessage change the
   * caller's list as well.
   */
  private ArrayList<DbMessage> messages;
  /**
   * Read once in the constructor, and messages whose sender id equals it are drawn on the right. A
   * later change of the stored user is not seen by this adapter.
   */
  private int userId;

  private OnRowClickedListener onRowClickedListener;

  public ChatWindowAdapter(Context context, ArrayList<DbMessage> messages) {
    this.context = context;
    this.messages = messages;
    this.userId = SharedPreferencesData.getUserId(this.context);
  }

  public void setMessages(ArrayList<DbMessage> messages) {
    // Clears and refills the held list rather than replacing the reference, so other holders of
    // that list see the new contents. notifyDataSetChanged then rebinds every row.
    this.messages.clear();
    this.messages.addAll(messages);
    notifyDataSetChanged();
  }

  public void addMessageAtStart(DbMessage message) {
    // New messages go in at index 0, which shifts every existing row down by one, and
    // notifyItemInserted(0) animates just that row. Because of this order, position + 1 in the
    // display methods holds the message added before.
    messages.add(0, message);
    notifyItemInserted(0);
  }

  public void removeMessage(DbMessage toBeDeletedMessage) {
    // remove(Object) matches by equals and drops only the first match. A message not in the list
    // leaves it unchanged, yet every row is still rebound.
    messages.remove(toBeDeletedMessage);
    notifyDataSetChanged();
  }

  /**
   * Both holder types call onMessageResend on this listener with the adapter position and no null
   * check, so it must be set before rows can be tapped.
   */
  public void setOnChatMessageClickedListener(OnRowClickedListener onRowClickedListener) {
    this.onRowClickedListener = onRowClickedListener;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder;
    LayoutInflater inflater = LayoutInflater.from(this.context);    // Create a new view
    // Text and info rows share one layout, and only the holder class differs.
    if (viewType == TEXT_MESSAGE) {
      View view = inflater.inflate(R.layout.layout_chat_message_item, parent, false);
      viewHolder = new ViewHolderText(view);
    }
    else if(viewType == INFO_MESSAGE){
      View view = inflater.inflate(R.layout.layout_chat_message_item, parent, false);
      viewHolder = new ViewHolderInfo(view);

    } else {
      View view = inflater.inflate(R.layout.layout_chat_message_multimedia_item, parent, false);
      viewHolder = new ViewHolderMultimedia(view);
    }
    return viewHolder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Dispatches on the view type that getItemViewType gave this position, so the cast inside each
    // display method matches the holder built in onCreateViewHolder.
    if (holder.getItemViewType() == TEXT_MESSAGE) {
      displayTextMessage(holder, position);
    }
    else if(holder.getItemViewType() == INFO_MESSAGE){
      displayInfoMessage(holder, position);
    }else {
      displayMultimediaMessage(holder, position);
    }
  }

  @Override public int getItemCount() {
    return this.messages.size();
  }

  @Override public int getItemViewType(int position) {
    // Maps the stored type string: "text" gives TEXT_MESSAGE, "info" gives INFO_MESSAGE, and any
    // other value gives MULTIMEDIA_MESSAGE.
    return messages.get(position).getMessageType().equals("text") ? TEXT_MESSAGE : messages.get(position).getMessageType().equals("info") ? INFO_MESSAGE :  MULTIMEDIA_MESSAGE;
  }

  /**
   * Holders are recycled, so both bubbles and every status view are set on each bind. Leaving one
   * out would show a previous message's state.
   */
  private void displayTextMessage(RecyclerView.ViewHolder holder, int position) {
    ViewHolderText viewHolderText = (ViewHolderText) holder;
    DbMessage message = messages.get(position);
    String dateTimeString;
    // Own messages fill the right bubble and hide the left one. Messages from anyone else do the
    // reverse.
    if (message.getSenderId() == this.userId) {

      viewHolderText.message_layout_left.setVisibility(View.GONE);
      viewHolderText.message_right.setText(message.getMessage().trim());
      // dateTimeString is reused after the branch for the day-header comparison, so both branches
      // must assign it.
      dateTimeString = Utils.timeConvertFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      viewHolderText.time_right.setText(Utils.getTimeString(context, dateTimeString));
      // The status decides the icon and the resend hint. DELIVERED shows the done mark, SENDING
      // shows the clock, and any other status shows the error mark plus the tap-to-resend text.
      if (message.getMessageStatus().equals(DbMessage.STATUS.DELIVERED.getName())) {
        viewHolderText.textViewTapToResend.setVisibility(View.GONE);
        viewHolderText.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp));
      } else if (message.getMessageStatus().equals(DbMessage.STATUS.SENDING.getName())) {
        viewHolderText.textViewTapToResend.setVisibility(View.GONE);
        viewHolderText.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_clock_time_white_18dp));
      } else {
        viewHolderText.textViewTapToResend.setVisibility(View.VISIBLE);
        viewHolderText.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error_outline_white_18dp));
      }
      viewHolderText.message_layout_right.setVisibility(View.VISIBLE);

    }
    else {
      viewHolderText.message_layout_right.setVisibility(View.GONE);
      viewHolderText.message_left.setText(message.getMessage().trim());
      dateTimeString = Utils.timeConvertFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      viewHolderText.time_left.setText(Utils.getTimeString(context, dateTimeString));
      viewHolderText.message_layout_left.setVisibility(View.VISIBLE);
    }

    // The header text is always set, and only its visibility depends on the neighbouring message.
    viewHolderText.date.setText(Utils.getDateFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format)));
    // The day header shows unless the message at position + 1 has the same date string. Example:
    // if positions 0 and 1 fall on one day, the header at 0 is hidden. The last position has no
    // neighbour and always shows it.
    if (position != messages.size() - 1) {
      Message nextMessage = messages.get(position + 1);
      String nextddateTimeString = Utils.timeConvertFromUTC(nextMessage.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      if (Utils.getDateString(context, dateTimeString).equals(Utils.getDateString(context, nextddateTimeString))) {
        viewHolderText.date.setVisibility(View.GONE);
      } else {
        viewHolderText.date.setVisibility(View.VISIBLE);
      }
    } else {
      viewHolderText.date.setVisibility(View.VISIBLE);
    }
  }

  private void displayMultimediaMessage(RecyclerView.ViewHolder holder, final int position) {
    final ViewHolderMultimedia viewHolderMultimedia = (ViewHolderMultimedia) holder;
    DbMessage message = messages.get(position);
    String dateTimeString;
    // For an own attachment still sending, the progress bar shows. onClick treats that as running
    // work and answers a tap with a toast.
    if (message.getSenderId() == this.userId) {

      viewHolderMultimedia.message_layout_left.setVisibility(View.GONE);
      if (message.getMessageStatus().equals(DbMessage.STATUS.SENDING.getName())) {
        viewHolderMultimedia.progress_bar_right.setVisibility(View.VISIBLE);
      } else {
        viewHolderMultimedia.progress_bar_right.setVisibility(View.GONE);
      }
      // Starts hidden and is shown only when an image is drawn from a file on disk.
      viewHolderMultimedia.fab_doodle_right.setVisibility(View.GONE);

      String fileUrl = message.getAttachmentUrl();
      final String fileLocalUrl = message.getLocalAttachmentUrl();

      // The sender's local copy is preferred when its path is set and the file still exists. In
      // that case no download icon is needed.
      if (fileLocalUrl != null && !TextUtils.isEmpty(String.valueOf(fileLocalUrl)) && new File(fileLocalUrl).exists()) {
        // fileFormat keeps the dot, so "photo.jpg" gives ".jpg". FilePickUtils then classifies the
        // extension as image, document or other.
        String fileFormat = fileLocalUrl.substring(fileLocalUrl.lastIndexOf("."));
        if (FilePickUtils.isImage(fileFormat)) {
          setImageFromFile(viewHolderMultimedia.imageView_message_right, new File(fileLocalUrl).getAbsolutePath());
          viewHolderMultimedia.fab_doodle_right.setVisibility(View.VISIBLE);
        } else if (FilePickUtils.isDoc(fileFormat)) {
          // Documents show an asset icon chosen by extension, not by their content.
          String imageUri = FilePickUtils.getAssetString(fileFormat);
          ImageLoader.getInstance().displayImage(imageUri, viewHolderMultimedia.imageView_message_right);
        } else {
          ImageLoader.getInstance().displayImage("drawable://" + R.drawable.unknown_file, viewHolderMultimedia.imageView_message_right);
        }
        viewHolderMultimedia.message_width_change_layout_right_inner.setVisibility(View.VISIBLE);
        viewHolderMultimedia.imageView_download_right.setVisibility(View.GONE);
      } else if (fileUrl != null && !TextUtils.isEmpty(String.valueOf(fileUrl))) {
        String fileFormat = fileUrl.substring(fileUrl.lastIndexOf("."));
        Attachment tempAttachment = new Attachment();
        tempAttachment.setUrl(fileUrl);
        File file = XpDownloadManager.getFileFromAttachmentChat(context, tempAttachment);

        if (FilePickUtils.isImage(fileFormat)) {
          if (file.exists()) {
            setImageFromFile(viewHolderMultimedia.imageView_message_right, file.getAbsolutePath());
            viewHolderMultimedia.imageView_download_right.setVisibility(View.GONE);
            viewHolderMultimedia.fab_doodle_right.setVisibility(View.VISIBLE);
          } else {
            // Builds the preview URL by inserting a fixed transform segment just after the first
            // "upload/". Example: for "a/upload/b.jpg", indexOf gives 2, and adding 7 gives offset
            // 9, the index just after "a/upload/". That offset is passed to Utils.insert.
            int firstOccurenceUploadString = fileUrl.indexOf("upload/") + "upload/".length();
            String blurImageUrl = Utils.insert(fileUrl, "w_200,h_200,e_blur:500/", firstOccurenceUploadString);
            Utils.setImageFromUrl(viewHolderMultimedia.imageView_message_right, blurImageUrl, null);
            viewHolderMultimedia.imageView_download_right.setVisibility(View.VISIBLE);
          }
        } else if (FilePickUtils.isDoc(fileFormat)) {
          String imageUri = FilePickUtils.getAssetString(fileFormat);
          ImageLoader.getInstance().displayImage(imageUri, viewHolderMultimedia.imageView_message_right);

          // Document and unknown rows keep their icon either way. Only the download button
          // reflects whether the file is on disk.
          if (file.exists()) {
            viewHolderMultimedia.imageView_download_right.setVisibility(View.GONE);
          } else {
            viewHolderMultimedia.imageView_download_right.setVisibility(View.VISIBLE);
          }
        } else {
          ImageLoader.getInstance().displayImage("drawable://" + R.drawable.unknown_file, viewHolderMultimedia.imageView_message_right);

          if (file.exists()) {
            viewHolderMultimedia.imageView_download_right.setVisibility(View.GONE);
          } else {
            viewHolderMultimedia.imageView_download_right.setVisibility(View.VISIBLE);
          }

        }
        viewHolderMultimedia.message_width_change_layout_right_inner.setVisibility(View.VISIBLE);

      } else {
        // With no attachment, the media area collapses and only the caption remains.
        viewHolderMultimedia.message_width_change_layout_right_inner.setVisibility(View.GONE);
      }

      // The caption is shown only when present, with surrounding whitespace trimmed.
      if (message.getMessage() != null && !TextUtils.isEmpty(String.valueOf(message.getMessage()))) {
        viewHolderMultimedia.message_right.setText(message.getMessage().trim());
        viewHolderMultimedia.message_right.setVisibility(View.VISIBLE);
      } else {
        viewHolderMultimedia.message_right.setVisibility(View.GONE);
      }

      dateTimeString = Utils.timeConvertFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      viewHolderMultimedia.time_right.setText(Utils.getTimeString(context, dateTimeString));
      if (message.getMessageStatus().equals(DbMessage.STATUS.DELIVERED.getName())) {
        viewHolderMultimedia.textViewTapToResend.setVisibility(View.GONE);
        viewHolderMultimedia.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp));
      } else if (message.getMessageStatus().equals(DbMessage.STATUS.SENDING.getName())) {
        viewHolderMultimedia.textViewTapToResend.setVisibility(View.GONE);
        viewHolderMultimedia.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_clock_time_white_18dp));
      } else {  //ERROR
        viewHolderMultimedia.textViewTapToResend.setVisibility(View.VISIBLE);
        viewHolderMultimedia.imageSentStatus_right.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error_outline_white_18dp));
      }
      viewHolderMultimedia.message_layout_right.setVisibility(View.VISIBLE);

    }
    else {
      // The left side checks only the remote URL and its download location. The message's local
      // path is not consulted here.
      viewHolderMultimedia.message_layout_right.setVisibility(View.GONE);

      viewHolderMultimedia.fab_doodle_left.setVisibility(View.GONE);
      String fileUrl = message.getAttachmentUrl();

      if (fileUrl != null && !TextUtils.isEmpty(String.valueOf(fileUrl))) {
        String fileFormat = fileUrl.substring(fileUrl.lastIndexOf("."));
        Attachment tempAttachment = new Attachment();
        tempAttachment.setUrl(fileUrl);
        File file = XpDownloadManager.getFileFromAttachmentChat(context, tempAttachment);

        if (FilePickUtils.isImage(fileFormat)) {
          // On this side only downloadFile shows the progress bar, so a rebind hides it in each
          // attachment branch.
          viewHolderMultimedia.progress_bar_left.setVisibility(View.GONE);
          if (file.exists()) {
            setImageFromFile(viewHolderMultimedia.imageView_message_left, file.getAbsolutePath());
            viewHolderMultimedia.imageView_download_left.setVisibility(View.GONE);
            viewHolderMultimedia.fab_doodle_left.setVisibility(View.VISIBLE);
          } else {
            int firstOccurenceUploadString = fileUrl.indexOf("upload/") + "upload/".length();
            String blurImageUrl = Utils.insert(fileUrl, "w_200,h_200,e_blur:500/", firstOccurenceUploadString);
            Utils.setImageFromUrl(viewHolderMultimedia.imageView_message_left, blurImageUrl, null);
            viewHolderMultimedia.imageView_download_left.setVisibility(View.VISIBLE);
          }

        } else if (FilePickUtils.isDoc(fileFormat)) {
          viewHolderMultimedia.progress_bar_left.setVisibility(View.GONE);
          String imageUri = FilePickUtils.getAssetString(fileFormat);
          ImageLoader.getInstance().displayImage(imageUri, viewHolderMultimedia.imageView_message_left);

          if (file.exists()) {
            viewHolderMultimedia.imageView_download_left.setVisibility(View.GONE);
          } else {
            viewHolderMultimedia.imageView_download_left.setVisibility(View.VISIBLE);
          }
        } else {
          viewHolderMultimedia.progress_bar_left.setVisibility(View.GONE);
          ImageLoader.getInstance().displayImage("drawable://" + R.drawable.unknown_file, viewHolderMultimedia.imageView_message_left);

          if (file.exists()) {
            viewHolderMultimedia.imageView_download_left.setVisibility(View.GONE);
          } else {
            viewHolderMultimedia.imageView_download_left.setVisibility(View.VISIBLE);
          }
        }
        viewHolderMultimedia.message_width_change_layout_left_inner.setVisibility(View.VISIBLE);
      } else {
        viewHolderMultimedia.message_width_change_layout_left_inner.setVisibility(View.GONE);
      }

      if (message.getMessage() != null && !TextUtils.isEmpty(String.valueOf(message.getMessage()))) {
        viewHolderMultimedia.message_left.setText(message.getMessage().trim());
        viewHolderMultimedia.message_left.setVisibility(View.VISIBLE);
      } else {
        viewHolderMultimedia.message_left.setVisibility(View.GONE);
      }

      dateTimeString = Utils.timeConvertFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      viewHolderMultimedia.time_left.setText(Utils.getTimeString(context, dateTimeString));
      viewHolderMultimedia.message_layout_left.setVisibility(View.VISIBLE);
    }
    // Same day-header rule as text rows, using the dateTimeString assigned in either branch above.
    viewHolderMultimedia.date.setText(Utils.getDateFromUTC(message.getMessageCreatedAt(), context.getString(R.string.test_date_format)));
    if (position != messages.size() - 1) {
      Message nextMessage = messages.get(position + 1);
      String nextddateTimeString = Utils.timeConvertFromUTC(nextMessage.getMessageCreatedAt(), context.getString(R.string.test_date_format), context.getString(R.string.chat_date_format));
      if (Utils.getDateString(context, dateTimeString).equals(Utils.getDateString(context, nextddateTimeString))) {
        viewHolderMultimedia.date.setVisibility(View.GONE);
      } else {
        viewHolderMultimedia.date.setVisibility(View.VISIBLE);
      }
    } else {
      viewHolderMultimedia.date.setVisibility(View.VISIBLE);
    }
  }

  private void displayInfoMessage(RecyclerView.ViewHolder holder, int position) {

  }

  private void setImageFromFile(ImageView imageView, String absolutePath) {
    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_stat_almenia_logo_x)
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .build();

    ImageLoader.getInstance().displayImage("file://" + absolutePath, imageView, displayImageOptions);

  }

  /**
   * As in binding, an existing local file is opened. Otherwise the download location derived from
   * the remote URL is opened.
   */
  private void openFile(ViewHolderMultimedia holder, int position) {
    DbMessage message = messages.get(position);
    if (message.getLocalAttachmentUrl() != null && !TextUtils.isEmpty(String.valueOf(message.getLocalAttachmentUrl())) && new File(message.getLocalAttachmentUrl()).exists()) {
      String fileUrl = message.getLocalAttachmentUrl();
      File file = new File(fileUrl);
      Utils.openFileIntent(context, file);
    } else {
      // onClick calls this only when neither the download icon nor the progress bar of the tapped
      // side is visible.
      String fileUrl = message.getAttachmentUrl();
      Attachment tempAttachment = new Attachment();
      tempAttachment.setUrl(fileUrl);
      File file = XpDownloadManager.getFileFromAttachmentChat(context, tempAttachment);
      Utils.openFileIntent(context, file);
    }
  }

  /**
   * Saves the remote attachment to the same path that binding checks, so the next bind finds it
   * with file.exists(). onClick passes LEFT or RIGHT as messagePosition to choose which side's
   * views change.
   */
  private void downloadFile(final ViewHolderMultimedia holder, final int position, final String messagePosition) {
    final DbMessage message = messages.get(position);
    Attachment tempAttachment = new Attachment();
    final String fileUrl = message.getAttachmentUrl();
    tempAttachment.setUrl(fileUrl);
    final File file = XpDownloadManager.getFileFromAttachmentChat(context, tempAttachment);
    // The destination is the plain absolute path parsed as a Uri, and the retry policy uses the
    // library defaults.
    Uri downloadUri = Uri.parse(fileUrl);
    Uri destinationUri = Uri.parse(file.getAbsolutePath());
    DownloadRequest downloadRequest = new DownloadRequest(downloadUri).setRetryPolicy(new DefaultRetryPolicy())
        .setDestinationURI(destinationUri)
        .setDownloadListener(new DownloadStatusListener() {
          // After the file is saved, images are drawn from disk at once. notifyItemChanged then
          // rebinds the row, which now finds the file and hides the download icon. Messages may
          // have come in meanwhile, so the message's row is looked up again, and the holder is
          // changed only while it still shows that message.
          @Override public void onDownloadComplete(int id) {
            int current = messages.indexOf(message);
            if (current == -1) {
              return;
            }
            if (holder.getAdapterPosition() == current) {
              // Only images are redrawn here, and documents keep their icon. notifyItemChanged
              // below refreshes the download icon for every type.
              String fileFormat = fileUrl.substring(fileUrl.lastIndexOf("."));
              if (messagePosition.equals(RIGHT)) {
                if (FilePickUtils.isImage(fileFormat)) {
                  setImageFromFile(holder.imageView_message_right, file.getAbsolutePath());
                }
                holder.progress_bar_right.setVisibility(View.GONE);
              } else {
                if (FilePickUtils.isImage(fileFormat)) {
                  setImageFromFile(holder.imageView_message_left, file.getAbsolutePath());
                }
                holder.progress_bar_left.setVisibility(View.GONE);
              }
            }
            notifyItemChanged(current);
          }

          // Brings the download icon back so the next tap starts a new download. A holder that
          // shows another message by now is left alone; the message's own row shows the icon
          // when it is bound again.
          @Override public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            int current = messages.indexOf(message);
            if (current == -1 || holder.getAdapterPosition() != current) {
              return;
            }
            if (messagePosition.equals(RIGHT)) {
              holder.progress_bar_right.setVisibility(View.GONE);
              holder.imageView_download_right.setVisibility(View.VISIBLE);
            } else {
              holder.progress_bar_left.setVisibility(View.GONE);
              holder.imageView_download_left.setVisibility(View.VISIBLE);
            }
          }

          @Override public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

          }
        });
    // Showing the progress bar and hiding the icon before queueing makes a second tap show the
    // Downloading toast rather than queue again.
    if (messagePosition.equals(LEFT)) {
      holder.progress_bar_left.setVisibility(View.VISIBLE);
      holder.imageView_download_left.setVisibility(View.GONE);
    } else {
      holder.progress_bar_right.setVisibility(View.VISIBLE);
      holder.imageView_download_right.setVisibility(View.GONE);
    }
    // The request goes to the shared ThinDownloadManager held by XpDownloadManager's singleton. It
    // runs apart from this holder, which is why the callbacks re-check positions.
    ThinDownloadManager downloadManager = XpDownloadManager.getInstance().getThinDownloadManager();
    downloadManager.add(downloadRequest);
  }

  /**
   * The adapter's context must be a BaseActivity, since it is cast both for the Intent and for
   * startActivityForResult. The path travels as the image_path extra, and the result returns to
   * that activity under request code 12342.
   */
  private void sendToDoodleActivity(String imagePath) {
    Intent doodleIntent = new Intent((BaseActivity) context, DoodleActivity.class);
    doodleIntent.putExtra("image_path", imagePath);
    ((BaseActivity) context).startActivityForResult(doodleIntent, 12342);
  }

  /**
   * Holder for text rows. Both bubbles live in one layout, and binding shows one side. A long
   * press on either text copies it.
   */
  private class ViewHolderText extends RecyclerView.ViewHolder implements View.OnLongClickListener {

    private RelativeLayout message_layout_left;
    private TextView message_left;
    private TextView time_left;

    private RelativeLayout message_layout_right;
    private TextView message_right;
    private ImageView imageSentStatus_right;
    private TextView time_right;
    private TextView textViewTapToResend;
    private LinearLayout message_container_right;
    private TextView date;

    ViewHolderText(View itemView) {
      super(itemView);
      message_layout_left = (RelativeLayout) itemView.findViewById(R.id.message_layout_left);
      message_left = (TextView) itemView.findViewById(R.id.message_left);
      time_left = (TextView) itemView.findViewById(R.id.time_left);
      message_left.setOnLongClickListener(this);

      message_layout_right = (RelativeLayout) itemView.findViewById(R.id.message_layout_right);
      message_right = (TextView) itemView.findViewById(R.id.message_right);
      time_right = (TextView) itemView.findViewById(R.id.time_right);
      imageSentStatus_right = (ImageView) itemView.findViewById(R.id.imageSentStatus_right);
      textViewTapToResend = (TextView) itemView.findViewById(R.id.textViewTapToResend);
      message_container_right = (LinearLayout) itemView.findViewById(R.id.message_container_right);
      message_right.setOnLongClickListener(this);
      // Any tap on the right container reports a resend. The holder does not look at the message
      // status, so the listener decides what to do.
      message_container_right.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Right after the list changes, before the next layout, the position is unknown and the
          // tap is ignored.
          if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            onRowClickedListener.onMessageResend(getAdapterPosition());
          }
        }
      });
      date = (TextView) itemView.findViewById(R.id.date);
    }

    /**
     * Compares view ids to find which bubble was pressed, and returning true marks the long press
     * as handled.
     */
    @Override public boolean onLongClick(View v) {
      if (v.getId() == message_left.getId()) {
        Utils.copyToClipboard(context, String.valueOf(message_left.getText()));
      } else if (v.getId() == message_right.getId()) {
        Utils.copyToClipboard(context, String.valueOf(message_right.getText()));
      }
      return true;
    }
  }

  /**
   * Holder for attachment rows. It listens to the media areas, download icons, resend strip and
   * doodle buttons, and onClick dispatches on the clicked view's id.
   */
  private class ViewHolderMultimedia extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private RelativeLayout message_layout_left;
    private LinearLayout message_width_change_layout_left_outer;
    private RelativeLayout message_width_change_layout_left_inner;
    private ImageView imageView_message_left;
    private ProgressBar progress_bar_left;
    private ImageView imageView_download_left;
    private TextView message_left;
    private TextView time_left;
    private FloatingActionButton fab_doodle_left;

    private RelativeLayout message_layout_right;
    private LinearLayout message_width_change_layout_right_outer;
    private RelativeLayout message_width_change_layout_right_inner;
    private ImageView imageView_message_right;
    private ProgressBar progress_bar_right;
    private ImageView imageView_download_right;

    private TextView message_right;
    private TextView time_right;
    private ImageView imageSentStatus_right;
    private TextView textViewTapToResend;
    private LinearLayout message_layout_resend_click_right;
    private FloatingActionButton fab_doodle_right;
    private TextView date;

    ViewHolderMultimedia(View itemView) {
      super(itemView);
      message_layout_left = (RelativeLayout) itemView.findViewById(R.id.message_layout_left);
      message_width_change_layout_left_outer = (LinearLayout) itemView.findViewById(R.id.message_width_change_layout_left_outer);
      message_width_change_layout_left_inner = (RelativeLayout) itemView.findViewById(R.id.message_width_change_layout_left_inner);
      message_width_change_layout_left_inner.setOnClickListener(this);

      imageView_message_left = (ImageView) itemView.findViewById(R.id.imageView_message_left);
      progress_bar_left = (ProgressBar) itemView.findViewById(R.id.progress_bar_left);
      imageView_download_left = (ImageView) itemView.findViewById(R.id.imageView_download_left);
      imageView_download_left.setOnClickListener(this);

      message_left = (TextView) itemView.findViewById(R.id.message_left);
      message_left.setOnLongClickListener(this);
      time_left = (TextView) itemView.findViewById(R.id.time_left);
      fab_doodle_left = (FloatingActionButton) itemView.findViewById(R.id.fabDoodleLeft);
      fab_doodle_left.setOnClickListener(this);

      message_layout_right = (RelativeLayout) itemView.findViewById(R.id.message_layout_right);
      message_width_change_layout_right_outer = (LinearLayout) itemView.findViewById(R.id.message_width_change_layout_right_outer);
      message_width_change_layout_right_inner = (RelativeLayout) itemView.findViewById(R.id.message_width_change_layout_right_inner);
      message_width_change_layout_right_inner.setOnClickListener(this);
      imageView_message_right = (ImageView) itemView.findViewById(R.id.imageView_message_right);
      progress_bar_right = (ProgressBar) itemView.findViewById(R.id.progress_bar_right);
      imageView_download_right = (ImageView) itemView.findViewById(R.id.imageView_download_right);
      imageView_download_right.setOnClickListener(this);
      message_right = (TextView) itemView.findViewById(R.id.message_right);
      message_right.setOnLongClickListener(this);
      time_right = (TextView) itemView.findViewById(R.id.time_right);
      imageSentStatus_right = (ImageView) itemView.findViewById(R.id.imageSentStatus_right);
      textViewTapToResend = (TextView) itemView.findViewById(R.id.textViewTapToResend);
      message_layout_resend_click_right = (LinearLayout) itemView.findViewById(R.id.message_layout_resend_click_right);
      message_layout_resend_click_right.setOnClickListener(this);
      fab_doodle_right = (FloatingActionButton) itemView.findViewById(R.id.fabDoodleRight);
      fab_doodle_right.setOnClickListener(this);
      date = (TextView) itemView.findViewById(R.id.date);

    }

    @Override public void onClick(View view) {
      // Right after the list changes, before the next layout, the position is unknown and the tap
      // is ignored.
      if (getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }
      // A tap on the media area or the download icon is one action. Its meaning comes from what
      // binding or downloadFile left visible: the icon means download, the progress bar means
      // busy, and neither means open.
      int clickedViewId = view.getId();
      if (clickedViewId == imageView_download_left.getId() || clickedViewId == message_width_change_layout_left_inner.getId()) {
        if (imageView_download_left.getVisibility() == View.VISIBLE) {
          downloadFile(this, getAdapterPosition(), LEFT);
        } else if (progress_bar_left.getVisibility() == View.VISIBLE) {
          Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
        } else {
          openFile(this, getAdapterPosition());
        }

      } else if (clickedViewId == imageView_download_right.getId() || clickedViewId == message_width_change_layout_right_inner.getId()) {
        if (imageView_download_right.getVisibility() == View.VISIBLE) {
          downloadFile(this, getAdapterPosition(), RIGHT);
        } else if (progress_bar_right.getVisibility() == View.VISIBLE) {
          Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
        } else {
          openFile(this, getAdapterPosition());
        }

      } else if (clickedViewId == message_layout_resend_click_right.getId()) {
        // Resend is reported for any tap on the strip, and the status check is left to the
        // listener.
        onRowClickedListener.onMessageResend(getAdapterPosition());

      } else if (clickedViewId == fab_doodle_left.getId() || clickedViewId == fab_doodle_right.getId()) {

        // Doodling waits while either side's progress bar is showing, that is, while a send or
        // download is running.
        if (progress_bar_left.getVisibility() != View.VISIBLE && progress_bar_right.getVisibility() != View.VISIBLE) {
          String url = messages.get(getAdapterPosition()).getAttachmentUrl();
          String localUrl = messages.get(getAdapterPosition()).getLocalAttachmentUrl();
          // The local copy is preferred, as in binding. Otherwise the download path is used, and
          // binding shows the doodle button only after it finds an image file there.
          if (localUrl != null && !TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
            //here image is from local. send image
            sendToDoodleActivity(localUrl);
          } else {
            if (url != null && !TextUtils.isEmpty(url)) {
              //send image
              Attachment tempAttachment = new Attachment();
              tempAttachment.setUrl(url);
              File file = XpDownloadManager.getFileFromAttachmentChat(context, tempAttachment);
              sendToDoodleActivity(file.getAbsolutePath());
            }
          }
        } else {
          Toast.makeText(context, "In progress...", Toast.LENGTH_SHORT).show();
        }
      }
    }

    @Override public boolean onLongClick(View v) {
      if (v.getId() == message_left.getId()) {
        Utils.copyToClipboard(context, String.valueOf(message_left.getText()));
      } else if (v.getId() == message_right.getId()) {
        Utils.copyToClipboard(context, String.valueOf(message_right.getText()));
      }
      return true;
    }
  }

  /**
   * Holder for info rows. It looks up only the date view from the shared text layout.
   */
  private class ViewHolderInfo extends RecyclerView.ViewHolder{
    private TextView date;

    ViewHolderInfo(View itemView) {
      super(itemView);
      date = (TextView) itemView.findViewById(R.id.date);
    }
  }
}
