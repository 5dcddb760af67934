/*
 * Lists fee payments grouped into sticky month sections: each FeeHistoryMonth becomes one section,
 * with a header reading its month and year and one row per FeeHistoryItem. The section count, item
 * counts and both bind methods all index the same feeHistoryMonths list. setFeeHistoryMonths
 * refills that list in place, then tells the sectioning adapter that every section changed. Each
 * row shows amount, payment id and mode, time, tutor name and avatar, and hides the remarks block
 * when there are no remarks.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.FeeHistoryItem;
import co.almenia.mar.model.FeeHistoryMonth;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;

import org.zakariya.stickyheaders.SectioningAdapter;

public class FeeHistoryHeaderAdapter extends SectioningAdapter {

    private Context context;
    /**
     * Held by reference from the constructor. Section and item indexes from the sectioning library
     * map straight into this list and into each month's item list.
     */
    private ArrayList<FeeHistoryMonth> feeHistoryMonths;

    public FeeHistoryHeaderAdapter(Context context, ArrayList<FeeHistoryMonth> feeHistoryMonths) {
        this.context = context;
        this.feeHistoryMonths = feeHistoryMonths;
    }

    /**
     * Clears and refills the existing list so the caller's instance stays in step. It then signals
     * that all sections changed, since section and item counts may both differ.
     */
    public void setFeeHistoryMonths(ArrayList<FeeHistoryMonth> feeHistoryMonths) {
        this.feeHistoryMonths.clear();
        this.feeHistoryMonths.addAll(feeHistoryMonths);
        notifyAllSectionsDataSetChanged();
    }

    public class FeeHeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        TextView textViewHeader;

        public FeeHeaderViewHolder(View itemView) {
            super(itemView);
            textViewHeader = (TextView) itemView.findViewById(R.id.textViewHeader);
        }
    }

    public class FeeItemViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView historyItemTime;
        TextView historyItemRemarks;
        LinearLayout layout_remarks;
        TextView historyItemPaymentId;
        TextView historyItemPaymentMode;
        TextView historyItemAmount;
        TextView historyItemTutorName;
        CircularImageView historyItemTutorImage;

        public FeeItemViewHolder(View itemView) {
            super(itemView);
            historyItemTime = (TextView) itemView.findViewById(R.id.historyItemTime);
            historyItemRemarks = (TextView) itemView.findViewById(R.id.historyItemRemarks);
            layout_remarks = (LinearLayout) itemView.findViewById(R.id.layout_remarks);
            historyItemPaymentId = (TextView) itemView.findViewById(R.id.historyItemPaymentId);
            historyItemPaymentMode = (TextView) itemView.findViewById(R.id.historyItemPaymentMode);
            historyItemAmount = (TextView) itemView.findViewById(R.id.historyItemAmount);
            historyItemTutorName = (TextView) itemView.findViewById(R.id.historyItemTutorName);
            historyItemTutorImage = (CircularImageView) itemView.findViewById(R.id.historyItemTutorImage);
        }
    }

    @Override
    public int getNumberOfSections() {
        return feeHistoryMonths.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return feeHistoryMonths.get(sectionIndex).getFeeHistoryItems().size();
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        return true;
    }

    @Override
    public FeeHistoryHeaderAdapter.FeeItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        View v = LayoutInflater.from(context).inflate(R.layout.fee_history_item, parent, false);
        return new FeeItemViewHolder(v);
    }

    @Override
    public FeeHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        View v = LayoutInflater.from(context).inflate(R.layout.fee_history_header, parent, false);
        return new FeeHeaderViewHolder(v);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
        FeeItemViewHolder feeItemViewHolder = (FeeItemViewHolder) viewHolder;
        FeeHistoryItem item = feeHistoryMonths.get(sectionIndex).getFeeHistoryItems().get(itemIndex);

        // The amount follows a fixed prefix and a space.
        feeItemViewHolder.historyItemAmount.setText("\u20B9 " + String.valueOf(item.getAmount()));
        feeItemViewHolder.historyItemPaymentId.setText(String.valueOf(item.getPaymentId()));
        feeItemViewHolder.historyItemPaymentMode.setText(item.getPaymentMode());
        feeItemViewHolder.historyItemTime.setText(Utils.parseFeeHistoryStringFromTimestamp(item.getCreatedAt()));
        feeItemViewHolder.historyItemTutorName.setText(String.valueOf(item.getTutorName()));
        feeItemViewHolder.historyItemRemarks.setText(String.valueOf(item.getRemarks()));
        // The remarks text is set even when empty, but its container is hidden for null or empty
        // remarks so no blank block is left. It is shown again explicitly because a reused holder
        // may come from a row that hid it.
        if (TextUtils.isEmpty(item.getRemarks())) {
            feeItemViewHolder.layout_remarks.setVisibility(View.GONE);
        } else {
            feeItemViewHolder.layout_remarks.setVisibility(View.VISIBLE);
        }
        // The name badge is the fallback while the tutor image loads, and the only image when no
        // URL is set.
        TextDrawable drawable = Utils.getNameDrawable(item.getTutorName());
        if (!item.getTutorImgUrl().equalsIgnoreCase("")) {
            Utils.setImageFromUrl(feeItemViewHolder.historyItemTutorImage, item.getTutorImgUrl(), drawable);
        } else {
            feeItemViewHolder.historyItemTutorImage.setImageDrawable(drawable);
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
        FeeHeaderViewHolder feeHeaderViewHolder = (FeeHeaderViewHolder) viewHolder;
        FeeHistoryMonth feeHistoryMonth = feeHistoryMonths.get(sectionIndex);
        feeHeaderViewHolder.textViewHeader.setText(feeHistoryMonth.getMonth()
                + " " + feeHistoryMonth.getYear());
    }
}
