/*
 * Models a single dose reminder: a row id, a time in epoch milliseconds, a dose string and a
 * snooze count. It extends Medicine so that the inherited id serves as the medicine id and the
 * name and description travel with it. toString and fromJson write and read the same JSON keys,
 * which lets a snoozed list be saved as text and rebuilt later.
 */
package bc.gn.app.pill.tracker.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reminder extends Medicine implements Serializable {
    /**
     * -1, set in the constructor, marks a reminder with no row yet; saveReminder inserts in that
     * case and updates the row with this id otherwise.
     */
    private int reminderId;
    private long time;
    /**
     * The dose is text and defaults to "1" when nothing sets it.
     */
    private String dose = "1";
    private int snoozeCount = 0;

    public Reminder() {
        reminderId = -1;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    /**
     * Reads the inherited Medicine id; a reminder has no separate medicine-id field.
     */
    public Integer getMedicineId() {
        return getId();
    }

    public void setMedicineId(int medicineId) {
        setId(medicineId);
    }

    //@return time in milliseconds since january 1 1970
    public long getTime() {
        return time;
    }

    /**
     * @param time the time in milliseconds as a value to be set to this reminder
     *             eg: Calendar.getInstance().getTimeInMillis()
     */
    public void setTime(long time) {
        this.time = time;
    }

    public String getDose() {
        return dose;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    /**
     * Sets the time and returns this object itself rather than a copy, so calls can be chained.
     */
    public Reminder withTime(long time) {
        setTime(time);
        return this;
    }

    public int getSnoozeCount() {
        return snoozeCount;
    }

    public void setSnoozeCount(int snoozeCount) {
        this.snoozeCount = snoozeCount;
    }

    /**
     * Sets only the two ids, the time and the dose; the snooze count and the inherited fields keep
     * their current values.
     */
    public Reminder populate(int reminderId, int medicineId, long time, String dose) {
        setReminderId(reminderId);
        setId(medicineId);
        setTime(time);
        setDose(dose);
        return this;
    }

    /**
     * Fills this object in place and returns it. dose and time are required, so a missing key
     * throws and the method returns null. Every other key is optional, and isNull treats an absent
     * key the same as a JSON null.
     */
    public Reminder fromJson(JSONObject snoozedJson) {
        try {
            if (!snoozedJson.isNull("reminderId"))
                setReminderId(snoozedJson.getInt("reminderId"));
            setDose(snoozedJson.getString("dose"));
            setTime(snoozedJson.getLong("time"));
            if (!snoozedJson.isNull("snoozeCount"))
                setSnoozeCount(snoozedJson.getInt("snoozeCount"));
            if (!snoozedJson.isNull("name"))
                setName(snoozedJson.getString("name"));
            if (!snoozedJson.isNull("description"))
                setDescription(snoozedJson.getString("description"));
            if (!snoozedJson.isNull("intake"))
                setIntake(snoozedJson.getInt("intake"));
            if (!snoozedJson.isNull("frequency"))
                setFrequency(snoozedJson.getInt("frequency"));
            if (!snoozedJson.isNull("id"))
                setId(snoozedJson.getInt("id"));
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
        return this;
    }

    /**
     * The JSON object that fromJson reads, so a list of reminders prints as a JSON array.
     */
    @Override
    public String toString() {
        // org.json's put drops a key whose value is null, so an unset name or description is left
        // out, and fromJson's isNull checks skip it on the way back.
        JSONObject json = new JSONObject();
        try {
            json.put("reminderId", getReminderId());
            json.put("dose", getDose());
            json.put("time", getTime());
            json.put("snoozeCount", getSnoozeCount());
            json.put("name", getName());
            json.put("description", getDescription());
            json.put("intake", getIntake());
            json.put("frequency", getFrequency());
            json.put("id", getId());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json.toString();
    }
}
