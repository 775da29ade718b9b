/*
 * Shows and edits three settings (alarm tone, vibration and running in the background), kept in
 * the default SharedPreferences, and shows a banner ad when a network is present. onCreate wires
 * the views and calls loadSettings to copy the stored values into the switches and hint texts. It
 * attaches the click and change listeners only after that. Each setting can change in two ways:
 * tapping its row flips the stored value and redraws through an update method, and the switch's
 * own listener writes the value. The background setting also shows or cancels a notification
 * through NotificationHelper with id 9351510.
 */
package bc.gn.app.pill.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.fragments.AlarmToneDialogFragment;
import bc.gn.app.pill.tracker.scheduling.NotificationHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AppSettingsActivity extends AppCompatActivity {
    Activity activity;
    private SharedPreferences preferences;
    /**
     * Filled from the package info in onCreate; it stays null if the package lookup throws.
     */
    private String appVersion = null;
    private SwitchCompat vibrationSwitch, backgroundSwitch;
    private TextView vibrationHint;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appsettings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        adView = findViewById(R.id.adsview);
        // The ad view is made visible and loaded only while a connection is active or connecting;
        // otherwise it keeps whatever visibility the layout gives it.
        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        activity = this;
        // Must be set before loadSettings and before any listener runs, since all of them read or
        // write these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            appVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout alarmToneContainer = findViewById(R.id.alarm_tone_container);
        LinearLayout vibrationContainer = findViewById(R.id.vibration_container);
        LinearLayout runInBgContainer = findViewById(R.id.run_in_bg_container);

        // The font is loaded from the app's assets and applied to the text of both switches.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Chosence Regular.otf");
        vibrationSwitch = findViewById(R.id.vibration_switch);
        vibrationHint = findViewById(R.id.vibration_hint);
        backgroundSwitch = findViewById(R.id.run_in_bg_switch);
        backgroundSwitch.setTypeface(tf);
        vibrationSwitch.setTypeface(tf);

        alarmToneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmToneDialogFragment dialogFragment = AlarmToneDialogFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager().beginTransaction(), "SelectAlarm");
            }
        });

        // Runs before the switch listeners below are attached, so the setChecked calls it makes
        // fire no listener; updateRunInBgState still shows or cancels the notification itself.
        loadSettings();

        vibrationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration counts as on when it was never stored. The row flips the stored value,
                // and updateVibrationState then calls setChecked, which fires the switch listener
                // below when the state changes, so the same value is written again.
                if (preferences.getBoolean("vibration", true)) {
                    preferences.edit().putBoolean("vibration", false).apply();
                } else {
                    preferences.edit().putBoolean("vibration", true).apply();
                }

                updateVibrationState();
            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("vibration", true).apply();
                    vibrationHint.setText("On");
                } else {
                    preferences.edit().putBoolean("vibration", false).apply();
                    vibrationHint.setText("Off");
                }
            }
        });

        runInBgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Running in the background counts as off when never stored. As with vibration,
                // the redraw moves the switch, so its listener also runs the same show-or-cancel
                // step that updateRunInBgState runs.
                if (preferences.getBoolean("run_in_bg", false)) {
                    preferences.edit().putBoolean("run_in_bg", false).apply();
                } else {
                    preferences.edit().putBoolean("run_in_bg", true).apply();
                }

                updateRunInBgState();
            }
        });

        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("run_in_bg", true).apply();
                    NotificationHelper.showServiceNotification(AppSettingsActivity.this);
                } else {
                    preferences.edit().putBoolean("run_in_bg", false).apply();
                    NotificationHelper.cancelNotification(AppSettingsActivity.this, 9351510);
                }
            }
        });
    }


    /**
     * Returns false when there is no active network at all (null info), and true while it is
     * connected or still connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void loadSettings() {
        loadAlarmToneHint();

        updateVibrationState();

        updateRunInBgState();
    }

    public void loadAlarmToneHint() {
        TextView hint = findViewById(R.id.alarm_tone_hint);
        String[] tones = getResources().getStringArray(R.array.AlarmTonesArray);
        // The default 0 selects the first entry of AlarmTonesArray; any stored value other than -1
        // has to be a valid index into that array.
        int selectedTone = preferences.getInt("sel_alarm", 0);

        // -1 means the user picked a custom ringtone
        if (selectedTone == -1) {
            // The custom tone's address is kept as a string under user_tone and parsed back into a
            // Uri here.
            Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(preferences.getString("user_tone", "")));
            // A tone that can no longer be found has no Ringtone.
            hint.setText(r != null ? r.getTitle(this) : "Unknown ringtone");
        } else {
            hint.setText(tones[selectedTone]);
        }
    }

    private void updateVibrationState() {
        if (preferences.getBoolean("vibration", true)) {
            vibrationSwitch.setChecked(true);
            vibrationHint.setText("On");
        } else {
            vibrationSwitch.setChecked(false);
            vibrationHint.setText("Off");
        }
    }

    /**
     * Besides moving the switch, keeps the notification in step with the stored flag: it is shown
     * when the flag is true, and notification 9351510 is cancelled when it is false.
     */
    private void updateRunInBgState() {
        if (preferences.getBoolean("run_in_bg", false)) {
            backgroundSwitch.setChecked(true);

            NotificationHelper.showServiceNotification(this);
        } else {
            backgroundSwitch.setChecked(false);

            NotificationHelper.cancelNotification(this, 9351510);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just closes this screen and does not navigate to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
