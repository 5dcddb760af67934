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
import co.almenia.mar.model.Report;
import co.almenia.mar.utils.Utils;

import java.util.ArrayList;

/**
 * RecyclerView adapter for report rows.
 */
public class ReportsViewAdapter extends RecyclerView.Adapter<ReportsViewAdapter.DataObjectHolder> {
    private ArrayList<Report> reports;
    private MyClickListener myClickListener;
    private Context context;

    public ReportsViewAdapter(Context context, ArrayList<Report> myDataset) {
        this.reports = myDataset;
        this.context = context;
    }

    /**
     * Clears and refills the constructor's list in place. Passing that same list here empties it
     * before addAll runs.
     */
    public void setReports(ArrayList<Report> reports) {
        this.reports.clear();
        this.reports.addAll(reports);
        notifyDataSetChanged();
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView subject;
        TextView score;
        TextView batch;
        ImageView colorText;

        public DataObjectHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.batch_timing);
            subject = (TextView) itemView.findViewById(R.id.subject);
            score = (TextView) itemView.findViewById(R.id.score);
            batch = (TextView) itemView.findViewById(R.id.batch_name);
            colorText = (ImageView) itemView.findViewById(R.id.colorText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // setOnItemClickListener must be called before any row is clicked, because the
            // listener is used without a null check. Right after the data set changes, before the
            // next layout, the position is unknown and the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            myClickListener.onItemClick(getAdapterPosition(), v, reports.get(getAdapterPosition()));
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.report_single_row, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        holder.name.setText(reports.get(position).getChapterName());
        holder.subject.setText(reports.get(position).getSubject());
        // For example, marks 18 and max marks 25 show "18 out of 25".
        String totalMarks = String.valueOf(reports.get(position).getMarks()) + " out of "
                + String.valueOf(reports.get(position).getMaxMarks());
        holder.score.setText(totalMarks);
        holder.batch.setText(reports.get(position).getBatchName());
        // The colorText background in report_single_row must be a GradientDrawable for this cast.
        // The subject id picks its colour. mutate() gives each row its own state, which the rows
        // inflated from the same drawable would otherwise share.
        GradientDrawable bgShape = (GradientDrawable) holder.colorText.getBackground().mutate();
        bgShape.setColor(Utils.getColorCode(reports.get(position).getSubjectId()));
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    public interface MyClickListener {
        public void onItemClick(int position, View v, Report report);
    }
}
