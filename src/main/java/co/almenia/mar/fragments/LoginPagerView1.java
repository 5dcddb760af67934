/*
 * Inflates the first login pager layout and returns it unattached for the pager to add. It has no
 * state or behavior of its own.
 */
package co.almenia.mar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.almenia.mar.R;

/**
 * Part of Login viewpager in Login screen. Shows first pager.
 */
public class LoginPagerView1 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loginpagerview_first, container, false);
    }
}
