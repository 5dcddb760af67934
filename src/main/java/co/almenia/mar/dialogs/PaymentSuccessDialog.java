package co.almenia.mar.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.almenia.mar.R;

public class PaymentSuccessDialog extends DialogFragment {

    private TextView textViewOkay;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.payment_success_dialog, null);

        textViewOkay = (TextView) view.findViewById(R.id.okayPaid);
        textViewOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog() is the AlertDialog built and returned below.
                getDialog().dismiss();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);
        AlertDialog alertDialog = builder.setView(view).create();
        // Not cancelable, so back press does not close it and only the okay text dismisses it. The
        // fragment's own flag is the one it applies to its dialog.
        setCancelable(false);
        alertDialog.show();
        return alertDialog;
    }
}
