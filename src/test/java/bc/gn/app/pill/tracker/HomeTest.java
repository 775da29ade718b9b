/*
 * Exercises the home screen through the Screens helpers and a version-2 MedicineDatabase. It seeds
 * state the way the add form and the alarm screen would. save stores a medicine with one reminder
 * and reads it back to learn its id. skip inserts a SKP_TBL row at a chosen time. Snoozes go into
 * the "snoozed_rem" preference as a JSON array. setUp runs AsyncTasks inline on the calling
 * thread, so background loads finish inside the step that starts them. The helpers at the end
 * reach views the way a user would, by selecting tabs, scrolling the list and expanding cards.
 * Only the recycled-row test calls HomeAdapter directly.
 */
package bc.gn.app.pill.tracker;

import static bc.gn.app.pill.tracker.Screens.nextStarted;
import static bc.gn.app.pill.tracker.Screens.openHome;
import static bc.gn.app.pill.tracker.Screens.settle;
import static bc.gn.app.pill.tracker.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.activities.AppSettingsActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.adapters.HomeAdapter;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.MedicineGroup;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home screen, its list, deleting, the Skipped tab, the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Builds expected times in the same 12-hour pattern the rows display. It is used on the test
     * thread only.
     */
    private static final SimpleDateFormat HM = new SimpleDateFormat("hh:mm a");
    private Context app;
    private MedicineDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new MedicineDatabase(app, 2);
        // Runnable::run executes each AsyncTask on the thread that started it, so the list data is
        // ready by the time a step returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void homeShowsToolbarBannerTabsAndAddButtonOnTheFirstTabOnly() {
        Activity home = openHome(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.adsview).getVisibility());
        TabLayout tabs = home.findViewById(R.id.home_tab);
        // Exactly two tabs, each with a custom TextView that holds the label checked here.
        assertEquals(2, tabs.getTabCount());
        assertEquals("All", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Skipped", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());

        View add = home.findViewById(R.id.add_medicine_fab);
        assertEquals(View.VISIBLE, add.getVisibility());
        // The add button is hidden on the Skipped tab and shown again on All.
        selectTab(home, 1);
        assertEquals(View.GONE, add.getVisibility());
        selectTab(home, 0);
        assertEquals(View.VISIBLE, add.getVisibility());

        // The settings icon starts AppSettingsActivity, and the back icon finishes home.
        home.findViewById(R.id.iv_setting).performClick();
        assertEquals(AppSettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.iv_back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeListGroupsUpcomingSnoozedAndAllMedicines() {
        Activity empty = openHome(null);
        // With no data, both groups show their placeholder texts.
        assertTrue(texts(empty.findViewById(R.id.home_recyclerView)).containsAll(Arrays.asList("Upcoming Medicines",
                "No upcoming medicine", "All Medicines", "No medicines added yet")));
        // Finishing the empty screen means the next openHome builds a fresh one that reads the
        // saved data.
        empty.finish();

        // A dose two hours ahead counts as upcoming, and the snooze ten minutes ahead shows under
        // "Snoozed Medicine" with its own time.
        long dose = in(Calendar.HOUR_OF_DAY, 2);
        long snooze = in(Calendar.MINUTE, 10);
        Medicine aspirin = save("Aspirin", 1, dose);
        Reminder snoozed = new Reminder().populate(1, aspirin.getId(), snooze, "2");
        snoozed.setName("Aspirin");
        // The preference holds a JSON array, built here by putting Reminder's string form inside
        // brackets; commit writes it before home opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("snoozed_rem", "[" + snoozed + "]").commit();

        Activity home = openHome(null);
        List<String> shown = texts(home.findViewById(R.id.home_recyclerView));
        // Intake 1 shows as "After food.", and the reminder's dose "2" shows as "Dose: 2".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Upcoming Medicine", "Aspirin",
                HM.format(dose), "Dose: 2", "After food.", "Snoozed Medicine", HM.format(snooze))));
        // The All Medicines group is the last row and may be off screen, so the list is scrolled
        // to it first.
        showAllMedicines(home);
        shown = texts(home.findViewById(R.id.home_recyclerView));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("All Medicines", "Aspirin", "After food.",
                "Reminder: Daily | Once a day")));
        assertFalse(shown.contains("No medicines added yet"));

        // The card expands to show its reminder times and the edit and delete buttons, and collapses again.
        View card = home.findViewById(R.id.medicine_container);
        View preview = home.findViewById(R.id.reminder_preview_container);
        // A tap on the card toggles the reminder preview and the edit and delete buttons together.
        // The preview lists each reminder time in the HM pattern.
        assertEquals(View.GONE, preview.getVisibility());
        card.performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit_medicine_button).getVisibility());
        assertEquals(HM.format(dose), ((TextView) preview.findViewById(R.id.rem_time_textView)).getText().toString());
        card.performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesItsRowsSkipsAndSnoozeAndResetsTheAlarm() {
        // Each medicine gets one skip row and one snooze entry, so the delete can be checked for
        // removing only the deleted medicine's data.
        Medicine gone = save("Aspirin", 0, in(Calendar.MINUTE, 30));
        Medicine kept = save("Vitamin", 0, in(Calendar.HOUR_OF_DAY, 1));
        db.skipReminders(Arrays.asList(new Reminder().populate(-1, gone.getId(), 0, "1"),
                new Reminder().populate(-1, kept.getId(), 0, "1")));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("snoozed_rem", "["
                + new Reminder().populate(1, gone.getId(), in(Calendar.MINUTE, 5), "1") + ","
                + new Reminder().populate(2, kept.getId(), in(Calendar.HOUR_OF_DAY, 2), "1") + "]").commit();

        Activity home = openHome(null);
        TextView delete = deleteButtonOf(home, "Aspirin");
        delete.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete Aspirin?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Cancel must leave both medicines in the database.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(home);
        assertEquals(2, db.getAllMedicines().size());

        // The same delete button is still attached after cancelling, and the positive button
        // confirms.
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(home);
        List<Medicine> left = db.getAllMedicines();
        assertEquals(1, left.size());
        assertEquals("Vitamin", left.get(0).getName());
        // Only one of the two skip rows remains. The snooze preference keeps the entry for the
        // kept medicine and drops the one for the deleted medicine.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "SKP_TBL"));
        String snoozed = PreferenceManager.getDefaultSharedPreferences(app).getString("snoozed_rem", "");
        assertTrue(snoozed, snoozed.contains("\"id\":" + kept.getId()));
        assertFalse(snoozed, snoozed.contains("\"id\":" + gone.getId()));
        ((RecyclerView) home.findViewById(R.id.home_recyclerView)).scrollToPosition(0);
        settle(home);
        List<String> shown = texts(home.findViewById(R.id.home_recyclerView));
        assertEquals("Vitamin", shown.get(shown.indexOf("Upcoming Medicine") + 1));
        assertFalse(shown.contains("Aspirin"));
        // The next alarm is Vitamin's dose, which comes before its snooze.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Aspirin's snooze in 5 minutes and dose in 30 minutes would both come earlier, so
        // matching Vitamin's one-hour dose shows neither is the next alarm.
        assertEquals(left.get(0).getReminders().get(0).getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void deleteAfterTheScreenIsRecreatedRefreshesTheListOnScreen() {
        save("Aspirin", 0, in(Calendar.MINUTE, 30));
        // recreate gives a new activity instance, as after a rotation. The delete must refresh the
        // list held by that new instance, so the placeholder appears.
        ActivityController<HomeActivity> rotated = Robolectric.buildActivity(HomeActivity.class).setup().recreate();
        Activity home = rotated.get();
        settle(home);
        deleteButtonOf(home, "Aspirin").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(home);
        List<String> shown = texts(home.findViewById(R.id.home_recyclerView));
        assertTrue(shown.toString(), shown.contains("No medicines added yet"));
    }

    @Test
    public void aRecycledHomeRowShowsItsListAndKeepsOneFooter() {
        save("Aspirin", 0, in(Calendar.HOUR_OF_DAY, 1));
        // Three groups: an empty medicines list, an empty upcoming list with filter 1, and all
        // stored medicines.
        MedicineGroup none = new MedicineGroup();
        none.setMedicines(new ArrayList<>());
        MedicineGroup upcoming = new MedicineGroup();
        upcoming.setFilter(1);
        upcoming.setReminders(new ArrayList<>());
        MedicineGroup all = new MedicineGroup();
        all.setMedicines(db.getAllMedicines());
        Activity home = openHome(null);
        HomeAdapter adapter = new HomeAdapter(home, Arrays.asList(none, upcoming, all));
        // One holder is bound to position after position, the way RecyclerView reuses a row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(home.findViewById(R.id.home_recyclerView), 0);
        RecyclerView inner = row.itemView.findViewById(R.id.home_item_recyclerView);
        adapter.bindViewHolder(row, 0);
        // After the empty groups, the inner list must be visible again for group 1.
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, inner.getVisibility());
        adapter.bindViewHolder(row, 2);
        // Binding the same group twice must still give 2 items, Aspirin plus a single footer;
        // rebinding must not add a second footer.
        adapter.bindViewHolder(row, 2);
        assertEquals(2, inner.getAdapter().getItemCount());
    }

    @Test
    public void skippedTabListsNewestFirstAndLoadsMoreOnScroll() {
        long now = in(Calendar.MINUTE, 0);
        // That makes 1 + 28 + 1 = 30 skips, all at the same time. The expected newest-first order
        // therefore follows insertion order, with Newest at position 0 and Oldest at 29.
        skip(save("Oldest", 0, 0).getId(), now);
        int middle = save("Middle", 0, 0).getId();
        for (int i = 0; i < 28; i++) skip(middle, now);
        skip(save("Newest", 0, 0).getId(), now);

        Activity home = openHome(null);
        selectTab(home, 1);
        RecyclerView list = home.findViewById(R.id.skipped_recyclerView);
        // The first page holds 25 rows.
        assertEquals(25, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Newest", ((TextView) first.findViewById(R.id.med_name_textView)).getText().toString());
        // Skips from today read "Skipped: Today, " followed by the time.
        assertEquals("Skipped: Today, " + HM.format(now),
                ((TextView) first.findViewById(R.id.skip_time_textView)).getText().toString());

        // Scrolls 300 px at a time, at most 40 times, until the next page loads; the remaining 5
        // rows bring the count to 30.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() == 25; i++) {
            list.scrollBy(0, 300);
            settle(home);
        }
        assertEquals(30, list.getAdapter().getItemCount());
        list.scrollToPosition(29);
        settle(home);
        View last = list.getLayoutManager().findViewByPosition(29);
        assertEquals("Oldest", ((TextView) last.findViewById(R.id.med_name_textView)).getText().toString());
    }

    @Test
    public void skippedRowsSayYesterdayOrTheDateForEarlierDays() {
        int med = save("Aspirin", 0, 0).getId();
        long yearAgo = in(Calendar.YEAR, -1);
        long yesterday = in(Calendar.DAY_OF_MONTH, -1);
        skip(med, yearAgo);
        skip(med, yesterday);

        Activity home = openHome(null);
        selectTab(home, 1);
        // Yesterday reads "Yesterday, " plus the time. Earlier days show the date as "dd MMM
        // yyyy", then a space and the time, with no comma.
        assertTrue(texts(home.findViewById(R.id.skipped_recyclerView)).containsAll(Arrays.asList(
                "Skipped: Yesterday, " + HM.format(yesterday),
                "Skipped: " + new SimpleDateFormat("dd MMM yyyy").format(yearAgo) + " " + HM.format(yearAgo))));
    }

    @Test
    public void updatePromptShowsOnlyForANewerVersionAndOpensTheStorePage() {
        // versionNo "1" shows no prompt, while "2" does.
        openHome(new Intent().putExtra("versionNo", "1").putExtra("whatsNew", "Fixes"));
        assertNull(ShadowDialog.getLatestDialog());

        Activity home = openHome(new Intent().putExtra("versionNo", "2").putExtra("whatsNew", "Fixes>>Speed"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertEquals("New Update Available", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        // Each ">>" in whatsNew becomes a blank line and " - ", so "Fixes>>Speed" shows as
        // "Fixes", a blank line and " - Speed".
        assertEquals("Fixes\n\n - Speed", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(home);
        Intent store = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store page for this package and finishes home.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void updateWithNoStoreAppKeepsHomeOpen() {
        Activity home = openHome(new Intent().putExtra("versionNo", "2").putExtra("whatsNew", "Fixes"));
        // With activity checking on, startActivity throws when nothing can handle the intent. Home
        // must survive that and stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(home);
        assertFalse(home.isFinishing());
    }

    // ---- how a user gets there ----

    private static void selectTab(Activity home, int index) {
        ((TabLayout) home.findViewById(R.id.home_tab)).getTabAt(index).select();
        // Changing tabs schedules work, so the screen is settled before anything is read.
        settle(home);
    }

    /** Scrolls the home list down to its last group, "All Medicines". */
    private static void showAllMedicines(Activity home) {
        RecyclerView list = home.findViewById(R.id.home_recyclerView);
        // Scrolling to the last position makes RecyclerView bind the last group.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(home);
    }

    /** Expands the card of the named medicine and returns its delete button. */
    private static TextView deleteButtonOf(Activity home, String name) {
        showAllMedicines(home);
        List<View> cards = new ArrayList<>();
        // Cards sit inside nested lists, so the whole view tree is searched for them.
        findAll(home.findViewById(R.id.home_recyclerView), R.id.medicine_container, cards);
        for (View card : cards) {
            if (name.equals(((TextView) card.findViewById(R.id.med_name_textView)).getText().toString())) {
                card.performClick();
                settle(home);
                // The delete button is looked up from the card's parent, where it appears after
                // the card is expanded. An AssertionError follows when no card shows that name.
                return ((View) card.getParent()).findViewById(R.id.delete_medicine_button);
            }
        }
        throw new AssertionError("no card for " + name);
    }

    /**
     * Depth-first search that also checks the starting view itself.
     */
    private static void findAll(View view, int id, List<View> out) {
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    // ---- what the app stored before: the add form's medicines and the alarm screen's skips ----

    private static long in(int field, int amount) {
        // Offsets from the current time by a calendar field, for example in(Calendar.HOUR_OF_DAY,
        // 2) is two hours ahead and in(Calendar.MINUTE, 0) is now.
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    private Medicine save(String name, int intake, long time) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setDescription("Daily | Once a day");
        m.setIntake(intake);
        m.setFrequency(1);
        // The reminder's ids of -1 are left for saveMedicine to assign. Dose "2" and the fixed
        // description are what the list tests look for.
        m.setReminders(new ArrayList<>(Arrays.asList(new Reminder().populate(-1, -1, time, "2"))));
        db.saveMedicine(m);
        List<Medicine> all = db.getAllMedicines();
        // The saved medicine is taken as the last one in getAllMedicines, which is how its stored
        // id is learned.
        return all.get(all.size() - 1);
    }

    /** A skip recorded at the given time (the alarm screen records the current time). */
    private void skip(int medicineId, long time) {
        // A raw insert lets a test choose the skip time, since the alarm screen always records the
        // current time.
        db.getWritableDatabase().execSQL("INSERT INTO SKP_TBL (MED_ID, SKP_TIME) VALUES (?, ?)",
                new Object[]{medicineId, time});
        db.close();
    }
}
