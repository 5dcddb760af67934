/*
 * Hosts the main tab pager: MyAdapter builds the test, reports and batches pages through the child
 * fragment manager, and the tab titles come from Constant.STR_MAIN_TABS. Each page can show a
 * one-time showcase, gated by its own shared-preference flag. The test page's showcase starts one
 * second after the view is created. The reports and batches showcases start when their page is
 * selected. The public open methods pass a batch id to the batches page through the adapter's
 * reference, and setTab moves the pager to a given page.
 */
package co.almenia.mar.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;

/**
 * Tab layout class. Shows inline fragment inside MainActivity
 *
 */
public class HomeTabFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyAdapter myAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent and returned for the fragment manager to attach.
        View v = inflater.inflate(R.layout.home_tab_layout, null);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        myAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(myAdapter);
        // setupWithViewPager is posted to the main thread's queue, so it runs after this method
        // returns and the view has been attached.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        // Keeps up to three pages on each side of the current one, so with three tabs no page is
        // torn down while switching. Their references stay usable.
        viewPager.setOffscreenPageLimit(3);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow getItem: 1 is the reports page and 2 is the batches page. A
                // null reference means that page has not been added yet.
                if (position == 1) {
                    boolean showCaseDone = SharedPrefUtils.getSharedPrefUnclear(getActivity(), "show_case_report", false);
                    if (!showCaseDone && myAdapter.reportFrag != null) {
                        myAdapter.reportFrag.showShowCase();
                    }
                } else if (position == 2) {
                    boolean showCaseDone = SharedPrefUtils.getSharedPrefUnclear(getActivity(), "show_case_batch", false);
                    if (!showCaseDone && myAdapter.batchesFragment != null) {
                        myAdapter.batchesFragment.showShowCase();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The check happens once per view creation. The delayed runnable checks again for an
        // activity and a page reference, because the fragment may be gone after 1000 ms.
        boolean showCaseDone = SharedPrefUtils.getSharedPrefUnclear(getActivity(), "show_case_test", false);
        if (!showCaseDone && myAdapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null &&
                            myAdapter != null &&
                            myAdapter.testFragment != null) {
                        myAdapter.testFragment.showShowCase();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Animates to pageNum. Does nothing before onCreateView has assigned the pager.
     */
    public void setTab(int pageNum, String data) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pageNum, true);
        }
    }

    public void openAnnouncement(String batchId) {
        // This does nothing until the batches page has been added by the adapter.
        if (myAdapter.batchesFragment != null) {
            myAdapter.batchesFragment.openAlphaActivity(batchId, true, false);
        }
    }


    /**
     * Same as openAnnouncement except for the flag pair passed to openAlphaActivity.
     */
    public void openAttendance(String batchId) {
        if (myAdapter.batchesFragment != null) {
            myAdapter.batchesFragment.openAlphaActivity(batchId, false, true);
        }
    }

    public void openBatch(String batchId) {
        if (myAdapter.batchesFragment != null) {
            myAdapter.batchesFragment.openAlphaActivity(batchId, false, false);
        }
    }

    /**
     * Uses the test-specific entry point on the batches page rather than the flag pair.
     */
    public void openTest(String batchId) {
        if (myAdapter.batchesFragment != null) {
            myAdapter.batchesFragment.openAlphaActivityForTest(batchId, true);
        }
    }

    /**
     * Page references are set when instantiateItem adds a page, whether getItem built it or the
     * FragmentManager restored it. Until then these fields are null; the callers check for that.
     */
    class MyAdapter extends FragmentPagerAdapter {
        /**
         * Package-private so the outer fragment can reach the pages directly.
         */
        BatchesFragment batchesFragment;
        ReportsFragment reportFrag;
        TestFragment testFragment;

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 to 2 return null.
            BaseFragment page = null;
            switch (position) {
                case 0:
                    testFragment = new TestFragment();
                    page = testFragment;
                    break;
                case 1:
                    reportFrag = new ReportsFragment();
                    page = reportFrag;
                    break;
                case 2:
                    batchesFragment = new BatchesFragment();
                    page = batchesFragment;
                    break;
            }
            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored after a rotation or from the back stack skips getItem, so the
            // references are taken from the page that is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    testFragment = (TestFragment) fragment;
                    break;
                case 1:
                    reportFrag = (ReportsFragment) fragment;
                    break;
                case 2:
                    batchesFragment = (BatchesFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count and the titles come from the same array, so the number of tabs and
            // labels always match.
            return Constant.STR_MAIN_TABS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Constant.STR_MAIN_TABS[position];
        }
    }
}
