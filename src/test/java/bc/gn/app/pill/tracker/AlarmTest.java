/*
 * Robolectric tests that drive the whole alarm cycle through shadows: a medicine is saved with
 * MedicineDatabase and MedAlarmReceiver.setAlarm, the scheduled alarm is fired by hand,
 * AlarmActivity is built from the intent the receiver started, and its buttons are clicked.
 * Results are read from the snoozed_rem preference, the database, ShadowNotificationManager by
 * notification id, ShadowAlarmManager's next alarm, the created media players and the vibrator.
 * screenController keeps the last alarm screen so that a test can run its lifecycle through to
 * destroy.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import bc.gn.app.pill.tracker.activities.AlarmActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.recievers.MedAlarmReceiver;
import bc.gn.app.pill.tracker.scheduling.DbMigration;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** The dose alarm, its screen (take, snooze, skip) and the snooze notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final long MINUTE = 60000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final MedicineDatabase db = new MedicineDatabase(app, 2);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private ActivityController<AlarmActivity> screenController;

    @Before
    public void setUp() {
        // Gives every media source a 500 ms length with no preparation delay, so
        // MediaPlayer.create succeeds on the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects each created player so that a test can inspect the one the alarm screen made
        // last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Saves a daily medicine as the add form does, then sets the alarm as the form's save does. */
    private Medicine save(String name, long... times) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setDescription("Daily | ");
        m.setIntake(1);
        m.setFrequency(1);
        List<Reminder> reminders = new ArrayList<>();
        for (long t : times) reminders.add(new Reminder().withTime(t));
        m.setReminders(reminders);
        db.saveMedicine(m);
        new MedAlarmReceiver().setAlarm(app);
        List<Medicine> saved = db.getAllMedicines();
        // The newest medicine is taken to be the last one that getAllMedicines returns.
        return saved.get(saved.size() - 1);
    }

    /** Fires the pending alarm and opens the screen the receiver started. */
    private AlarmActivity fire() {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at once, before its time; with no snooze due, the receiver falls back to
        // the current_rem list.
        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the broadcast to MedAlarmReceiver before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        screenController = Robolectric.buildActivity(AlarmActivity.class, started).setup();
        return screenController.get();
    }

    private List<Reminder> snoozed() {
        return DbMigration.parseReminders(prefs.getString("snoozed_rem", ""));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String firstName(AlarmActivity screen) {
        RecyclerView list = screen.findViewById(R.id.alarm_recyclerView);
        // Measure and layout make the RecyclerView create its rows; without them, getChildAt(0)
        // has no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(0).findViewById(R.id.upcoming_name_textView)).getText().toString();
    }

    @Test
    public void alarmShowsTheDoseAndSnoozeRingsAgainUntilDismissed() throws Exception {
        long dose = System.currentTimeMillis() + 60 * MINUTE;
        save("Aspirin", dose);
        // With nothing snoozed, the alarm sits exactly at the only dose.
        assertEquals(dose, alarms.peekNextScheduledAlarm().triggerAtTime);

        AlarmActivity screen = fire();
        Notification alarm = notifications.getNotification(3199199);
        assertEquals("Time to take your medicines...", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Aspirin", firstName(screen));
        ShadowMediaPlayer tone = players.get(players.size() - 1);
        // No tone was chosen, so index 0 plays the bundled pleasant tone.
        assertEquals(R.raw.pleasant, tone.getSourceResId());
        assertTrue(tone.isReallyPlaying());
        assertTrue(vibrating());

        // The snooze time is read from the clock inside the click, so the test brackets it between
        // before and after, each plus ten minutes.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snooze_button).performClick();
        long after = System.currentTimeMillis();
        assertTrue(screen.isFinishing());
        assertFalse(tone.isReallyPlaying());
        assertFalse(vibrating());
        assertNull(notifications.getNotification(3199199));
        List<Reminder> snoozed = snoozed();
        assertEquals(1, snoozed.size());
        assertEquals("Aspirin", snoozed.get(0).getName());
        assertEquals(1, snoozed.get(0).getSnoozeCount());
        long snoozeTime = snoozed.get(0).getTime();
        assertTrue(snoozeTime >= before + 10 * MINUTE && snoozeTime <= after + 10 * MINUTE);
        // The snooze, ten minutes away, is earlier than the dose an hour away, so the alarm moves
        // to it.
        assertEquals(snoozeTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        Notification snooze = notifications.getNotification(590053);
        assertEquals("Medicines snoozed for 10 minutes.", text(snooze));
        assertEquals("Dismiss Snooze", snooze.actions[0].title.toString());
        // Sending the action's PendingIntent reaches the receiver's DISMISS_SNOOZE branch once the
        // looper idles.
        snooze.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(snoozed().isEmpty());
        assertNull(notifications.getNotification(590053));
        // With the snooze gone, the alarm returns to the regular dose.
        assertEquals(dose, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void skipRecordsEveryDueMedicineAndCountsThem() {
        long dose = System.currentTimeMillis() + 30 * MINUTE;
        save("Aspirin", dose);
        save("Zinc", dose);
        // Tab 1 is the skipped list; it must start empty and reload on resume after the skip.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.home_tab)).getTabAt(1).select();
        Screens.settle(home.get());
        RecyclerView skippedTab = home.get().findViewById(R.id.skipped_recyclerView);
        assertEquals(0, skippedTab.getAdapter().getItemCount());
        home.pause().stop();

        AlarmActivity screen = fire();
        screen.findViewById(R.id.skip_button).performClick();
        // Restarting the home screen resumes the skipped tab, which rereads the database.
        home.restart().resume();
        assertEquals(2, skippedTab.getAdapter().getItemCount());

        List<Reminder> skipped = db.getSkippedReminders(0);
        assertEquals(2, skipped.size());
        assertEquals("Zinc", skipped.get(0).getName());
        assertEquals("Aspirin", skipped.get(1).getName());
        // The count in the text equals the number of reminders that were on the alarm screen.
        assertEquals("You skipped 2 medicines", text(notifications.getNotification(5719)));
        assertNull(notifications.getNotification(3199199));
        assertFalse(vibrating());
        assertTrue(screen.isFinishing());
        // The test fired before the dose time, so that same dose is still the next one and the
        // alarm stays there.
        assertEquals(dose, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void backStopsTheToneAndVibrationButTheAlarmNotificationStays() {
        save("Aspirin", System.currentTimeMillis() + 60 * MINUTE);
        AlarmActivity screen = fire();
        ShadowMediaPlayer tone = players.get(players.size() - 1);

        // Back without answering: only the stopAlert in onDestroy runs, not closeAlarm.
        screen.onBackPressed();
        screenController.pause().stop().destroy();
        assertFalse(tone.isReallyPlaying());
        // END is the state a released player reaches.
        assertEquals(ShadowMediaPlayer.State.END, tone.getState());
        assertFalse(vibrating());
        // closeAlarm never ran, so the alarm notification is left for the user to come back to.
        assertNotNull(notifications.getNotification(3199199));
    }

    @Test
    public void dueSnoozeWinsOverTheNextDoseAndTakeKeepsTheOtherSnoozes() {
        long dose = System.currentTimeMillis() + 60 * MINUTE;
        save("Zinc", dose);
        save("Iron", dose);
        // Both doses are snoozed together to the same time, ten minutes ahead.
        fire().findViewById(R.id.snooze_button).performClick();
        // Zinc's snooze time has come; Iron's is still ahead.
        List<Reminder> both = snoozed();
        both.get(0).setTime(System.currentTimeMillis() - MINUTE);
        // Written back in the same string form the activity stores, so parseReminders reads it as
        // before.
        prefs.edit().putString("snoozed_rem", String.valueOf(both)).apply();
        long ironTime = both.get(1).getTime();

        // This fires the alarm set for the snooze; only Zinc's time has passed, so due snoozes win
        // over the current dose list and the screen shows Zinc alone.
        AlarmActivity screen = fire();
        assertEquals(1, screen.<RecyclerView>findViewById(R.id.alarm_recyclerView).getAdapter().getItemCount());
        assertEquals("Zinc", firstName(screen));
        // Take removes only Zinc, matched by id and time, and leaves Iron snoozed.
        screen.findViewById(R.id.take_button).performClick();

        List<Reminder> left = snoozed();
        assertEquals(1, left.size());
        assertEquals("Iron", left.get(0).getName());
        assertNotNull(notifications.getNotification(590053));
        // Iron's snooze, ten minutes ahead, comes before the dose an hour ahead.
        assertEquals(ironTime, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void chosenToneRingsAndVibrationOffStaysStill() {
        prefs.edit().putInt("sel_alarm", -1).putString("user_tone", "content://media/internal/audio/media/12")
                .putBoolean("vibration", false).apply();
        save("Aspirin", System.currentTimeMillis() + 60 * MINUTE);

        fire();
        ShadowMediaPlayer tone = players.get(players.size() - 1);
        // A saved choice of -1 plays the user_tone URI instead of a bundled tone.
        assertEquals(Uri.parse("content://media/internal/audio/media/12"), tone.getSourceUri());
        assertTrue(tone.isReallyPlaying());
        assertFalse(vibrating());
    }

    @Test
    public void deletingMedicinesDropsTheirSnoozeAndCancelsTheAlarmWhenNoneIsLeft() {
        long now = System.currentTimeMillis();
        Medicine aspirin = save("Aspirin", now + 60 * MINUTE);
        Medicine zinc = save("Zinc", now + 90 * MINUTE);
        // The first alarm is at Aspirin's earlier dose, and its snooze is what the deletion must
        // drop.
        fire().findViewById(R.id.snooze_button).performClick();

        // As a card's delete does: delete, then set the alarm again.
        db.deleteMedicine(aspirin.getId());
        new MedAlarmReceiver().setAlarm(app);
        // Deleting Aspirin leaves no snooze behind, so the alarm moves to Zinc's dose at 90
        // minutes.
        assertTrue(snoozed().isEmpty());
        assertEquals(now + 90 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime);

        db.deleteMedicine(zinc.getId());
        new MedAlarmReceiver().setAlarm(app);
        // With no dose and no snooze left, setAlarm cancels the alarm and nothing stays scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
