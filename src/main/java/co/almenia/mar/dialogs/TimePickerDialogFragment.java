/*
 * Shows a 24-hour time picker in a dialog with no title and reports the chosen hour and minute to
 * an OnTimePickedListener when OK is tapped. The hour and minute strings are shared state.
 * setInitialTime fills them before the view exists, setupUI copies them into the picker, the
 * change listener overwrites them as the user scrolls, and onClick parses them back to ints.
 * Cancel dismisses the dialog without calling the listener.
 */
package co.almenia.mar.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.listeners.OnTimePickedListener;

public class TimePickerDialogFragment extends DialogFragment implements View.OnClickListener {

    private View rootView;
    private TextView timePickerDialogOk, timePickerDialogCancel;
    /**
     * Kept as decimal strings, where null means unset; each is written by setInitialTime or by the
     * picker's change listener and parsed with Integer.parseInt wherever it is read.
     */
    private String hour, minute;
    private OnTimePickedListener timePickedListener;
    private TimePicker timePicker;

    public TimePickerDialogFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fragment_timepicker, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setupUI();
        return rootView;
    }

    private void setupUI(){

        timePickerDialogOk = (TextView) rootView.findViewById(R.id.timePickerDialogOk);
        timePickerDialogOk.setOnClickListener(this);
        timePickerDialogCancel = (TextView) rootView.findViewById(R.id.timePickerDialogCancel);
        timePickerDialogCancel.setOnClickListener(this);
        timePicker = (TimePicker) rootView.findViewById(R.id.timePickerDialog);
        timePicker.setIs24HourView(true);

        // Only values given through setInitialTime before the view is created reach the picker
        // here; for example setInitialTime(9, 5) stores "9" and "5", so the picker opens at 09:05.
        if(hour!=null)
            timePicker.setCurrentHour(Integer.parseInt(hour));
        if(minute!=null)
            timePicker.setCurrentMinute(Integer.parseInt(minute));

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                hour = String.valueOf(hourOfDay);
                minute = String.valueOf(minuteOfHour);
            }
        });
    }

    /*
    * Method to pass initial time
    * hour(23) & minute(59)
    * */
    public void setInitialTime(int hour, int minute){
        this.hour = String.valueOf(hour);
        this.minute = String.valueOf(minute);
    }

    /**
     * Must be set before OK is tapped, since onClick calls the listener without a null check.
     */
    public void setTimePickedListener(OnTimePickedListener timePickedListener) {
        this.timePickedListener = timePickedListener;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == timePickerDialogOk.getId()){

            // fall back to the picker's own time when no time was set or changed
            int pickedHour = hour != null ? Integer.parseInt(hour) : timePicker.getCurrentHour();
            int pickedMinute = minute != null ? Integer.parseInt(minute) : timePicker.getCurrentMinute();
            timePickedListener.onTimeSet(pickedHour, pickedMinute);
            TimePickerDialogFragment.this.dismiss();

        }else if(view.getId() == timePickerDialogCancel.getId()){
            TimePickerDialogFragment.this.dismiss();
        }
    }
}
