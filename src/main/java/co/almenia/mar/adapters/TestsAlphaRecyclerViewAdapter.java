/*
 * Binds active tests to rows showing the chapter name, the deadline and a marker coloured by
 * subject. The deadline string is read as UTC and shown in Asia/Calcutta time. The data list and
 * click listener are static, so they are shared by every instance, and the last constructor call
 * or setOnItemClickListener call replaces them for all of them. A row tap looks up the test at its
 * adapter position and passes its id, subject name and chapter name to the listener.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TestsAlphaRecyclerViewAdapter extends RecyclerView.Adapter<TestsAlphaRecyclerViewAdapter.DataObjectHolder> {
    private static String LOG_TAG = PastTestRecyclerViewAdapter.class.getName();
    /**
     * Static so that the static DataObjectHolder can read it in onClick. It is replaced by each
     * new adapter.
     */
    private static ArrayList<ActiveTest> mDataset;
    private static MyClickListener myClickListener;
    private Context context;

    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView deadline;
        ImageView colorText;

        public DataObjectHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.batch_timing);
            deadline = (TextView) itemView.findViewById(R.id.deadline);
            colorText = (ImageView) itemView.findViewById(R.id.colorText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Any exception here is printed and the tap is dropped. That covers a missing listener
            // and a position of NO_POSITION (-1), which makes get throw.
            try {
                ActiveTest testInstance = mDataset.get(getAdapterPosition());
                myClickListener.onItemClick(getAdapterPosition(), v, testInstance.getId(), testInstance.getSubjectName(), testInstance.getChapterName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        TestsAlphaRecyclerViewAdapter.myClickListener = myClickListener;
    }

    public TestsAlphaRecyclerViewAdapter(Context context, ArrayList<ActiveTest> mDataset) {
        this.context = context;
        TestsAlphaRecyclerViewAdapter.mDataset = mDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.alpha_test_single_row, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        String deadline = mDataset.get(position).getDeadline();
        // When parsing, a year pattern of other than two letters reads the number literally, so
        // "2019" parses as 2019.
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date newDate = null;
        try {
            // If parsing fails, the error is printed and newDate stays null.
            newDate = format.parse(deadline);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Worked example: "2019-03-05 14:30:00" UTC is 20:00 at +5:30 and, in an English locale,
        // shows as "Tue, 05-Mar 08:00 PM".
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        SimpleDateFormat destFormat = new SimpleDateFormat("EEE, dd-MMM hh:mm a");
        destFormat.setTimeZone(tz);

        String result = destFormat.format(newDate);
        holder.deadline.setText(result);
        holder.name.setText(mDataset.get(position).getChapterName());
        // The subject id picks the colour, set on a mutated copy of the background so that one
        // row's colour does not spill onto other rows.
        GradientDrawable bgShape = (GradientDrawable) holder.colorText.getBackground().mutate();
        bgShape.setColor(Utils.getColorCode(mDataset.get(position).getSubjectId()));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface MyClickListener {
        public void onItemClick(int position, View v, int testId, String subject, String lecture);
    }
}
