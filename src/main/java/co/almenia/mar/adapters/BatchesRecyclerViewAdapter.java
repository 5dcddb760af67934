/*
 * Shows a flat list of batches in a RecyclerView, one row per Batch with its name, subject, tutor
 * and a subject-based color swatch. setBatches refills the held list in place and redraws every
 * row. Each row's holder reports taps to a MyClickListener with the adapter position and the batch
 * id.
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
import co.almenia.mar.model.Batch;
import co.almenia.mar.utils.Utils;

import java.util.ArrayList;

public class BatchesRecyclerViewAdapter extends RecyclerView.Adapter<BatchesRecyclerViewAdapter.DataObjectHolder> {
    private MyClickListener myClickListener;
    /**
     * The constructor keeps the caller's list, and setBatches clears and refills that same object,
     * so both share its contents.
     */
    private ArrayList<Batch> batches;
    private Context context;

    class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView name;
        TextView subject;
        TextView tutor;
        ImageView colorText;

        DataObjectHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.batch_timing);
            subject = (TextView) itemView.findViewById(R.id.subject);
            tutor = (TextView) itemView.findViewById(R.id.tutor);
            colorText = (ImageView) itemView.findViewById(R.id.colorText);
            // The whole row is clickable. setOnItemClickListener must have been called first,
            // because onClick uses the listener without a null check.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so a row that has moved since binding still maps
            // to its current batch. Right after the data set changes, before the next layout, it is
            // unknown and the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Batch batch = batches.get(getAdapterPosition());
            myClickListener.onItemClick(getAdapterPosition(), v, batch.getId());
        }
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    public BatchesRecyclerViewAdapter(Context context, ArrayList<Batch> myDataset) {
        batches = myDataset;
        this.context = context;
    }

    public void setBatches(ArrayList<Batch> batches) {
        this.batches.clear();
        this.batches.addAll(batches);
        notifyDataSetChanged();
    }

    @Override
    public BatchesRecyclerViewAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                          int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.batches_single_row, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        holder.name.setText(batches.get(position).getName());
        holder.subject.setText(batches.get(position).getSubject());
        // Next, the swatch background is mutated so the color set on it applies only to this row
        // and not to other views that share the drawable.
        holder.tutor.setText(batches.get(position).getTutor());
        ((GradientDrawable) holder.colorText.getBackground().mutate()).setColor(Utils.getColorCode(batches.get(position).getSubjectId()));
    }

    @Override
    public int getItemCount() {
        return batches.size();
    }

    /**
     * Implemented by the host to receive the tapped row's adapter position, its view and the
     * batch's string id.
     */
    public interface MyClickListener {
        void onItemClick(int position, View v, String id);
    }
}
