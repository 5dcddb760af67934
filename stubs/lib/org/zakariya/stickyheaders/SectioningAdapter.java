// Stand-in for org.zakariya.stickyheaders.SectioningAdapter 0.7 (not served): a RecyclerView adapter
// made of sections, each an optional header row followed by its items. It maps adapter positions to
// (section, position in section), gives headers and items their own view types, and tells each holder
// its section and position. Footers, ghost headers and collapsing are not provided (the project's
// adapters have no footers).
package org.zakariya.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** Per adapter position: its section, and its index in that section (-1 for a header). */
    private int[] sectionOfPosition;
    private int[] indexOfPosition;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private int section;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public int getSection() {
            return section;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        private int positionInSection;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public int getPositionInSection() {
            return positionInSection;
        }
    }

    public SectioningAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                sectionOfPosition = null;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                sectionOfPosition = null;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                sectionOfPosition = null;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                sectionOfPosition = null;
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                sectionOfPosition = null;
            }
        });
    }

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    /** Asked for completeness only: this stand-in draws no footers. */
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return null;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return null;
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    /** Call after the sections or their items changed: rebuilds the position mapping and redraws. */
    public void notifyAllSectionsDataSetChanged() {
        sectionOfPosition = null;
        notifyDataSetChanged();
    }

    private void buildMapping() {
        if (sectionOfPosition != null) {
            return;
        }
        int sections = getNumberOfSections();
        int count = 0;
        for (int s = 0; s < sections; s++) {
            count += (doesSectionHaveHeader(s) ? 1 : 0) + getNumberOfItemsInSection(s);
        }
        int[] sectionOf = new int[count];
        int[] indexOf = new int[count];
        int p = 0;
        for (int s = 0; s < sections; s++) {
            if (doesSectionHaveHeader(s)) {
                sectionOf[p] = s;
                indexOf[p++] = -1;
            }
            int items = getNumberOfItemsInSection(s);
            for (int i = 0; i < items; i++) {
                sectionOf[p] = s;
                indexOf[p++] = i;
            }
        }
        indexOfPosition = indexOf;
        sectionOfPosition = sectionOf;
    }

    @Override
    public int getItemCount() {
        buildMapping();
        return sectionOfPosition.length;
    }

    @Override
    public int getItemViewType(int position) {
        buildMapping();
        // Only two view types exist here, header 0 and item 1. The library also asks
        // getSectionHeaderUserType and getSectionItemUserType for each row and folds that user
        // type into the view type, so several header or item layouts can share one adapter there.
        return indexOfPosition[position] < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both creators always get user type 0, and the two binders below also always get 0. The
        // library passes the user type that its getSectionHeaderUserType and
        // getSectionItemUserType return for that row, so an adapter that branches on it builds the
        // same layout for every row in this stub.
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        buildMapping();
        int section = sectionOfPosition[position];
        holder.section = section;
        int index = indexOfPosition[position];
        if (index < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section, 0);
        } else {
            ((ItemViewHolder) holder).positionInSection = index;
            onBindItemViewHolder((ItemViewHolder) holder, section, index, 0);
        }
    }
}
