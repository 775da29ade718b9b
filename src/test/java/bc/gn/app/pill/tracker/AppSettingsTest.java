/*
 * Drives the settings screen under Robolectric and checks that alarm tone, vibration and
 * run-in-background choices land both in the default shared preferences and in the on-screen
 * hints. setUp gives every media source a media info and records each shadow player in creation
 * order, so a test finds the latest preview as the last element of players. It also registers
 * MediaStoreProvider under the "media" authority, so the title of CHIMES resolves. openToneDialog
 * opens the tone dialog and hands back its radio group for the tone tests. Preferences carry over
 * between steps inside a test, so the order of clicks and asserts matters.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.activities.AppSettingsActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.fragments.AlarmToneDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app settings screen and its alarm tone dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * The one tone URI that MediaStoreProvider answers with a title row; any other media URI
     * yields an empty cursor.
     */
    private static final Uri CHIMES = Uri.parse("content://media/internal/audio/media/12");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default store the settings screen writes to, so asserts read exactly what
     * the screen saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled by the create listener in setUp in the order the app creates players, so the last
     * element is always the newest preview.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ShadowNotificationManager notifications;

    /** The system's media store, as far as a ringtone's title goes. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title"});
            // For example, querying CHIMES gives one row (12, "Chimes"), while the URI ending in
            // 99 gives zero rows.
            if (uri.equals(CHIMES)) c.addRow(new Object[] {12, "Chimes"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Every data source reports a 500 ms duration and no preparation delay, so the app's
        // preview players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // The shadow lets tests read and check notifications by id after the screen posts or
        // cancels them.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Runs the main looper's queued tasks, such as pending fragment transactions, so what a click
     * scheduled has happened before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The click only schedules the dialog fragment, hence the idle before looking it up by the tag
     * "SelectAlarm". The returned radio group belongs to the dialog's own view.
     */
    private static RadioGroup openToneDialog(AppSettingsActivity settings) {
        settings.findViewById(R.id.alarm_tone_container).performClick();
        idle();
        AlarmToneDialogFragment dialog = (AlarmToneDialogFragment)
                settings.getSupportFragmentManager().findFragmentByTag("SelectAlarm");
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView().findViewById(R.id.alarm_tones_radioGroup);
    }

    @Test
    public void homeOpensSettingsWhereATonePickIsPreviewedSavedAndShown() throws Exception {
        // The settings icon on home must start AppSettingsActivity, and the settings screen is
        // then built from that very intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.iv_setting).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), started.getComponent().getClassName());
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, started).setup().get();
        // With nothing stored under sel_alarm, the hint shows the default tone name.
        assertEquals("Pleasant", text(settings, R.id.alarm_tone_hint));

        RadioGroup tones = openToneDialog(settings);
        // There are five buttons: the built-in tones, then "Other tones..." last at index 4, which
        // opens the system picker instead of a preview.
        assertEquals(5, tones.getChildCount());
        assertEquals("Wake up", ((RadioButton) tones.getChildAt(3)).getText().toString());
        assertEquals("Other tones...", ((RadioButton) tones.getChildAt(4)).getText().toString());
        // The buttons carry their index as their id, so id 0 means the first tone is checked,
        // matching the default of 0 that sel_alarm is read with.
        assertEquals(0, tones.getCheckedRadioButtonId());

        // Picking index 1 and then index 2 creates two players. The first must reach END once the
        // second starts, so only one preview plays at a time.
        tones.getChildAt(1).performClick();
        ShadowMediaPlayer first = players.get(players.size() - 1);
        tones.getChildAt(2).performClick();
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // Index 2 is backed by R.raw.ringing, is stored as sel_alarm 2 and updates the hint right
        // away, before the dialog closes.
        assertEquals(R.raw.ringing, preview.getSourceResId());
        assertTrue(preview.isReallyPlaying());
        assertEquals(2, prefs.getInt("sel_alarm", 0));
        assertEquals("Ringing", text(settings, R.id.alarm_tone_hint));

        // "Other tones..." stops the running preview and starts the system ringtone picker for
        // alarm tones, expecting a result.
        tones.getChildAt(4).performClick();
        assertFalse(preview.isReallyPlaying());
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // A picked URI switches the screen to a system tone: sel_alarm becomes -1, user_tone holds
        // the URI string, and the hint shows the title from MediaStoreProvider.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, CHIMES));
        assertEquals(-1, prefs.getInt("sel_alarm", 0));
        assertEquals(CHIMES.toString(), prefs.getString("user_tone", ""));
        assertEquals("Chimes", text(settings, R.id.alarm_tone_hint));

        ((View) tones.getParent()).findViewById(R.id.ok_button).performClick();
        // The OK button sits beside the radio group in the dialog layout. After the looper runs,
        // the fragment is gone, and the toolbar's home item finishes the screen.
        idle();
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("SelectAlarm"));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void vibrationAndRunInBackgroundFollowRowAndSwitchAndHomeKeepsToIt() {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        SwitchCompat vibration = settings.findViewById(R.id.vibration_switch);
        // vibration defaults to true, which shows as "On".
        assertEquals("On", text(settings, R.id.vibration_hint));
        // A click on the row and a click on the switch flip the same preference, and each keeps
        // the switch and hint in step with it.
        settings.findViewById(R.id.vibration_container).performClick();
        assertFalse(prefs.getBoolean("vibration", true));
        assertFalse(vibration.isChecked());
        assertEquals("Off", text(settings, R.id.vibration_hint));
        vibration.performClick();
        assertTrue(prefs.getBoolean("vibration", false));
        assertEquals("On", text(settings, R.id.vibration_hint));

        // Switching run in background on posts an ongoing notification under id 9351510. Turning
        // it off through the row cancels it, and a back press finishes the screen.
        settings.<SwitchCompat>findViewById(R.id.run_in_bg_switch).performClick();
        Notification service = notifications.getNotification(9351510);
        assertTrue((service.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        settings.findViewById(R.id.run_in_bg_container).performClick();
        assertFalse(prefs.getBoolean("run_in_bg", true));
        assertNull(notifications.getNotification(9351510));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Home checks run_in_bg when it starts and posts the notification. After the preference is
        // cleared, a pause and resume is enough to remove it, so home checks again on resume.
        prefs.edit().putBoolean("run_in_bg", true).apply();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertNotNull(notifications.getNotification(9351510));
        prefs.edit().putBoolean("run_in_bg", false).apply();
        home.pause().resume();
        assertNull(notifications.getNotification(9351510));
    }

    @Test
    public void aChosenSystemToneIsShownOfferedToThePickerAndKeptWhenNoneIsPicked() {
        // A stored system tone uses sel_alarm -1 together with the URI in user_tone.
        prefs.edit().putInt("sel_alarm", -1).putString("user_tone", CHIMES.toString()).apply();
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals("Chimes", text(settings, R.id.alarm_tone_hint));

        RadioGroup tones = openToneDialog(settings);
        // A system tone leaves no radio button checked, which the group reports as -1.
        assertEquals(-1, tones.getCheckedRadioButtonId());
        tones.getChildAt(4).performClick();
        IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // The current tone is handed to the picker as the existing URI, so the picker opens on it.
        assertEquals(CHIMES, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // An OK result that carries no picked URI must leave both preferences and the hint as they
        // were.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(-1, prefs.getInt("sel_alarm", 0));
        assertEquals(CHIMES.toString(), prefs.getString("user_tone", ""));
        assertEquals("Chimes", text(settings, R.id.alarm_tone_hint));
    }

    @Test
    public void aChosenSystemToneThatIsGoneShowsAsUnknown() {
        // This URI has no row in MediaStoreProvider, and its data source throws IOException when
        // set, so the tone can be neither titled nor loaded. The hint then shows "Unknown
        // ringtone".
        Uri gone = Uri.parse("content://media/internal/audio/media/99");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
        prefs.edit().putInt("sel_alarm", -1).putString("user_tone", gone.toString()).apply();
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals("Unknown ringtone", text(settings, R.id.alarm_tone_hint));
    }
}
