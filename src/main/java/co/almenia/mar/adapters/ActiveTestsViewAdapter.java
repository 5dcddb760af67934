/*
 * Feeds a sticky-header RecyclerView with active tests grouped into sections, one section per
 * ActiveTestWithTime entry and one row per ActiveTest inside it. The SectioningAdapter base asks
 * for the section and item counts, then calls the create and bind methods. Every section gets a
 * header and none gets a footer. Rows show the chapter, test and batch names, a subject color and
 * a deadline converted from UTC to India time. Taps go to the registered MyClickListener with the
 * test's id and names.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.ActiveTestWithTime;
import co.almenia.mar.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.zakariya.stickyheaders.SectioningAdapter;

public class ActiveTestsViewAdapter extends SectioningAdapter {

    /**
     * Receives row taps. It must be set through setOnItemClickListener before any row is tapped,
     * because onClick calls it without a null check.
     */
    private MyClickListener myClickListener;
    private Context context;
    /**
     * This is the list object handed to the constructor. setActiveTests clears and refills it in
     * place, so the caller's list changes along with it.
     */
    private ArrayList<ActiveTestWithTime> activeTests;

    public interface MyClickListener {
        void onItemClick(int position, View v, int id, String chapterName, String subjectName);
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public ActiveTestsViewAdapter(ArrayList<ActiveTestWithTime> myDataset, Context context) {
        this.context = context;
        this.activeTests = myDataset;
    }

    /**
     * Copies the new sections into the held list instead of replacing it, then tells the base
     * adapter that every section changed so counts and bindings are recomputed.
     */
    public void setActiveTests(ArrayList<ActiveTestWithTime> activeTests) {
        this.activeTests.clear();
        this.activeTests.addAll(activeTests);
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return activeTests.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return activeTests.get(sectionIndex).getTests().size();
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
    public ActiveTestItemHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(context).inflate(R.layout.tests_single_row_item, parent, false);
        return new ActiveTestItemHolder(v);
    }

    @Override
    public ActiveTestHeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View v = LayoutInflater.from(context).inflate(R.layout.tests_single_row_header, parent, false);
        return new ActiveTestHeaderHolder(v);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder vh, int sectionIndex, int itemIndex, int itemType) {
        ActiveTestItemHolder holder = (ActiveTestItemHolder) vh;
        ActiveTest test = activeTests.get(sectionIndex).getTests().get(itemIndex);
        holder.name.setText(test.getChapterName());
        String subject = test.getTestName() + " | " + test.getBatchName();
        holder.subject.setText(subject);
        // The deadline string is read as UTC. If parsing fails, the exception is only printed,
        // newDate stays null and the raw text is shown instead.
        String deadline = test.getDeadline();
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date newDate = null;
        try {
            newDate = format.parse(deadline);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // India Standard Time is five and a half hours ahead of UTC, so a deadline at 10:00:00 UTC
        // appears as 03:30 PM, with the weekday and month abbreviated.
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        SimpleDateFormat destFormat = new SimpleDateFormat("EEE, dd-MMM hh:mm a");
        destFormat.setTimeZone(tz);

        // Fall back to the raw deadline when it could not be parsed
        String result = newDate != null ? destFormat.format(newDate) : deadline;
        holder.deadline.setText(result);
        // After the batch name is set, the swatch is recolored on a mutated background. mutate
        // gives this view its own drawable state, so the subject color does not spill onto other
        // rows that share the resource.
        holder.batch.setText(test.getBatchName());
        ((GradientDrawable) holder.colorText.getBackground().mutate()).setColor(Utils.getColorCode(test.getSubjectId()));
        // The divider is hidden only under the last row of each section. Both branches are needed
        // because holders are recycled between positions.
        if (itemIndex == activeTests.get(sectionIndex).getTests().size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        ActiveTestHeaderHolder holder = (ActiveTestHeaderHolder) viewHolder;
        ActiveTestWithTime test = activeTests.get(sectionIndex);
        // Any label other than exactly "Due This Week", including one cased differently, is shown
        // as "Due Today". A null label throws.
        if (test.getDeadlineTime().equals("Due This Week")) {
            holder.textViewDeadlineTime.setText("Due This Week");
        } else {
            holder.textViewDeadlineTime.setText("Due Today");
        }
    }

    private class ActiveTestHeaderHolder extends SectioningAdapter.HeaderViewHolder {
        TextView textViewDeadlineTime;

        ActiveTestHeaderHolder(View itemView) {
            super(itemView);
            textViewDeadlineTime = (TextView) itemView.findViewById(R.id.textViewDeadlineTime);
        }
    }

    private class ActiveTestItemHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {
        TextView name;
        TextView subject;
        TextView deadline;
        TextView batch;
        ImageView colorText;
        View divider;

        ActiveTestItemHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.batch_timing);
            subject = (TextView) itemView.findViewById(R.id.subject);
            deadline = (TextView) itemView.findViewById(R.id.deadline);
            batch = (TextView) itemView.findViewById(R.id.batch);
            colorText = (ImageView) itemView.findViewById(R.id.colorText);
            divider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Looks the test up by the holder's current section and its position within that
            // section. The position passed to the listener is the flat adapter position, which
            // also counts header rows.
            ActiveTest test = activeTests.get(getSection()).getTests().get(getPositionInSection());
            myClickListener.onItemClick(getAdapterPosition(), view, test.getId(), test.getChapterName(), test.getSubjectName());
        }


    }
}
