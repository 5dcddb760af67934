/*
 * Shows a modal dialog with a heading, a message and one button, all texts read from the argument
 * bundle under the TITLE, MESSAGE and BUTTON_TEXT keys. The arguments must be set before the view
 * is created. The button does not dismiss the dialog itself; it forwards each tap to the listener
 * given through setDialogButtonClickListener, which therefore has to be set before the dialog can
 * be answered.
 */
package co.almenia.mar.baseclass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import co.almenia.mar.R;

public class ShowDialogFragment extends DialogFragment {

    private View rootView;
    private Button buttonDialogOk;
    private TextView textViewHeading, textViewMessage;
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BUTTON_TEXT = "button_text";
    private onDialogButtonClickListener dialogButtonClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fragment_base, container);
        // Hides the window title bar so the layout's own heading is the only title; the feature
        // has to be requested before the window's content is set, so it happens while the view is
        // being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it, so the button stays the way to respond.
        getDialog().setCanceledOnTouchOutside(false);
        setupUI();
        return rootView;
    }

    private void setupUI() {
        Bundle bundle = getArguments();

        textViewHeading = (TextView) rootView.findViewById(R.id.textViewHeading);
        // Bundle.getString returns null for an absent key, and TextView shows null as empty text,
        // so any of the three keys may be left out.
        textViewHeading.setText(bundle.getString(TITLE));

        textViewMessage = (TextView) rootView.findViewById(R.id.textViewErrorMessage);
        textViewMessage.setText(bundle.getString(MESSAGE));

        buttonDialogOk = (Button) rootView.findViewById(R.id.buttonDialogOk);
        buttonDialogOk.setText(bundle.getString(BUTTON_TEXT));
        buttonDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the host activity as context and this fragment itself, so the listener
                // can act on the app and dismiss the dialog.
                dialogButtonClickListener.onDialogButtonClicked(getActivity(), ShowDialogFragment.this);
            }
        });
    }

    public void setDialogButtonClickListener(onDialogButtonClickListener dialogButtonClickListener) {
        this.dialogButtonClickListener = dialogButtonClickListener;
    }

    public interface onDialogButtonClickListener {
        void onDialogButtonClicked(Context context, ShowDialogFragment fragment);
    }

}
