/*
 * Shows a static refer-us screen: the fragment only inflates its layout and keeps no state,
 * listeners or network calls.
 */
package co.almenia.mar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.almenia.mar.R;

public class ReferUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.refer_us, container, false);
    }
}
