package bc.gn.app.pill.tracker.scheduling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class to determine the next reminder
 */

public class DoseScheduler {

    /**
     * Returns null when no medicine has a reminder strictly after the current moment.
     */
    public static Reminder getNextReminder(Context context)
    {
        // Get all medicines from database
        MedicineDatabase db = new MedicineDatabase(context, 2);

        // Find the medicine with the earliest dose
        return findNext(db.getAllMedicines());
    }

    /**
     * The earliest candidate is threaded through each medicine's finder. Repeat values other than
     * 0, 1 and 2 match no case, so those medicines never produce a reminder.
     */
    private static Reminder findNext(List<Medicine> meds)
    {
        // Get current time
        Calendar current = Calendar.getInstance();
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        Reminder nDose = null; // Holds the next dose

        for (Medicine m : meds)
        {
            switch (m.getRepeat()){
                case 0: nDose = findNextDaily(m, nDose); break; // Daily
                case 1: nDose = findNextWeekly(m, nDose); break; // Weekly
                case 2: nDose = findNextEveryOtherDay(m, nDose); break; // Every other day
            }
        }
        return nDose;
    }

    // Finds next dose for a weekly medicine, returns the earlier of times
    private static Reminder findNextWeekly(Medicine m, Reminder nDose)
    {
        // Get current time
        Calendar current = Calendar.getInstance();

        // Each reminder yields one candidate per listed weekday, and the earliest future one wins.
        List<Reminder> reminders = m.getReminders();
        for (Reminder r : reminders)
        {
            List<Integer> days = m.getDays();
            Calendar nextTime = null;
            for (Integer day : days)
            {
                nextTime = nextWeekdayTime(r.getTime(), day);
                if (!nextTime.after(current)) continue;
                if (nDose != null){
                    Calendar temp = Calendar.getInstance();
                    temp.setTimeInMillis(nDose.getTime());
                    if (nextTime.before(temp))
                    {
                        // An earlier candidate overwrites the passed-in nDose in place rather than
                        // replacing it, so the caller's object changes too.
                        nDose.setReminderId(r.getReminderId());
                        nDose.setDose(r.getDose());
                        nDose.setTime(nextTime.getTimeInMillis());
                        copyFromMedicine(nDose, m);
                    }
                    continue;
                }
                nDose = new Reminder();
                nDose.setReminderId(r.getReminderId());
                nDose.setDose(r.getDose());
                nDose.setTime(nextTime.getTimeInMillis());
                copyFromMedicine(nDose, m);
            }
        }
        return nDose;
    }

    // Finds next dose for a daily medicine, returns the earlier of times
    private static Reminder findNextDaily(Medicine m, Reminder nDose)
    {
        // Get current time
        Calendar current = Calendar.getInstance();

        List<Reminder> reminders = m.getReminders();
        for (Reminder r : reminders)
        {
            Calendar nextTime = nextDailyTime(r.getTime());
            // A time equal to now counts as passed, as in the other finders; only strictly later
            // times compete.
            if (!nextTime.after(current)) continue;
            if (nDose != null){
                Calendar temp = Calendar.getInstance();
                temp.setTimeInMillis(nDose.getTime());
                if (nextTime.before(temp))
                {
                    nDose.setReminderId(r.getReminderId());
                    nDose.setDose(r.getDose());
                    nDose.setTime(nextTime.getTimeInMillis());
                    copyFromMedicine(nDose, m);
                }
                continue;
            }
            nDose = new Reminder();
            nDose.setReminderId(r.getReminderId());
            nDose.setDose(r.getDose());
            nDose.setTime(nextTime.getTimeInMillis());
            copyFromMedicine(nDose, m);
        }
        return nDose;
    }

    // Finds next dose for a every-other-day medicine, returns the earlier of times
    private static Reminder findNextEveryOtherDay(Medicine m, Reminder nDose)
    {
        // Get current time
        Calendar current = Calendar.getInstance();

        List<Reminder> reminders = m.getReminders();
        for (Reminder r : reminders)
        {
            Calendar nextTime = nextAlternateDayTime(r.getTime());
            if (!nextTime.after(current)) continue;
            if (nDose != null){
                Calendar temp = Calendar.getInstance();
                temp.setTimeInMillis(nDose.getTime());
                if (nextTime.before(temp))
                {
                    nDose.setReminderId(r.getReminderId());
                    nDose.setDose(r.getDose());
                    nDose.setTime(nextTime.getTimeInMillis());
                    copyFromMedicine(nDose, m);
                }
                continue;
            }
            nDose = new Reminder();
            nDose.setReminderId(r.getReminderId());
            nDose.setDose(r.getDose());
            nDose.setTime(nextTime.getTimeInMillis());
            copyFromMedicine(nDose, m);
        }
        return nDose;
    }

    // Copies properties from the medicine object to be displayed in reminder
    private static void copyFromMedicine(final Reminder r, final Medicine m)
    {
        r.setMedicineId(m.getId());
        r.setName(m.getName());
        r.setDescription(m.getDescription());
        r.setIntake(m.getIntake());
        r.setFrequency(m.getFrequency());
        r.setRepeat(m.getRepeat());
        r.setDays(m.getDays());
    }

    // Calculates the days left to take medicine for weekly repeat
    // Parameter 'days' is a list of numbers of weekdays (1,2,3,4,5,6,7)
    public static int daysUntilNext(List<Integer> days)
    {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        int currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // days must be non-empty, or get(0) throws. The nearest day is found only if the list is
        // ascending, because the first later day is taken and the wrap falls back to the first
        // entry.
        int next = days.get(0);
        for (Integer day : days)
            if (day > currentWeekDay) {
                next = day;
                break;
            }

        if (next > currentWeekDay)
            return next - currentWeekDay;
        // No later day this week, so wrap. E.g. today Thursday (5) with days [2, 4] gives 7 - 5 +
        // 2 = 4. If today is the only day, the result is 7, never 0.
        return 7 - currentWeekDay + next;
    }

    // Finds the closest reminder along with the reminders other medicines have for its time
    public static List<Reminder> getUpcomingReminders(Context context)
    {
        // Retrieve the medicines
        MedicineDatabase db = new MedicineDatabase(context, 2);
        List<Medicine> medicines = db.getAllMedicines();

        // Holder for reminders
        List<Reminder> reminders = new ArrayList<>();

        // Get the closest next reminder
        Reminder closest = findNext(medicines);
        if (closest == null) return reminders; // If there is no alarm yet, return the empty list
        reminders.add(closest);

        // Get the time of the next closest reminder
        Calendar closestTime = Calendar.getInstance();
        closestTime.setTimeInMillis(closest.getTime());

        // Iterate through the other medicines
        for (Medicine med : medicines) {

            // The closest reminder's medicine is skipped. Each other medicine adds at most the one
            // reminder findReminderFor returns for that time.
            if (med.getId() == closest.getMedicineId()) continue;

            Reminder next = med.findReminderFor(closestTime);
            if (next != null) {
                copyFromMedicine(next, med);
                reminders.add(next);
            }
        }

        if (!reminders.isEmpty())
        {
            // Store in shared preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores the list's string form under "current_rem", replacing the previous value.
            sp.edit().putString("current_rem", String.valueOf(reminders)).apply();
        }
        return reminders;
    }

    /**
     * A future stored time is returned unchanged. A past one keeps its time of day and moves to
     * today, or to tomorrow if that has passed. E.g. saved 08:00 on an earlier day with now 09:30
     * gives 08:00 tomorrow.
     */
    public static Calendar nextDailyTime(long time)
    {
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(time);

        Calendar current = Calendar.getInstance();

        if (saved.before(current))
        {
            saved.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
            saved.set(Calendar.MONTH, current.get(Calendar.MONTH));
            saved.set(Calendar.YEAR, current.get(Calendar.YEAR));

            // If the time has already passed today, move to tomorrow
            if (saved.before(current))
                saved.add(Calendar.DAY_OF_MONTH, 1);
        }
        return saved;
    }

    /**
     * When weekDay is another day, the date is shifted by weekDay minus today's weekday, keeping
     * the stored time of day; a time that has already passed moves on to next week.
     */
    public static Calendar nextWeekdayTime(long time, int weekDay)
    {
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(time);

        Calendar current = Calendar.getInstance();
        int currentDay = current.get(Calendar.DAY_OF_WEEK);

        if (weekDay == currentDay)
        {
            if (saved.get(Calendar.YEAR) < saved.get(Calendar.YEAR))
                saved.set(Calendar.YEAR, current.get(Calendar.YEAR));

            if (saved.get(Calendar.MONTH) != current.get(Calendar.MONTH))
            {
                saved.set(Calendar.MONTH, current.get(Calendar.MONTH));
                saved.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
            }

            if (saved.get(Calendar.DAY_OF_YEAR) < current.get(Calendar.DAY_OF_YEAR))
                saved.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));

            if (saved.get(Calendar.DAY_OF_WEEK) == weekDay)
            {
                if (saved.after(current))
                    return saved; // Return the time later in the day with the same day
            }

        }

        int difference = weekDay - currentDay;
        saved.set(Calendar.YEAR, current.get(Calendar.YEAR));
        saved.set(Calendar.MONTH, current.get(Calendar.MONTH));
        saved.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
        // E.g. today Tuesday (3) and weekDay Friday (6): difference 3, so Friday of this week at
        // the stored time.
        saved.add(Calendar.DAY_OF_MONTH, difference);
        if (!saved.after(current)) saved.add(Calendar.DAY_OF_MONTH, 7);

        return saved;
    }

    /**
     * A future stored time is returned unchanged. For a past one, the gap is counted in whole
     * calendar days from the stored date to today. An odd gap means tomorrow; an even gap means
     * today if the time is still ahead, otherwise two days on.
     */
    public static Calendar nextAlternateDayTime(long time)
    {
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(time);

        Calendar current = Calendar.getInstance();

        if (saved.before(current))
        {
            // Local dates as days since the epoch, so the gap runs across weeks, months and years.
            // E.g. saved Friday, today Monday ten days on: 10, even, so today or Wednesday.
            long savedDay = TimeUnit.MILLISECONDS.toDays(saved.getTimeInMillis()
                    + saved.get(Calendar.ZONE_OFFSET) + saved.get(Calendar.DST_OFFSET));
            long currentDay = TimeUnit.MILLISECONDS.toDays(current.getTimeInMillis()
                    + current.get(Calendar.ZONE_OFFSET) + current.get(Calendar.DST_OFFSET));
            long difference = currentDay - savedDay;

            if (difference != 0 && difference % 2 != 0)
            {
                saved.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
                saved.set(Calendar.MONTH, current.get(Calendar.MONTH));
                saved.set(Calendar.YEAR, current.get(Calendar.YEAR));

                // Odd number of days passed, the next dose is tomorrow
                saved.add(Calendar.DAY_OF_MONTH, 1);
            }
            else{
                saved.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
                saved.set(Calendar.MONTH, current.get(Calendar.MONTH));
                saved.set(Calendar.YEAR, current.get(Calendar.YEAR));

                // If the time has already passed today, move two days ahead
                if (saved.before(current))
                    saved.add(Calendar.DAY_OF_MONTH, 2);
            }
        }
        return saved;
    }
}
