/*
 * Lists attendance records grouped by month for a sticky-header RecyclerView. Each
 * AttendanceHistoryMonth is a section whose header shows its month and year, and each of its items
 * becomes a row. A row shows the record's date rebuilt as day, month and year, plus either a
 * present label or an absent label. setAttendanceHistoryMonths refills the held list in place and
 * notifies the base adapter that all sections changed.
 */
package co.almenia.mar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.model.AttendanceHistoryItem;
import co.almenia.mar.model.AttendanceHistoryMonth;
import co.almenia.mar.utils.Utils;

import java.util.ArrayList;

import org.zakariya.stickyheaders.SectioningAdapter;

public class AttendanceHistoryAdapter extends SectioningAdapter {

    private Context context;
    /**
     * This is the same list object the constructor received. It is cleared and refilled, never
     * replaced, so the caller sees each update.
     */
    private ArrayList<AttendanceHistoryMonth> attendanceHistoryMonth;

    public AttendanceHistoryAdapter(Context context, ArrayList<AttendanceHistoryMonth> attendanceHistoryMonth) {
        this.context = context;
        this.attendanceHistoryMonth = attendanceHistoryMonth;
    }

    public void setAttendanceHistoryMonths(ArrayList<AttendanceHistoryMonth> attendanceHistoryMonth) {
        this.attendanceHistoryMonth.clear();
        this.attendanceHistoryMonth.addAll(attendanceHistoryMonth);
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return attendanceHistoryMonth.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return attendanceHistoryMonth.get(sectionIndex).getAttendanceHistoryItems().size();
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
    public AttendanceItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(context).inflate(R.layout.attendance_history_student_item, parent, false);
        return new AttendanceItemViewHolder(v);
    }

    @Override
    public AttendanceHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View v = LayoutInflater.from(context).inflate(R.layout.fee_history_header, parent, false);
        return new AttendanceHeaderViewHolder(v);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        AttendanceItemViewHolder attendanceItemViewHolder = (AttendanceItemViewHolder) viewHolder;
        AttendanceHistoryItem item = attendanceHistoryMonth.get(sectionIndex).getAttendanceHistoryItems().get(itemIndex);
        // Month and year come from Utils helpers, but the day is taken directly as the third
        // dash-separated token. The date string must therefore have at least three parts or the
        // indexing throws. For a yyyy-MM-dd value, that token is the two-digit day with any
        // leading zero kept.
        String month = Utils.parseMonthFromDate(item.getAttendanceDate());
        String year = Utils.parseYearFromDate(item.getAttendanceDate());
        String[] dateTokens = item.getAttendanceDate().split("-");
        attendanceItemViewHolder.textViewAttendanceDate.setText(dateTokens[2] + " " + month + " " + year);
        // Only an isPresent value of exactly 1 shows the present label. Any other value, including
        // 0 or a larger number, shows absent. Each branch hides the other label because holders
        // are reused.
        if (item.getIsPresent() == 1) {
            attendanceItemViewHolder.present.setVisibility(View.VISIBLE);
            attendanceItemViewHolder.absent.setVisibility(View.GONE);
        } else {
            attendanceItemViewHolder.absent.setVisibility(View.VISIBLE);
            attendanceItemViewHolder.present.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        AttendanceHeaderViewHolder attendanceHeaderViewHolder = (AttendanceHeaderViewHolder) viewHolder;
        // This local shadows the field of the same name. this.attendanceHistoryMonth is the full
        // list, while the local is the one month for this section.
        AttendanceHistoryMonth attendanceHistoryMonth = this.attendanceHistoryMonth.get(sectionIndex);
        attendanceHeaderViewHolder.textViewHeader.setText(attendanceHistoryMonth.getMonth() + " " + attendanceHistoryMonth.getYear());
    }

    private class AttendanceHeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        TextView textViewHeader;

        AttendanceHeaderViewHolder(View itemView) {
            super(itemView);
            textViewHeader = (TextView) itemView.findViewById(R.id.textViewHeader);
        }
    }

    private class AttendanceItemViewHolder extends SectioningAdapter.ItemViewHolder {

        TextView textViewAttendanceDate;
        TextView present;
        TextView absent;

        AttendanceItemViewHolder(View itemView) {
            super(itemView);
            textViewAttendanceDate = (TextView) itemView.findViewById(R.id.textViewAttendanceDate);
            present = (TextView) itemView.findViewById(R.id.presentStudentAttendanceHistory);
            absent = (TextView) itemView.findViewById(R.id.absentStudentAttendanceHistory);
        }
    }
}
