/*
 * Binds a list of reminders, which may hold null, into identical one-row views showing name, time,
 * dose and whether to take the dose before or after food. The constructor keeps the caller's list
 * itself, so later changes to it appear after a notify call.
 */
package bc.gn.app.pill.tracker.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.models.Reminder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Read-only rows of reminders (upcoming, snoozed or due now). A null entry is the "no upcoming
 * medicine" row.
 */
public class ReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Reminder> reminders;

    public ReminderListAdapter(Context context, List<Reminder> reminders) {
        this.context = context;
        this.reminders = reminders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.adapter_upcoming_reminder, parent, false);
        // There is only one view type, so the cast to ReminderRowHolder in onBindViewHolder always
        // holds.
        return new ReminderRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ReminderRowHolder) holder).bind(reminders.get(position));
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    private static class ReminderRowHolder extends RecyclerView.ViewHolder {

        private TextView nameView, timeView, doseView, intakeView;

        ReminderRowHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.upcoming_name_textView);
            timeView = itemView.findViewById(R.id.upcoming_time_textView);
            doseView = itemView.findViewById(R.id.upcoming_dose_textView);
            intakeView = itemView.findViewById(R.id.upcoming_intake_textView);
        }

        void bind(Reminder reminder) {
            // Visibility is set both ways because holders are reused: a row that last showed the
            // null placeholder must show its details again when it is bound to a real reminder.
            int detailVisibility = reminder == null ? View.GONE : View.VISIBLE;
            timeView.setVisibility(detailVisibility);
            doseView.setVisibility(detailVisibility);
            intakeView.setVisibility(detailVisibility);
            if (reminder == null) {
                nameView.setText("No upcoming medicine");
                return;
            }
            nameView.setText(reminder.getName());
            // Twelve-hour clock with AM/PM; for example, a time at 20:00 reads 08:00 PM.
            timeView.setText(new SimpleDateFormat("hh:mm a").format(new Date(reminder.getTime())));
            doseView.setText("Dose: " + reminder.getDose());
            // Intake 0 means before food; any other value reads as after food.
            intakeView.setText(reminder.getIntake() == 0 ? "Before food." : "After food.");
        }
    }
}
