/*
 * Shows and edits reminder settings: silent and vibrate flags, two reminder switches each with a
 * time row, the app version and a logout action. onCreate binds the views, loads stored values
 * from shared preferences into the switches and time labels, then attaches listeners that write
 * each later change back under the same keys. Reminder times are kept as minutes since midnight
 * under "alert_time_test" and "alert_time_class". A time row opens a picker only while its switch
 * is on, and a picked time is saved and announced on the default EventBus. Logout clears alarms
 * and registration data, then opens the login screen in a fresh task.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.listeners.OnTimePickedListener;
import co.almenia.mar.controller.GCMDeRegistration;
import co.almenia.mar.dialogs.TimePickerDialogFragment;
import co.almenia.mar.model.AlarmChangeEvent;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.freshdesk.hotline.Hotline;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Each reminder switch goes with a time row, which is enabled or greyed out along with it, and
     * with the label inside that row that shows the stored time.
     */
    private SwitchCompat switchTest;
    private LinearLayout time_change_layout_test;
    private TextView reminder_layout_test_time;
    private SwitchCompat switchClass;
    private LinearLayout time_change_layout_class;
    private TextView reminder_layout_class_time;
    private RelativeLayout silent_mode_layout;
    private SwitchCompat mSilentSwitch;
    private RelativeLayout vibrate_layout;
    private SwitchCompat mVibrateSwitch;

    /**
     * Status codes passed to showTimePicker and setTimeInSharedPreferences to choose which
     * preference key and label a time belongs to; any other value matches neither branch.
     */
    private static final int TEST = 1;
    private static final int CLASS = 2;
    private TextView textViewVersion;
    private TextView textViewLogout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_setting);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setupUI must run first because every later step uses the view fields it assigns.
        // setupListeners runs last, so the setChecked calls made while loading state do not fire
        // the listeners and rewrite the same preferences.
        setupUI();
        setVersionInfo();
        setCurrentStateOfSwitch();
        setTimeTest();
        setTimeClass();
        setupListeners();
    }


    private void setupUI() {

        switchTest = (SwitchCompat) findViewById(R.id.reminder_layout_test_switch);
        time_change_layout_test = (LinearLayout) findViewById(R.id.time_change_layout_test);
        reminder_layout_test_time = (TextView) findViewById(R.id.reminder_layout_test_time);

        switchClass = (SwitchCompat) findViewById(R.id.reminder_layout_class_switch);
        time_change_layout_class = (LinearLayout) findViewById(R.id.time_change_layout_class);
        reminder_layout_class_time = (TextView) findViewById(R.id.reminder_layout_class_time);

        silent_mode_layout = (RelativeLayout) findViewById(R.id.silent_mode_layout);
        mSilentSwitch = (SwitchCompat) findViewById(R.id.silent_mode_switch);

        vibrate_layout = (RelativeLayout) findViewById(R.id.vibrate_layout);
        mVibrateSwitch = (SwitchCompat) findViewById(R.id.vibrate_switch);

        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewLogout = (TextView) findViewById(R.id.textViewLogout);
    }


    private void setVersionInfo() {
        String version = Utils.getVersionInfo(this);
        // With an empty version string the view is left blank instead of showing the label with no
        // value.
        if (!version.equals("")) {
            textViewVersion.setText("App Version : " + version);
        } else {
            textViewVersion.setText(version);
        }
    }

    private void setCurrentStateOfSwitch() {
        // Every key defaults to false, so on a first run all four switches start off and both time
        // rows start disabled.
        boolean silentSwitch = SharedPrefUtils.getSharedPref(getApplicationContext(), "silent", false);
        mSilentSwitch.setChecked(silentSwitch);

        boolean vibrationSwitch = SharedPrefUtils.getSharedPref(getApplicationContext(), "vibration", false);
        mVibrateSwitch.setChecked(vibrationSwitch);

        boolean offlineSwitchTest = SharedPrefUtils.getSharedPref(getApplicationContext(), "offline_test", false);
        if (offlineSwitchTest == false) {
            switchTest.setChecked(false);
            disableView(time_change_layout_test);
        } else {
            switchTest.setChecked(true);
            enableView(time_change_layout_test);
        }
        boolean offlineSwitchClass = SharedPrefUtils.getSharedPref(getApplicationContext(), "offline_class", false);
        if (offlineSwitchClass == false) {
            switchClass.setChecked(false);
            disableView(time_change_layout_class);
        } else {
            switchClass.setChecked(true);
            enableView(time_change_layout_class);
        }
    }

    private void setTimeTest() {
        int[] time = getTimeReminder("alert_time_test");
        // With no stored time getTimeReminder returns {0, 0}, so the label is built from hour 0
        // and minute 0.
        reminder_layout_test_time.setText(Utils.getTwoDigitString(String.valueOf(time[0])) + ":"
                + Utils.getTwoDigitString(String.valueOf(time[1])));
    }

    private void setTimeClass() {
        int[] time = getTimeReminder("alert_time_class");
        reminder_layout_class_time.setText(Utils.getTwoDigitString(String.valueOf(time[0])) + ":"
                + Utils.getTwoDigitString(String.valueOf(time[1])));
    }


    private void setupListeners() {

        mSilentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefUtils.setSharedPref(SettingsActivity.this, "silent", isChecked);
            }
        });

        mVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefUtils.setSharedPref(SettingsActivity.this, "vibration", isChecked);
            }
        });

        switchTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is written first and the row is then toggled to match, so the stored
                // value and the row's clickability stay in step.
                SharedPrefUtils.setSharedPref(SettingsActivity.this, "offline_test", isChecked);
                if (isChecked == false) {
                    disableView(time_change_layout_test);
                } else {
                    enableView(time_change_layout_test);
                }
            }
        });

        switchClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPrefUtils.setSharedPref(SettingsActivity.this, "offline_class", isChecked);
                if (isChecked == false) {
                    disableView(time_change_layout_class);
                } else {
                    enableView(time_change_layout_class);
                }
            }
        });

        time_change_layout_test.setOnClickListener(this);
        time_change_layout_class.setOnClickListener(this);
        // setOnClickListener makes a row clickable again, so the row of a switch that is off is
        // made inactive once more.
        time_change_layout_test.setClickable(switchTest.isChecked());
        time_change_layout_class.setClickable(switchClass.isChecked());
        textViewLogout.setOnClickListener(this);
    }

    private void disableView(View view) {
        // A disabled row is tinted with the hint colour and stops taking clicks. onClick also
        // checks isClickable, so a time picker opens only for an enabled row.
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white_hint));
        view.setClickable(false);
    }

    private void enableView(View view) {
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white));
        view.setClickable(true);
    }

    private void showTimePicker(final TextView view, final int status) {

        // Starts at 0:00 and is replaced by the stored time for a known status. For example, a
        // stored "450" gives hour 7 and minute 30 as the picker's initial time.
        int hour = 0, minute = 0;

        if (status == TEST) {
            int[] time = getTimeReminder("alert_time_test");
            hour = time[0];
            minute = time[1];
        } else if (status == CLASS) {
            int[] time = getTimeReminder("alert_time_class");
            hour = time[0];
            minute = time[1];
        }

        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        timePickerDialogFragment.setInitialTime(hour, minute);
        timePickerDialogFragment.setTimePickedListener(new OnTimePickedListener() {
            @Override
            public void onTimeSet(int selectedHour, int selectedMinute) {
                // The label is set from the picked values directly rather than read back from
                // preferences.
                view.setText(Utils.getTwoDigitString(String.valueOf(selectedHour)) + ":" + Utils.getTwoDigitString(String.valueOf(selectedMinute)));
                setTimeInSharedPreferences(selectedHour, selectedMinute, status);
            }
        });

        timePickerDialogFragment.show(getSupportFragmentManager(), TimePickerDialogFragment.class.getName());
    }


    private void setTimeInSharedPreferences(int selectedHour, int selectedMinute, int status) {
        // Converts the pick to minutes since midnight, the form getTimeReminder reads back. For
        // example, 7:30 becomes 7 * 60 + 30 = 450 and is saved as the string "450".
        int minute = selectedHour * 60;
        minute = minute + selectedMinute;

        if (status == TEST) {
            SharedPrefUtils.setSharedPref(this, "alert_time_test", String.valueOf(minute));
        } else if (status == CLASS) {
            SharedPrefUtils.setSharedPref(this, "alert_time_class", String.valueOf(minute));
        }

        // The event is posted whatever the status, even when nothing was saved, so subscribers on
        // the default bus hear of every picked time.
        AlarmChangeEvent alarmChangeEvent = new AlarmChangeEvent();
        alarmChangeEvent.isAlarmTimeChanged = true;
        alarmChangeEvent.name = "Alarm";
        EventBus.getDefault().post(alarmChangeEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so any selection counts as handled; only the Home item has
        // an action, which goes back.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == time_change_layout_test.getId()) {
            if (time_change_layout_test.isClickable()) {
                showTimePicker(reminder_layout_test_time, TEST);
            }
        } else if (view.getId() == time_change_layout_class.getId()) {
            if (time_change_layout_class.isClickable()) {
                showTimePicker(reminder_layout_class_time, CLASS);
            }
        } else if (view.getId() == textViewLogout.getId()) {
            logout();
        }
    }

    // The stored value is minutes since midnight; returns {hour, minute}.
    private int[] getTimeReminder(String sharePrefKey) {
        String minuteString = SharedPrefUtils.getSharedPref(this, sharePrefKey, "");
        int[] time = new int[2];
        if (!TextUtils.isEmpty(minuteString)) {
            int minuteInt = Integer.parseInt(minuteString);
            // Integer division and remainder split the count back into hours and minutes, so 450
            // gives 7 and 30. An empty value leaves both entries at 0.
            time[0] = minuteInt / 60;
            time[1] = minuteInt % 60;
        }
        return time;
    }


    private void logout() {

        // Stored alarms, the GCM registration and Hotline user data are all cleared before the
        // login screen opens.
        Utils.removeAlarms(this);

        new GCMDeRegistration(this).unregisterGCM();
        Hotline.clearUserData(this);
        Intent intentSignUp = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so the login screen becomes
        // its only activity and Back cannot return here; finish() then ends this activity.
        intentSignUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentSignUp);
        finish();
    }

}
