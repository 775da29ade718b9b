/*
 * Holds one medicine's stored fields together with its dose reminders and repeat pattern. It is
 * Serializable so it can be passed as a whole. MedicineDatabase fills it and saves it, and
 * Reminder extends it so that a reminder carries the same name and id fields. findReminderFor asks
 * DoseScheduler for each reminder's next occurrence and picks the reminder due at a given instant.
 */
package bc.gn.app.pill.tracker.models;

import bc.gn.app.pill.tracker.scheduling.DoseScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Medicine implements Serializable {

    /**
     * -1 marks a medicine that has not been stored yet; MedicineDatabase.saveMedicine inserts a
     * new row for -1 and updates the row with this id otherwise.
     */
    private int id = -1;
    private String name;
    private String description;
    private List<Reminder> reminders;
    private int intake;
    /**
     * As findReminderFor reads it, 1 means weekly on the listed days, 2 means every other day and
     * any other value, including the default 0, means daily.
     */
    private int repeat = 0;
    private int frequency;
    /**
     * Filled only for weekly medicines; the database stores it as text such as "[2, 4]", and
     * setDaysFromJson reads it back into 2 and 4.
     */
    private List<Integer> days = null;
    private boolean enabled;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public int getIntake() {
        return intake;
    }

    public void setIntake(int intake) {
        this.intake = intake;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public List<Integer> getDays() {
        return days;
    }

    public void setDays(List<Integer> days) {
        this.days = days;
    }

    /**
     * Always replaces days with a new list before parsing, so the result is never null. On
     * malformed text the exception is printed and the list keeps the entries read before the
     * failure, which may be none.
     */
    public void setDaysFromJson(String djson) {
        days = new ArrayList<>();
        try {
            JSONArray daysJson = new JSONArray(djson);
            for (int i = 0; i < daysJson.length(); i++) {
                days.add(daysJson.getInt(i));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the reminder that should be triggered for the calendar instance supplied as parameter.
     */
    public Reminder findReminderFor(Calendar calendar) {
        // Calendar.compareTo compares instants, so a reminder matches only when its next
        // occurrence equals the given calendar to the millisecond. The matching reminder's time is
        // overwritten with that occurrence, so the object changes as a side effect. The method
        // returns null when no reminder is due then.
        Reminder result = null;
        for (Reminder reminder : reminders) {
            //if repeat is weekly
            if (getRepeat() == 1) {
                // A weekly reminder is tested once for each listed day, and the first day whose
                // next occurrence matches wins.
                for (Integer day : getDays()) {
                    Calendar nextTime;
                    nextTime = DoseScheduler.nextWeekdayTime(reminder.getTime(), day);
                    if (nextTime.compareTo(calendar) == 0) {
                        reminder.setTime(nextTime.getTimeInMillis());
                        result = reminder;
                        break;
                    }
                }
                if (result != null) break; //as below, the first reminder due then is kept
                continue; //a weekly reminder is due on its listed days only
            }
            Calendar nextTime;
            if (getRepeat() == 2) {
                nextTime = DoseScheduler.nextAlternateDayTime(reminder.getTime());
            } else {
                nextTime = DoseScheduler.nextDailyTime(reminder.getTime());
            }
            // An every-other-day or daily reminder has a single candidate time to test.
            if (nextTime.compareTo(calendar) == 0) {
                reminder.setTime(nextTime.getTimeInMillis());
                result = reminder;
                break;
            }
        }
        return result;
    }
}
