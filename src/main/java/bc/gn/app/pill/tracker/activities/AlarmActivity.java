/*
 * Runs the alarm screen: on creation it reads the due reminders once through
 * MedAlarmReceiver.getDueReminders, lists them, starts the tone and vibration, and then waits for
 * one of three buttons. Every button first rewrites the snoozed_rem preference, dropping the
 * reminders on this screen and, for snooze, adding them back with a later time. closeAlarm then
 * stops the alert, removes the alarm notification and lets MedAlarmReceiver set the next alarm
 * from the updated list. The reminders field, the player and the vibrator are shared by the
 * handlers, and stopAlert may run twice, once from closeAlarm and once from onDestroy.
 */
package bc.gn.app.pill.tracker.activities;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.adapters.ReminderListAdapter;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.recievers.MedAlarmReceiver;
import bc.gn.app.pill.tracker.scheduling.DbMigration;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;
import bc.gn.app.pill.tracker.scheduling.NotificationHelper;
import bc.gn.app.pill.tracker.scheduling.RingtoneResources;
import bc.gn.app.pill.tracker.scheduling.VibratorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the medicines due now with the chosen tone and vibration; take, snooze or skip them.
 */
public class AlarmActivity extends AppCompatActivity {
    /**
     * Snooze delay: 10 minutes is 600000 ms added to the current time.
     */
    public static final int SNOOZE_MINUTES = 10;

    private SharedPreferences preferences;
    private List<Reminder> reminders;
    private MediaPlayer player;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        reminders = MedAlarmReceiver.getDueReminders(this);

        RecyclerView alarmList = findViewById(R.id.alarm_recyclerView);
        alarmList.setLayoutManager(new LinearLayoutManager(this));
        alarmList.setAdapter(new ReminderListAdapter(this, reminders));

        startAlert();

        findViewById(R.id.take_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking only removes this screen's reminders from the snoozed list; the shown
                // code records nothing in the database for a taken dose.
                storeSnoozed(otherSnoozed());
                closeAlarm();
            }
        });

        findViewById(R.id.snooze_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Reminder> snoozed = otherSnoozed();
                // Every reminder on screen gets the same new time: clicked at 09:00:00, all of
                // them ring again at 09:10:00, and each one's snooze count rises by one.
                long snoozeTime = System.currentTimeMillis() + SNOOZE_MINUTES * 60000L;
                for (Reminder r : reminders) {
                    r.setSnoozeCount(r.getSnoozeCount() + 1);
                    r.setTime(snoozeTime);
                    snoozed.add(r);
                }
                // Stored before closeAlarm so that the rescheduled alarm sees the new snooze
                // times.
                storeSnoozed(snoozed);
                NotificationHelper.showSnoozeNotification(AlarmActivity.this, SNOOZE_MINUTES);
                closeAlarm();
            }
        });

        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the skipped reminders, then also drops them from the snoozed list in
                // case they came from a snooze.
                new MedicineDatabase(AlarmActivity.this, 2).skipReminders(reminders);
                storeSnoozed(otherSnoozed());
                NotificationHelper.showSkippedNotification(AlarmActivity.this, reminders.size());
                closeAlarm();
            }
        });
    }

    private void startAlert() {
        // A saved choice of -1 means a user-picked tone URI stored under user_tone; any other
        // value, 0 by default, picks a bundled ringtone by index.
        int selected = preferences.getInt("sel_alarm", 0);
        if (selected == -1) {
            player = MediaPlayer.create(this, Uri.parse(preferences.getString("user_tone", "")));
        } else {
            player = MediaPlayer.create(this, RingtoneResources.getRingtoneResource(selected));
        }
        // MediaPlayer.create returns null when the source cannot be played, so the screen then
        // stays silent but may still vibrate.
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
        if (preferences.getBoolean("vibration", true)) {
            vibrator = VibratorHelper.startVibration(this);
        }
    }

    /**
     * The snoozed reminders other than the ones on this screen.
     */
    private List<Reminder> otherSnoozed() {
        List<Reminder> others = new ArrayList<>();
        // A snoozed entry counts as shown only when both its reminder id and its time match one on
        // screen, so a snooze of the same reminder at another time is kept.
        for (Reminder s : DbMigration.parseReminders(preferences.getString("snoozed_rem", ""))) {
            boolean shown = false;
            for (Reminder r : reminders) {
                if (r.getReminderId() == s.getReminderId() && r.getTime() == s.getTime()) shown = true;
            }
            if (!shown) others.add(s);
        }
        return others;
    }

    private void storeSnoozed(List<Reminder> snoozed) {
        // An empty list is stored as the empty string; otherwise it is stored as the list's string
        // form, which DbMigration.parseReminders reads back.
        preferences.edit().putString("snoozed_rem", snoozed.isEmpty() ? "" : String.valueOf(snoozed)).apply();
        NotificationHelper.cancelNotification(this, 590053);
    }

    /**
     * Leaving without an answer (Back, or a new alarm screen replacing this one) stops the tone and
     * vibration too; the ongoing notification stays so the user can come back and answer.
     */
    @Override
    protected void onDestroy() {
        stopAlert();
        super.onDestroy();
    }

    private void stopAlert() {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared so that the second call, from onDestroy after closeAlarm, skips the already
            // released player.
            player = null;
        }
        VibratorHelper.stopVibration(vibrator);
        vibrator = null;
    }

    private void closeAlarm() {
        stopAlert();
        NotificationHelper.cancelNotification(this, 3199199);
        // Sets the next alarm from the saved medicines and the just-stored snoozes, replacing the
        // alarm that brought this screen up.
        new MedAlarmReceiver().setAlarm(this);
        finish();
    }
}
