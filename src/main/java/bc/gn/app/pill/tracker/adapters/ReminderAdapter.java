/*
 * Edits a list of reminders in place. Each row shows a reminder's time and dose: a tap on the time
 * opens a 12-hour TimePickerDialog, and typing in the dose field writes the text straight into the
 * Reminder. Each ReminderViewHolder keeps the whole list, so TimeSetListener can accept a new time
 * only when it is later than the previous reminder's. The holder's calendar, hour and minute
 * fields are shared between bind, the time click listener and TimeSetListener, so bind must run
 * before either listener fires.
 */
package bc.gn.app.pill.tracker.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.models.Reminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Reminder> reminders;

    public ReminderAdapter(Context context, List<Reminder> reminders){
        this.context = context;
        this.reminders = reminders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_reminder, parent, false);
        // Each holder receives the list so the time check can find the neighbouring reminder.
        return new ReminderViewHolder(context, reminders, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReminderViewHolder viewHolder = (ReminderViewHolder)holder;
        viewHolder.bind(reminders.get(position));
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    private static class ReminderViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private Reminder reminder;
        private TextView timeView;
        private EditText doseEdit;
        private FrameLayout doseContainer;
        private List<Reminder> reminders;
        private Calendar calendar;
        private int hour, minute;

        ReminderViewHolder(Context context, List<Reminder> alarms, View itemView) {
            super(itemView);
            this.context = context;
            this.reminders = alarms;
            timeView = itemView.findViewById(R.id.rem_time_textView);
            doseContainer = itemView.findViewById(R.id.rem_dose_container);
            doseEdit = itemView.findViewById(R.id.rem_dose_editText);
        }

        void bind(final Reminder reminder){
            this.reminder = reminder;

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            timeView.setText(sdf.format(new Date(this.reminder.getTime())));
            // An empty stored dose is shown as 1, while a stored value is shown unchanged.
            doseEdit.setText("");
            if(this.reminder.getDose().equals("")){
                doseEdit.append("1");
            }else{
                doseEdit.append(this.reminder.getDose());
            }

            // hour and minute are seeded from the stored time; the calendar keeps the stored date,
            // so a picked time changes only the hour and minute on that date.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.reminder.getTime());
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The false flag gives a 12-hour picker, which opens at the last accepted time
                    // or the stored one.
                    new TimePickerDialog(context, new TimeSetListener(reminder),
                            hour, minute,false).show();
                }
            });

            doseContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doseEdit.requestFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(doseEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // A new watcher is added on each bind, so a recycled holder collects several, and all
            // of them write to ReminderViewHolder.this.reminder, which bind has just pointed at
            // the new reminder. Because of this, the setText("") above can write "1" into the
            // newly bound reminder before the append writes its own dose back.
            doseEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Clearing the field stores "1"; any other text, such as "2", is stored as
                    // typed, with no number check.
                    if(charSequence.length() == 0){
                        ReminderViewHolder.this.reminder.setDose("1");
                    }else{
                        ReminderViewHolder.this.reminder.setDose(String.valueOf(charSequence));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

            private Reminder reminder;

            TimeSetListener(Reminder reminder){
                this.reminder = reminder;
            }

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                // Updated first so the picker reopens at this time; restored below when the time
                // is refused.
                hour = hourOfDay;
                minute = minuteOfHour;
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minuteOfHour);
                // Seconds and milliseconds are zeroed, so picking the same minute as the previous
                // reminder counts as not later and is refused.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // indexOf matches by equals and gives -1 once the reminder is no longer in the
                // list; then neither branch runs and nothing is stored.
                int pos = reminders.indexOf(reminder);
                // The first reminder accepts any time.
                if (pos == 0){
                    timeView.setText(new SimpleDateFormat("hh:mm a").format(calendar.getTime()));
                    reminder.setTime(calendar.getTimeInMillis());
                }
                else if(pos > 0){
                    Reminder prevReminder = reminders.get(pos - 1);
                    Calendar lastReminder = Calendar.getInstance();
                    lastReminder.setTimeInMillis(prevReminder.getTime());
                    // Only strictly later times pass, and the dates are compared too: with the
                    // previous reminder at 08:00, picking 08:00 or 07:30 on the same date is
                    // refused. Only the previous entry is checked, not the next one.
                    if(calendar.after(lastReminder)){
                        timeView.setText(new SimpleDateFormat("hh:mm a").format(calendar.getTime()));
                        reminder.setTime(calendar.getTimeInMillis());
                    }else{
                        Toast.makeText(context, "Please select a time greater than previous time",
                                Toast.LENGTH_LONG).show();
                        // The picker reopens at the stored time, not the refused one.
                        calendar.setTimeInMillis(reminder.getTime());
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }
                }
            }
        }
    }
}
