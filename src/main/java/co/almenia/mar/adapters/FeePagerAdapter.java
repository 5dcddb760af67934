/*
 * Supplies the two fee tabs to a view pager: position 0 is the pay screen titled "PAY", and
 * position 1 is the history screen titled "HISTORY".
 */
package co.almenia.mar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.almenia.mar.fragments.FeeHistoryFragment;
import co.almenia.mar.fragments.PayFeeFragment;

import java.util.ArrayList;

public class FeePagerAdapter extends FragmentPagerAdapter {

    private String[] titleFragments = {"PAY", "HISTORY"};
    /**
     * Both fragments are created once with the adapter and returned for every request. The tab
     * count comes from this list, so titleFragments must keep the same length and order.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private PayFeeFragment payFeeFragment = new PayFeeFragment();
    private FeeHistoryFragment feeHistoryFragment;

    public FeePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentList.add(payFeeFragment);
        feeHistoryFragment = new FeeHistoryFragment();
        fragmentList.add(feeHistoryFragment);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return fragmentList.get(position);
            case 1:
                return fragmentList.get(position);
            default:
                // Unreachable while getCount returns the size of the two-element list.
                return null;
        }
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleFragments[position];
    }

}
