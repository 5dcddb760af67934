/*
 * Binds announcements and their attachments to expandable rows. Group rows show a formatted date,
 * the description and an attachment marker. Each attachment row takes one of three forms: a
 * document gets a file-type icon and name, an image is shown full width, and any other format gets
 * a generic icon and name. Images are loaded from the file XpDownloadManager derives from the
 * attachment and batch id. If that file is not there yet, a download is queued, and its listener
 * fills the row only while the row still carries that attachment's URL as its tag.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.Announcement;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.utils.FilePickUtils;
import co.almenia.mar.utils.Utils;
import co.almenia.mar.utils.XpDownloadManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Expandable list with one group per announcement and one child per attachment of that
 * announcement. The app's shared ThinDownloadManager queues all image downloads from its rows.
 */
public class PostAnnouncementAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's own list is kept, not copied, and setAnnouncements clears and refills it in
     * place, so getAnnouncements returns this same instance.
     */
    private ArrayList<Announcement> announcements;
    private Context mContext;
    /**
     * Passed to XpDownloadManager with each attachment to find where its image file lives and
     * whether it is already downloaded.
     */
    private String batchId;

    /**
     * Fetched once from the XpDownloadManager singleton, so every download queued here goes
     * through one manager.
     */
    private ThinDownloadManager downloadManager;


    public PostAnnouncementAdapter(Context context, ArrayList<Announcement> annoucements, String batchId) {
        super();
        mContext = context;
        this.announcements = annoucements;
        this.batchId = batchId;

        downloadManager = XpDownloadManager.getInstance().getThinDownloadManager();
    }

    /**
     * Copies the new elements into the held list rather than replacing the reference, then asks
     * the list to redraw.
     */
    public void setAnnouncements(ArrayList<Announcement> annoucements) {
        this.announcements.clear();
        this.announcements.addAll(annoucements);
        notifyDataSetChanged();
    }

    public ArrayList<Announcement> getAnnouncements() {
        return announcements;
    }

    @Override
    public int getGroupCount() {
        return announcements.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each announcement must return a non-null attachment list, because its size is read
        // directly here and in getGroupView.
        return announcements.get(groupPosition).getAttachments().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return announcements.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return announcements.get(groupPosition).getAttachments().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change when the data changes, which hasStableIds
        // reports by returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is used, so the first attachment of every group gets id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        ViewHolderGroup holder;
        // A view is inflated only when none is recycled, and its holder is stored as the tag so
        // later binds skip the findViewById lookups.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_announcement, null);
            holder = new ViewHolderGroup(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolderGroup) view.getTag();
        }
        // The marker appears only when the announcement has at least one attachment. It must be
        // hidden explicitly so that a recycled row does not keep a marker from an earlier
        // announcement.
        if (announcements.get(groupPosition).getAttachments().size() > 0) {
            holder.mHasAttachment.setVisibility(View.VISIBLE);
        } else {
            holder.mHasAttachment.setVisibility(View.GONE);
        }

        // A null result from the conversion shows a fixed label instead of an empty date.
        String date = Utils.dateConvertFormat(announcements.get(groupPosition).getTime(), mContext.getString(R.string.test_date_format));
        if (date != null) {
            holder.mDate.setText(date);
        } else {
            holder.mDate.setText(mContext.getString(R.string.lbl_time_is_null));
        }
        holder.mMessage.setText(announcements.get(groupPosition).getDescription());
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ViewHolderChild holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_announcement_attachment, null);
            holder = new ViewHolderChild(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolderChild) view.getTag();
        }

        final Attachment attachment = announcements.get(groupPosition).getAttachments().get(childPosition);
        // The row remembers which attachment it shows, so that a download started for an earlier
        // attachment of this recycled row does not change it.
        holder.imageView.setTag(attachment.getUrl());
        // Adding the dot turns a format such as "pdf" into ".pdf", the form FilePickUtils checks
        // to choose the branch below.
        String format = "." + attachment.getFormat();

        // Document branch: it hides the progress and error views and shows the name. Every branch
        // sets visibility, size and margins again, because a recycled row may last have been drawn
        // by another branch.
        if (FilePickUtils.isDoc(format)) {
            holder.internetErrorTextView.setVisibility(View.GONE);
            holder.textViewAttachmentRow.setVisibility(View.VISIBLE);
            String url = attachment.getUrl();
            // The display name is the last URL segment up to its last underscore, plus the format.
            // For example, "notes_42.pdf" with format "pdf" shows "notes.pdf". A segment without an
            // underscore, e.g. "notes.pdf", is shown whole.
            String filename = url.substring(url.lastIndexOf("/") + 1);
            int underscore = filename.lastIndexOf("_");
            holder.textViewAttachmentRow.setText(underscore < 0 ? filename : filename.substring(0, underscore) + "." + attachment.getFormat());
            holder.progressBar.setVisibility(View.GONE);

            // The icon size is set in raw pixels by screen density. A density of 2 or less gives
            // 150x150, exactly 3 gives 200x200, and any other value, such as 2.625 or 4, gives
            // 250x250. The 60dp left margin is 120 px at density 2.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            float density = mContext.getResources().getDisplayMetrics().density;
            if (density <= 2) {
                layoutParams.height = 150;
                layoutParams.width = 150;
            } else
            if (density == 3) {
                layoutParams.height = 200;
                layoutParams.width = 200;
            } else {
                layoutParams.height = 250;
                layoutParams.width = 250;
            }
            layoutParams.setMargins((int) (60 * density), 0, 0, 0);
            holder.imageView.setLayoutParams(layoutParams);

            // The icon URI for this format comes from FilePickUtils and is loaded through the
            // shared ImageLoader.
            final String iconUri = FilePickUtils.getAssetString(format);
            ImageLoader.getInstance().displayImage(iconUri, holder.imageView);
        } else if (FilePickUtils.isImage(format)) {
            // The white drawable replaces whatever a recycled row last showed, so an old image is
            // not seen while this one loads.
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.white_bg));

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.textViewAttachmentRow.setVisibility(View.GONE);
            holder.internetErrorTextView.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            float density = mContext.getResources().getDisplayMetrics().density;
            // Image height in pixels is 550, 750 or 950, using the same density buckets. The width
            // is MATCH_PARENT, and the top margin is 5dp.
            if (density <= 2) {
                layoutParams.height = 550;
            } else
            if (density == 3) {
                layoutParams.height = 750;
            } else {
                layoutParams.height = 950;
            }
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, (int) (5 * density), 0, 0);
            holder.imageView.setLayoutParams(layoutParams);

            // The same file serves both to check for an earlier download and as the download
            // destination, so a finished download is found here the next time the row is bound.
            final File imageFile = XpDownloadManager.getFileFromAttachment(mContext, attachment, batchId);

            // An image already on disk is shown at once with no network request.
            if (XpDownloadManager.isAttachmentDownloaded(mContext, attachment, batchId)) {
                setImageFromFile(holder.imageView, imageFile.getAbsolutePath());
                holder.progressBar.setVisibility(View.GONE);
            } else {
                // Copied into a final local so the anonymous listener below can reach the holder.
                final ViewHolderChild finalHolder = holder;
                // The request writes straight to the attachment's file and retries under the
                // library's default policy.
                DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(attachment.getUrl()))
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(Uri.fromFile(imageFile))
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {
                                // The row may show another attachment by now; it then finds this
                                // file on disk when it shows this attachment again.
                                if (!attachment.getUrl().equals(finalHolder.imageView.getTag())) {
                                    return;
                                }
                                setImageFromFile(finalHolder.imageView, imageFile.getAbsolutePath());
                                finalHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                // The same URL check as in onDownloadComplete applies, so a failed
                                // download never shows the error on a row that has moved on to
                                // another attachment.
                                if (!attachment.getUrl().equals(finalHolder.imageView.getTag())) {
                                    return;
                                }
                                // On failure the progress bar is swapped for the connection error
                                // text. The file is not displayed.
                                finalHolder.progressBar.setVisibility(View.GONE);
                                finalHolder.internetErrorTextView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });
                downloadManager.add(downloadRequest);  //Adding file to downloader
            }
        } else {
            // Fallback branch for formats that are neither documents nor images: it shows the name
            // and a generic file icon at the same sizes as the document branch.
            holder.progressBar.setVisibility(View.GONE);
            holder.textViewAttachmentRow.setVisibility(View.VISIBLE);
            String url = attachment.getUrl();

            String filename = url.substring(url.lastIndexOf("/") + 1);

            // As in the document branch, a name without an underscore is shown whole.
            try {
                int underscore = filename.lastIndexOf("_");
                holder.textViewAttachmentRow.setText(underscore < 0 ? filename : filename.substring(0, underscore) + "." + attachment.getFormat());
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.internetErrorTextView.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.unknown_file, holder.imageView);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            float density = mContext.getResources().getDisplayMetrics().density;
            if (density <= 2) {
                layoutParams.height = 150;
                layoutParams.width = 150;
            } else
            if (density == 3) {
                layoutParams.height = 200;
                layoutParams.width = 200;
            } else {
                layoutParams.height = 250;
                layoutParams.width = 250;
            }
            layoutParams.setMargins((int) (60 * density), 0, 0, 0);
            holder.imageView.setLayoutParams(layoutParams);
        }

        return view;
    }

    /**
     * Shows the white drawable while loading and the unknown-file drawable if decoding fails. The
     * decoded image is cached in memory and on disk, so rebinding the row is cheap.
     */
    private void setImageFromFile(ImageView view, String path) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.white_bg)
                .showImageOnFail(R.drawable.unknown_file)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        ImageLoader.getInstance().displayImage("file://" + path, view, options);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets attachment rows receive child clicks.
        return true;
    }

    /**
     * Holds the group row's views once, after inflation, for reuse on every bind.
     */
    private class ViewHolderGroup {
        private TextView mMessage;
        private TextView mDate;
        private LinearLayout mHasAttachment;

        ViewHolderGroup(View view) {
            mMessage = (TextView) view.findViewById(R.id.announcement_msg);
            mDate = (TextView) view.findViewById(R.id.announcement_date);
            mHasAttachment = (LinearLayout) view.findViewById(R.id.announcement_has_attachment);
        }
    }

    /**
     * Holds the attachment row's views. The image view's tag carries the URL that the download
     * listeners compare against.
     */
    private class ViewHolderChild {
        private ImageView imageView;
        private TextView textViewAttachmentRow;
        private ProgressBar progressBar;
        private TextView internetErrorTextView;

        ViewHolderChild(View view) {
            imageView = (ImageView) view.findViewById(R.id.imageViewAttachmentRow);
            textViewAttachmentRow = (TextView) view.findViewById(R.id.textViewAttachmentRow);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            internetErrorTextView = (TextView) view.findViewById(R.id.internetErrorTextView);
        }
    }
}
