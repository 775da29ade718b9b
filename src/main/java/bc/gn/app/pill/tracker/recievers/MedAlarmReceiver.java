/*
 * Handles two broadcasts: its own alarm and the DISMISS_SNOOZE action. The alarm path decides what
 * is due through getDueReminders, shows the alarm notification and starts AlarmActivity, which
 * calls getDueReminders again for the same list. setAlarm picks the earliest of the next dose and
 * all snoozes. Because every call builds the same PendingIntent, each new alarm replaces the
 * previous one and cancelAlarm removes it.
 */
package bc.gn.app.pill.tracker.recievers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bc.gn.app.pill.tracker.activities.AlarmActivity;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.DbMigration;
import bc.gn.app.pill.tracker.scheduling.DoseScheduler;
import bc.gn.app.pill.tracker.scheduling.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one AlarmManager alarm at the next dose or snooze, shows the alarm when it goes off and
 * handles the snooze notification's "Dismiss Snooze" action.
 */
public class MedAlarmReceiver extends BroadcastReceiver {

    private static final String DISMISS_SNOOZE = "bc.gn.app.pill.tracker.DISMISS_SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DISMISS_SNOOZE.equals(intent.getAction())) {
            // Dismissing drops every snooze at once, then reschedules so that the alarm falls back
            // to the next regular dose.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("snoozed_rem", "").apply();
            NotificationHelper.cancelNotification(context, 590053);
            setAlarm(context);
            return;
        }

        List<Reminder> due = getDueReminders(context);
        // With nothing due, neither a notification nor a screen appears.
        if (due.isEmpty()) return;
        NotificationHelper.showAlarmNotification(context, due);
        Intent alarm = new Intent(context, AlarmActivity.class);
        // Needed to start an activity from a receiver's context, which has no task of its own.
        alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarm);
    }

    /**
     * Snoozed reminders whose time has come, or else the reminders stored for the next dose.
     */
    public static List<Reminder> getDueReminders(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<Reminder> due = new ArrayList<>();
        for (Reminder r : DbMigration.parseReminders(sp.getString("snoozed_rem", ""))) {
            if (r.getTime() <= System.currentTimeMillis()) due.add(r);
        }
        // Due snoozes take priority: the regular dose list under current_rem is used only when no
        // snooze has come due.
        if (due.isEmpty()) due = DbMigration.parseReminders(sp.getString("current_rem", ""));
        return due;
    }

    /**
     * Sets the alarm at the next dose, or at a pending snooze when that comes first; cancels it
     * when there is neither.
     */
    public void setAlarm(Context context) {
        List<Reminder> upcoming = DoseScheduler.getUpcomingReminders(context);
        // -1 stands for no time found, and the first upcoming entry is taken as the next dose.
        // Example: a dose at 09:00 with snoozes at 08:40 and 09:10 gives 08:40.
        long time = upcoming.isEmpty() ? -1 : upcoming.get(0).getTime();
        String snoozed = PreferenceManager.getDefaultSharedPreferences(context).getString("snoozed_rem", "");
        for (Reminder r : DbMigration.parseReminders(snoozed)) {
            if (time == -1 || r.getTime() < time) time = r.getTime();
        }
        if (time == -1) cancelAlarm(context);
        else setAlarm(context, time);
    }

    public void setAlarm(Context context, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and setExact fires at that moment
        // rather than within a batched window.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    private PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, MedAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
