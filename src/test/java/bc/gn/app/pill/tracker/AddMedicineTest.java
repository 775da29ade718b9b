/*
 * Robolectric tests that walk through the real home and form screens as a user would: opening the
 * form from the add button or from a card's edit button, filling in fields and saving. Each test
 * then checks what MedicineDatabase holds, which toast showed, where the AlarmManager alarm lands
 * and which screen started next. setUp makes background tasks run at once so that saving finishes
 * before the asserts. Fixture medicines are written straight to the database, and hours() turns
 * saved reminder times into hours of the day.
 */
package bc.gn.app.pill.tracker;

import static bc.gn.app.pill.tracker.Screens.nextStarted;
import static bc.gn.app.pill.tracker.Screens.open;
import static bc.gn.app.pill.tracker.Screens.openHome;
import static bc.gn.app.pill.tracker.Screens.settle;
import static bc.gn.app.pill.tracker.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import bc.gn.app.pill.tracker.activities.AddReminderActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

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
import org.robolectric.shadows.ShadowToast;

/** Adding a medicine through the form, and editing a saved one. */
@RunWith(RobolectricTestRunner.class)
public class AddMedicineTest {

    private Context app;
    private MedicineDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new MedicineDatabase(app, 2);
        // Runs each AsyncTask inline, so a save's background work is done by the time performClick
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void addSavesTheMedicineSetsTheNextAlarmAndReturnsHome() {
        Activity home = openHome(null);
        home.findViewById(R.id.add_medicine_fab).performClick();
        ActivityController<AddReminderActivity> opened = Robolectric.buildActivity(AddReminderActivity.class, nextStarted(home)).setup();
        Activity form = opened.get();
        List<Runnable> scheduling = new ArrayList<>();
        // Queues the background work instead of running it, to prove that it still completes after
        // the form is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(scheduling::add);
        ((EditText) form.findViewById(R.id.med_name_editText)).setText("  Aspirin ");
        form.findViewById(R.id.after_food_radioButton).performClick();
        ((Spinner) form.findViewById(R.id.freq_spinner)).setSelection(2);
        // Frequency position 2 is twice a day; after settling, the form lists 08:00 AM and 08:00
        // PM as its default times.
        settle(form);
        assertTrue(texts(form.findViewById(R.id.reminder_recyclerView)).containsAll(Arrays.asList("08:00 AM", "08:00 PM")));
        form.findViewById(R.id.save_reminder_button).performClick();
        settle(form);

        assertEquals("Reminders saved.", ShadowToast.getTextOfLatestToast());
        // The alarm is set in the background after the closed form is gone.
        opened.pause().stop().destroy();
        scheduling.forEach(Runnable::run);
        List<Medicine> saved = db.getAllMedicines();
        assertEquals(1, saved.size());
        Medicine m = saved.get(0);
        // The form was given the name with spaces around it, so this shows that the name is
        // trimmed on save.
        assertEquals("Aspirin", m.getName());
        // Intake 1 comes from the after-food radio button.
        assertEquals(1, m.getIntake());
        assertEquals(2, m.getFrequency());
        assertEquals("Daily | Twice a day", m.getDescription());
        assertEquals(Arrays.asList(8, 20), hours(m));

        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        int hour = next.get(Calendar.HOUR_OF_DAY);
        // Expected next dose: before 08:00 it is today at 8, and before 20:00 it is today at 20.
        // Otherwise the hour is 32, which the lenient Calendar rolls to 08:00 tomorrow; run at
        // 21:15, the test expects 08:00 the next day.
        next.set(Calendar.HOUR_OF_DAY, hour < 8 ? 8 : hour < 20 ? 20 : 32);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(next.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // The form closes, and HomeActivity is the screen started next.
        assertTrue(form.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    @Test
    public void saveRefusesAMissingDayFrequencyNameOrTimeInThatOrder() {
        Activity form = openForm();
        ((Spinner) form.findViewById(R.id.repeat_spinner)).setSelection(1);
        // Repeat position 1 asks for specific days and reveals the day picker, so the first
        // failing check is the empty choice of days.
        settle(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.days_picker).getVisibility());
        View save = form.findViewById(R.id.save_reminder_button);
        save.performClick();
        assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) form.findViewById(R.id.monday_checkbox)).getChildAt(0).performClick();
        // The day view is a container whose first child takes the click; with Monday chosen, the
        // next missing item is the frequency.
        save.performClick();
        assertEquals("Please select reminder frequency.", ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.freq_spinner)).setSelection(16);
        settle(form);
        ((EditText) form.findViewById(R.id.med_name_editText)).setText("   ");
        // A name made only of spaces counts as missing, and it is reported as a field error rather
        // than a toast.
        save.performClick();
        assertEquals("Enter medicine name", ((EditText) form.findViewById(R.id.med_name_editText)).getError().toString());

        ((EditText) form.findViewById(R.id.med_name_editText)).setText("Aspirin");
        save.performClick();
        // The hourly choice needs a start time, which has not been picked yet.
        assertEquals("Reminder time not set.", ShadowToast.getTextOfLatestToast());

        // Every refusal leaves the database empty and the form open.
        assertTrue(db.getAllMedicines().isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void hourlyScheduleRunsFromTheStartTimeToTheChosenStopTime() {
        Activity form = openForm();
        ((EditText) form.findViewById(R.id.med_name_editText)).setText("Aspirin");
        ((Spinner) form.findViewById(R.id.repeat_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.freq_spinner)).setSelection(16);
        settle(form);
        ((ViewGroup) form.findViewById(R.id.monday_checkbox)).getChildAt(0).performClick();
        ((ViewGroup) form.findViewById(R.id.wednesday_checkbox)).getChildAt(0).performClick();

        form.findViewById(R.id.starting_time_container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 08:00 and pressing the dialog's positive button is what sets the hourly start.
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(form);
        assertEquals("08:00 AM", ((TextView) form.findViewById(R.id.hourly_start_time_textView)).getText().toString());
        Spinner stop = form.findViewById(R.id.stop_time_spinner);
        // After an 08:00 start, the stop spinner offers five times with 04:00 AM preselected;
        // position 2 is 08:00 PM.
        assertEquals(5, stop.getCount());
        assertEquals("04:00 AM", stop.getSelectedItem());

        ((EditText) form.findViewById(R.id.hourly_dose_editText)).setText("2");
        stop.setSelection(2);
        assertEquals("08:00 PM", stop.getSelectedItem());
        form.findViewById(R.id.save_reminder_button).performClick();
        settle(form);

        Medicine m = db.getAllMedicines().get(0);
        // From 08:00 to 20:00 every four hours gives four doses: 8, 12, 16 and 20.
        assertEquals(Arrays.asList(8, 12, 16, 20), hours(m));
        for (Reminder r : m.getReminders()) assertEquals("2", r.getDose());
        for (Reminder r : m.getReminders()) assertEquals(0, r.getTime() % 60000); // whole minutes
        // Days are stored as Calendar day numbers, in which Monday is 2 and Wednesday is 4.
        assertEquals(Arrays.asList(2, 4), m.getDays());
        assertEquals("Mon | Wed | Every 4 hours", m.getDescription());
    }

    @Test
    public void editOpensTheFilledFormAndSaveUpdatesTheSameMedicine() {
        // Fixture with frequency 2 (twice a day) and repeat 2, which the saved description shows
        // as alternate days.
        int id = saveMedicine("Aspirin", 2, 2, 8, 20);

        Activity form = openEditFor(openHome(null));
        EditText name = form.findViewById(R.id.med_name_editText);
        assertEquals("Aspirin", name.getText().toString());
        assertTrue(((RadioButton) form.findViewById(R.id.after_food_radioButton)).isChecked());
        assertEquals(2, ((Spinner) form.findViewById(R.id.freq_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) form.findViewById(R.id.repeat_spinner)).getSelectedItemPosition());
        List<String> times = texts(form.findViewById(R.id.reminder_recyclerView));
        // The edit form lists both times and the dose 2 taken from the saved reminders.
        assertTrue(times.toString(), times.containsAll(Arrays.asList("08:00 AM", "08:00 PM", "2")));

        name.setText("Aspirin Forte");
        form.findViewById(R.id.save_reminder_button).performClick();
        settle(form);

        List<Medicine> saved = db.getAllMedicines();
        assertEquals(1, saved.size());
        Medicine m = saved.get(0);
        // Same id and still one row: editing updates the medicine instead of adding a new one.
        assertEquals(id, m.getId());
        assertEquals("Aspirin Forte", m.getName());
        // The description is rebuilt from the form on save, even though the fixture stored it
        // empty.
        assertEquals("Alternate Days | Twice a day", m.getDescription());
        assertEquals(Arrays.asList(8, 20), hours(m));
        assertEquals("2", m.getReminders().get(0).getDose());
        assertEquals(HomeActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    @Test
    public void editOfAnHourlyMedicineKeepsItsStartDoseAndStopTime() {
        // Frequency 16 with four doses from 8 to 20; the form must recover the start, the dose and
        // the stop time from these reminders alone.
        saveMedicine("Aspirin", 16, 0, 8, 12, 16, 20);

        Activity form = openEditFor(openHome(null));
        assertEquals("08:00 AM", ((TextView) form.findViewById(R.id.hourly_start_time_textView)).getText().toString());
        assertEquals("2", ((EditText) form.findViewById(R.id.hourly_dose_editText)).getText().toString());
        assertEquals("08:00 PM", ((Spinner) form.findViewById(R.id.stop_time_spinner)).getSelectedItem());
        form.findViewById(R.id.save_reminder_button).performClick();
        settle(form);

        Medicine m = db.getAllMedicines().get(0);
        assertEquals(Arrays.asList(8, 12, 16, 20), hours(m));
        assertEquals("2", m.getReminders().get(3).getDose());
    }

    // ---- how a user gets there ----

    /** Opens the home screen and taps its add button. */
    private Activity openForm() {
        Activity home = openHome(null);
        home.findViewById(R.id.add_medicine_fab).performClick();
        return open(home, AddReminderActivity.class);
    }

    /** Expands the only medicine card on the home list and taps its edit button. */
    private Activity openEditFor(Activity home) {
        RecyclerView list = home.findViewById(R.id.home_recyclerView);
        // The all-medicines section is last on the home list, so scrolling to the end brings the
        // medicine card into view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(home);
        // Tapping the card expands it, which reveals the edit button.
        home.findViewById(R.id.medicine_container).performClick();
        settle(home);
        home.findViewById(R.id.edit_medicine_button).performClick();
        return open(home, AddReminderActivity.class);
    }

    // ---- what a user saved before ----

    private int saveMedicine(String name, int frequency, int repeat, int... hours) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setDescription("");
        m.setIntake(1);
        m.setFrequency(frequency);
        m.setRepeat(repeat);
        List<Reminder> reminders = new ArrayList<>();
        for (int h : hours) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, 0);
            reminders.add(new Reminder().populate(-1, -1, c.getTimeInMillis(), "2"));
        }
        m.setReminders(reminders);
        db.saveMedicine(m);
        return db.getAllMedicines().get(0).getId();
    }

    private static List<Integer> hours(Medicine m) {
        List<Integer> out = new ArrayList<>();
        for (Reminder r : m.getReminders()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(r.getTime());
            out.add(c.get(Calendar.HOUR_OF_DAY));
            // Also checks that each time falls exactly on the hour.
            assertEquals(0, c.get(Calendar.MINUTE));
        }
        return out;
    }
}
