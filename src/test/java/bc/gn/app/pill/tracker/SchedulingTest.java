/*
 * Tests the dose scheduling helpers, the Reminder JSON form, EndlessScrollListener,
 * DayCheckContainer and FrequencyMapper. Times are built from the current clock, so the assertions
 * check relations: same hour and minute, after now, and within a given number of days. They do not
 * compare fixed dates. med and at build the inputs, and assertNext holds the shared checks on a
 * computed next dose.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import bc.gn.app.pill.tracker.customviews.DayCheckContainer;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.DbMigration;
import bc.gn.app.pill.tracker.scheduling.DoseScheduler;
import bc.gn.app.pill.tracker.scheduling.EndlessScrollListener;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;
import bc.gn.app.pill.tracker.utils.FrequencyMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * Builds a Medicine with one Reminder for each time given; the description is set to empty.
     */
    private static Medicine med(String name, int repeat, List<Integer> days, long... times) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setDescription("");
        m.setRepeat(repeat);
        m.setDays(days);
        List<Reminder> rems = new ArrayList<>();
        for (long t : times) rems.add(new Reminder().withTime(t));
        m.setReminders(rems);
        return m;
    }

    /**
     * Returns a shifted copy, so the base calendar is never changed.
     */
    private static Calendar at(Calendar base, int field, int amount) {
        Calendar c = (Calendar) base.clone();
        c.add(field, amount);
        return c;
    }

    // got must be at stored's time of day, after now, and no more than the given days ahead of now.
    private static void assertNext(String what, Calendar stored, Calendar got, Calendar now, int days) {
        assertEquals(what, stored.get(Calendar.HOUR_OF_DAY), got.get(Calendar.HOUR_OF_DAY));
        assertEquals(what, stored.get(Calendar.MINUTE), got.get(Calendar.MINUTE));
        assertTrue(what + " after now", got.after(now));
        // not after now plus days, so a result one period too late fails.
        assertTrue(what + " nearest", !got.after(at(now, Calendar.DAY_OF_MONTH, days)));
    }

    @Test
    public void upcomingHoldsTheNearestDoseAndOtherMedicinesDueThenAndStoresThem() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds are zeroed, so t falls on a whole minute.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long t = at(now, Calendar.HOUR_OF_DAY, 2).getTimeInMillis();
        Calendar dueDay = Calendar.getInstance();
        dueDay.setTimeInMillis(t);
        // The weekday after the due day, wrapping Saturday (7) to 1; Tuesday (3) gives 4.
        int otherDay = dueDay.get(Calendar.DAY_OF_WEEK) % 7 + 1;

        MedicineDatabase db = new MedicineDatabase(context, 2);
        // At t, A and B are due. C is an hour later, and W is on another weekday. So only A and B
        // should come back, in the order saved.
        db.saveMedicine(med("A", 0, null, t, t + 3 * 3600_000L));
        db.saveMedicine(med("B", 0, null, t));
        db.saveMedicine(med("C", 2, null, t + 3600_000L));
        db.saveMedicine(med("W", 1, Arrays.asList(otherDay), t)); // same hour, another weekday

        List<Reminder> upcoming = DoseScheduler.getUpcomingReminders(context);
        List<String> names = new ArrayList<>();
        for (Reminder r : upcoming) {
            names.add(r.getName());
            assertEquals(t, r.getTime());
        }
        assertEquals(Arrays.asList("A", "B"), names);

        // The upcoming list must also be saved in default preferences under current_rem. Parsing
        // it back must give the same entries.
        List<Reminder> stored = DbMigration.parseReminders(
                PreferenceManager.getDefaultSharedPreferences(context).getString("current_rem", ""));
        assertEquals(2, stored.size());
        assertEquals(upcoming.get(1).getId(), stored.get(1).getId());
    }

    @Test
    public void remindersPrintAsTheJsonArrayFromJsonReads() throws Exception {
        // By the assertion below, populate's arguments come back as reminder id, id, time and
        // dose. The name holds quotes and a comma to test escaping.
        Reminder r = new Reminder().populate(4, 9, 1700000000123L, "2.5");
        r.setName("Vit \"D\", 1000");
        r.setIntake(1);
        r.setFrequency(14);
        r.setSnoozeCount(2);
        // A list prints as its elements' toString inside brackets. Parsing the result as a
        // JSONArray shows each Reminder prints as a JSON object.
        JSONArray arr = new JSONArray(String.valueOf(Arrays.asList(r, new Reminder().withTime(5))));
        assertEquals(2, arr.length());
        Reminder back = new Reminder().fromJson(arr.getJSONObject(0));
        // The description is never set, so it must come back as null.
        assertEquals(Arrays.asList(4, 9, 1700000000123L, "2.5", "Vit \"D\", 1000", null, 1, 14, 2),
                Arrays.asList(back.getReminderId(), back.getId(), back.getTime(), back.getDose(),
                        back.getName(), back.getDescription(), back.getIntake(), back.getFrequency(),
                        back.getSnoozeCount()));
    }

    @Test
    public void dailyTimeMovesToItsNextOccurrence() {
        Calendar now = Calendar.getInstance();
        for (int minutes : new int[] {-60, 60}) { // passed today -> tomorrow; later today -> today
            // The stored date is moved three days back, so the result must roll forward and keep
            // only the time of day.
            Calendar stored = at(at(now, Calendar.MINUTE, minutes), Calendar.DAY_OF_MONTH, -3);
            Calendar got = DoseScheduler.nextDailyTime(stored.getTimeInMillis());
            assertNext("daily " + minutes, stored, got, now, 1);
        }
    }

    @Test
    public void weekdayTimeIsTheNextOccurrenceOfThatWeekday() {
        Calendar now = Calendar.getInstance();
        for (int minutes : new int[] {-1, 1}) {
            Calendar stored = at(at(now, Calendar.MINUTE, minutes), Calendar.DAY_OF_MONTH, -14);
            for (int day = 1; day <= 7; day++) { // earlier in the week, today (passed or not), later
                Calendar got = DoseScheduler.nextWeekdayTime(stored.getTimeInMillis(), day);
                assertEquals(day, got.get(Calendar.DAY_OF_WEEK));
                assertNext("weekday " + day + " " + minutes, stored, got, now, 7);
            }
        }
    }

    @Test
    public void alternateDayTimeKeepsEveryOtherDayFromTheStoredDate() {
        Calendar now = Calendar.getInstance();
        // Walks every gap from 0 to 400 days, with the time one minute before and one minute after
        // now.
        for (int daysAgo = 0; daysAgo <= 400; daysAgo++) // odd and even gaps, across weeks, months, years
            for (int minutes : new int[] {-1, 1}) {
                Calendar stored = at(at(now, Calendar.MINUTE, minutes), Calendar.DAY_OF_MONTH, -daysAgo);
                Calendar want = (Calendar) stored.clone();
                while (!want.after(now)) want.add(Calendar.DAY_OF_MONTH, 2);
                Calendar got = DoseScheduler.nextAlternateDayTime(stored.getTimeInMillis());
                assertEquals(daysAgo + " " + minutes, want.getTime(), got.getTime());
            }
    }

    @Test
    public void daysUntilNextCountsToTheNearestListedDayWrappingToNextWeek() {
        int today;
        int[] got = new int[128];
        // Repeats if the weekday changed while the results were being computed, so all 127 results
        // refer to the same day.
        do {
            today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Every nonempty set of weekdays, coded as a 7-bit mask from 1 to 127.
            for (int set = 1; set < 128; set++) got[set] = DoseScheduler.daysUntilNext(days(set));
        } while (today != Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        for (int set = 1; set < 128; set++) {
            int want = 7;
            // Gives 1 to 7 days ahead. With today 3: day 4 gives 1, day 2 gives 6, and day 3
            // itself gives 7, so a listed today counts as next week.
            for (int d : days(set)) want = Math.min(want, (d - today + 6) % 7 + 1);
            assertEquals(days(set) + " on " + today, want, got[set]);
        }
    }

    private static List<Integer> days(int set) {
        List<Integer> days = new ArrayList<>();
        // Bit d-1 marks day d; set 5 gives days 1 and 3.
        for (int d = 1; d <= 7; d++) if ((set & (1 << (d - 1))) != 0) days.add(d);
        return days;
    }

    @Test
    public void scrollLoadsOncePerGrowthNearTheEndAndRestartsWhenTheListShrinks() {
        // Shared with the layout manager override, so each scroll below sees the count and
        // position set just before it.
        final int[] state = new int[3]; // item count, last visible position, scroll number
        LinearLayoutManager lm = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override public int getItemCount() { return state[0]; }
            @Override public int findLastVisibleItemPosition() { return state[1]; }
        };
        final List<String> loads = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(lm) {
            @Override public void onLoadMore(int page, int total, RecyclerView view) {
                loads.add(state[2] + ": page " + page + " at " + total);
            }
        };
        // Pairs of item count and last visible position. With 25 items, 20 must not load, 21 must,
        // and 24 must not load again. The drop to 0 items must restart paging at 1.
        int[][] scrolls = {{25, 0}, {25, 20}, {25, 21}, {25, 24}, {50, 24}, {50, 45}, {50, 46},
                {0, 0}, {25, 21}};
        for (state[2] = 0; state[2] < scrolls.length; state[2]++) {
            state[0] = scrolls[state[2]][0];
            state[1] = scrolls[state[2]][1];
            // Only a downward scroll (dy 1) is fed in; the RecyclerView argument is null.
            listener.onScrolled(null, 0, 1);
        }
        assertEquals(Arrays.asList("2: page 1 at 25", "6: page 2 at 50", "8: page 1 at 25"), loads);
    }

    @Test
    public void dayCheckContainerGivesTheTickedDaysInOrder() {
        Context context = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The form is inflated with a themed context so its custom views can read theme
        // attributes.
        ViewGroup form = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_add_medicine, null);
        DayCheckContainer container = (DayCheckContainer) form.findViewById(R.id.day_check_container);
        for (int id : new int[] {R.id.sunday_checkbox, R.id.tuesday_checkbox, R.id.saturday_checkbox})
            ((ViewGroup) form.findViewById(id)).getChildAt(0).performClick();
        assertEquals(Arrays.asList(1, 3, 7), container.getCheckedDays());
        // Every day, including the last, is followed by the separator.
        assertEquals("Sun | Tue | Sat | ", container.getStringFormattedCheckedDays());
    }

    @Test
    public void frequencyPositionsMapToScheduleKindAndHours() {
        int[] kinds = new int[21];
        int[] hours = new int[21];
        for (int p = 0; p <= 20; p++) {
            kinds[p] = FrequencyMapper.scheduleType(p);
            hours[p] = FrequencyMapper.intervalHours(p);
        }
        assertEquals(0, kinds[0]);
        assertEquals(FrequencyMapper.CUSTOM_TIMES, kinds[1]);
        assertEquals(FrequencyMapper.CUSTOM_TIMES, kinds[12]);
        assertEquals(FrequencyMapper.FIXED_INTERVAL, kinds[13]);
        assertEquals(FrequencyMapper.FIXED_INTERVAL, kinds[19]);
        // Positions 12 to 20. Positions 13 to 19 give 1, 2, 3, 4, 6, 8 and 12 hours; positions 12
        // and 20 give 0.
        assertEquals("[0, 1, 2, 3, 4, 6, 8, 12, 0]", Arrays.toString(Arrays.copyOfRange(hours, 12, 21)));
    }
}
