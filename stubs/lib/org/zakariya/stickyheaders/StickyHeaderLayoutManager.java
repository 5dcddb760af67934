// Stand-in for org.zakariya.stickyheaders.StickyHeaderLayoutManager 0.7 (not served): a vertical list
// layout for a SectioningAdapter. Headers scroll with their sections (no pinning).
package org.zakariya.stickyheaders;

import android.support.v7.widget.LinearLayoutManager;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager keeps no reference to the context.
        super(null);
    }
}
