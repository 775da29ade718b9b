/*
 * Builds and posts the app's notifications through NotificationManager: a snooze notice with a
 * dismiss action, a count of skipped medicines, an ongoing low-priority running notice and an
 * ongoing high-priority alarm notice. A tap on each opens an activity through a TaskStackBuilder,
 * so Back walks up the parent activities declared for that target. Each kind is posted under its
 * own fixed id, so posting it again replaces the earlier one of that kind. cancelNotification
 * removes any id at once, except the snooze notice, which it keeps while the snoozed_rem
 * preference holds text.
 */
package bc.gn.app.pill.tracker.scheduling;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.activities.AlarmActivity;
import bc.gn.app.pill.tracker.activities.AppSettingsActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.models.Reminder;

import java.util.List;

public class NotificationHelper {

    // Shows a notification that medicines are snoozed, with an action to dismiss the snooze
    public static void showSnoozeNotification(Context context, int snoozeTime) {
        // 'Dismiss snooze' action intent
        Intent dismiss = new Intent();
        // The intent names only an action and no component, so it reaches whichever broadcast
        // receiver listens for that action.
        dismiss.setAction("bc.gn.app.pill.tracker.DISMISS_SNOOZE");
        // A fixed request code with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent on
        // every call instead of adding new ones.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 12345, dismiss, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        mBuilder.addAction(R.drawable.ic_cancel, "Dismiss Snooze", dismissIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) //Nougat
            mBuilder.setContentTitle(context.getString(R.string.app_name));
        // snoozeTime is printed as given, e.g. 10 gives "Medicines snoozed for 10 minutes."
        mBuilder.setContentText("Medicines snoozed for " + snoozeTime + " minutes.");
        // Auto-cancel removes the notice once it is tapped.
        mBuilder.setAutoCancel(true);

        // Intent to launch
        Intent resultIntent = new Intent(context, HomeActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id is the one cancelNotification treats specially, keeping the notice while snoozed
        // reminders are stored.
        mNotificationManager.notify(590053, mBuilder.build());
    }

    // Shows a notification with the number of skipped meds
    public static void showSkippedNotification(Context context, int skipped) {
        // Only counts above one add the plural: 1 gives "You skipped 1 medicine", 3 gives "You
        // skipped 3 medicines", and 0 also stays singular.
        String message = "You skipped " + skipped + " medicine";
        if (skipped > 1) message += "s";

        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) //Nougat
            mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        // Intent to launch
        Intent resultIntent = new Intent(context, HomeActivity.class);
        // HomeActivity gets the extra TAB_NO set to 1 to read when it opens.
        resultIntent.putExtra("TAB_NO", 1);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Its own request code, so the snooze notification's intent to Home keeps no TAB_NO.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(5719, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting under the same id replaces the earlier count rather than stacking a second
        // notice.
        mNotificationManager.notify(5719, mBuilder.build());
    }

    // Shows a ongoing service notification
    public static void showServiceNotification(Context context) {
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) //Nougat
            mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText("MedAlarm is running. Tap here to stop.");
        // Ongoing means the user can't swipe it away; it stays until cancelled by id 9351510.
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        // Intent to launch
        Intent resultIntent = new Intent(context, AppSettingsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AppSettingsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 is shared with the snooze and alarm notices, but each targets a different
        // activity, so the PendingIntents still differ.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(9351510, mBuilder.build());
    }

    // Shows an ongoing notification for alarms
    public static void showAlarmNotification(Context context, List<Reminder> reminders) {
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_logo);
        mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        mBuilder.setContentTitle("Time to take your medicines...");
        mBuilder.setContentText("Tap here to view them.");
        // Ongoing with maximum priority, so it stays at the top until cancelled, e.g. through
        // cancelNotification with id 3199199.
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Intent to launch
        Intent resultIntent = new Intent(context, AlarmActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(AlarmActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(3199199, mBuilder.build());
    }

    // Helper method to cancel a notification
    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every id other than the snooze one is cancelled unconditionally.
        if (id != 590053) // This specific notification means snoozed reminders
            manager.cancel(id);
        else { // For snoozed reminders, check the preference value - if nothing, then cancel
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference reads as the empty default, counting as nothing snoozed; any
            // non-empty value keeps the notice up.
            String cRems = prefs.getString("snoozed_rem", "");
            if (cRems.equals(""))
                manager.cancel(590053);
        }
    }
}
