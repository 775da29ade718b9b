/*
 * Bundles a list of medicines or reminders with a filter code that selects the heading a list
 * shows. Both getters return an empty list instead of null.
 */
package bc.gn.app.pill.tracker.models;

import java.util.ArrayList;
import java.util.List;

public class MedicineGroup {
    private List<Medicine> medicines;
    private List<Reminder> reminders;
    private int filter;

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    /**
     * Filters 1 and 2 count reminders through the field, not the getter, so setReminders must have
     * been called first. The count only chooses between the singular and plural heading; any other
     * filter gives the fixed "All Medicines".
     */
    public String getTitle() {
        String title;
        switch (filter) {
            case 1:
                title = reminders.size() == 1 ? "Upcoming Medicine" : "Upcoming Medicines";
                break;
            case 2:
                title = reminders.size() == 1 ? "Snoozed Medicine" : "Snoozed Medicines";
                break;
            default:
                title = "All Medicines";
                break;
        }
        return title;
    }

    public List<Reminder> getReminders() {
        // The empty list is created anew on each call and not stored, so anything added to it is
        // lost.
        if (reminders == null) return new ArrayList<>();
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public List<Medicine> getMedicines() {
        if (medicines == null) return new ArrayList<>();
        return medicines;
    }

    public void setMedicines(List<Medicine> medicines) {
        this.medicines = medicines;
    }
}
