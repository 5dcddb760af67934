/*
 * Lists past tests as rows showing the chapter, a "subject | name" line, the attempt time and a
 * marker coloured by subject. Each bind reads one PastTest from mDataset, reformats its UTC
 * timestamp into a display string, and tints the marker's shape background from the subject id.
 * addItem and deleteItem change mDataset and report a single-position change, so the list animates
 * that row instead of redrawing everything.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.PastTest;
import co.almenia.mar.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PastTestRecyclerViewAdapter
        extends RecyclerView.Adapter<PastTestRecyclerViewAdapter.DataObjectHolder> {
    private static String LOG_TAG = PastTestRecyclerViewAdapter.class.getName();
    private ArrayList<PastTest> mDataset;
    /**
     * Static, so a listener set through any instance is shared by every instance of this adapter.
     */
    private static MyClickListener myClickListener;
    private Context context;

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView name;
        TextView subject;
        TextView deadline;
        ImageView colorText;

        public DataObjectHolder(View itemView) {
            super(itemView);
            // The name field is bound to the batch_timing view in the row layout.
            name = (TextView) itemView.findViewById(R.id.batch_timing);
            subject = (TextView) itemView.findViewById(R.id.subject);
            deadline = (TextView) itemView.findViewById(R.id.deadline);
            colorText = (ImageView) itemView.findViewById(R.id.colorText);
            Log.i(LOG_TAG, "Adding Listener");
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        PastTestRecyclerViewAdapter.myClickListener = myClickListener;
    }

    public interface MyClickListener {
        void onItemClick(int position, View v);
    }

    public PastTestRecyclerViewAdapter(Context context, ArrayList<PastTest> myDataset) {
        this.context = context;
        mDataset = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.past_test_single_row, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        holder.name.setText(mDataset.get(position).getChapter());
        // For example, subject "Physics" and name "Unit 2" give "Physics | Unit 2".
        String subjectChapter = mDataset.get(position).getSubject().concat(" | ").concat(mDataset.get(position).getName());
        holder.subject.setText(subjectChapter);
        String attempted = mDataset.get(position).getAttempted();

        // The stored attempt time is parsed as UTC and shown in the Asia/Calcutta zone as weekday,
        // day-month and 12-hour time. For example, 09:30:00 UTC shows as 03:00 PM, since that zone
        // is 5 h 30 min ahead.
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date newDate = null;
        try {
            newDate = format.parse(attempted);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        SimpleDateFormat destFormat = new SimpleDateFormat("EEE, dd-MMM hh:mm a");
        destFormat.setTimeZone(tz);

        String result = destFormat.format(newDate);
        holder.deadline.setText(result);
        ((GradientDrawable) holder.colorText.getBackground().mutate()).setColor(Utils.getColorCode(mDataset.get(position).getSubjectId()));
    }

    /**
     * index must lie in 0..size. Only that single insert position is reported to the list.
     */
    public void addItem(PastTest dataObj, int index) {
        mDataset.add(index, dataObj);
        notifyItemInserted(index);
    }

    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
