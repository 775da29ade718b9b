/*
 * Shows skipped reminders as rows with the medicine name and a "Skipped:" line whose day part
 * reads Today, Yesterday or a full date. The adapter only reads the list it is given, and bind
 * works out each label by comparing the reminder's time with the current clock at bind time.
 */
package bc.gn.app.pill.tracker.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.models.Reminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SkippedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Reminder> skippedItems;

    public SkippedAdapter(List<Reminder> items){
        skippedItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_skipped_med, parent, false);
        return new SkippedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one view type exists, so this check always holds.
        if(holder instanceof SkippedViewHolder){
            SkippedViewHolder viewHolder = (SkippedViewHolder)holder;
            viewHolder.bind(skippedItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return skippedItems.size();
    }

    private static class SkippedViewHolder extends RecyclerView.ViewHolder{

        private TextView nameView, timeView;

        SkippedViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.med_name_textView);
            timeView = itemView.findViewById(R.id.skip_time_textView);
        }

        void bind(Reminder r){
            nameView.setText(r.getName());

            // Whole dates are compared, so a skip on the same day of another month shows its
            // date, and one on the 31st seen on the 1st shows "Yesterday,".
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar yesterday = Calendar.getInstance();
            // One calendar day back from now, which Calendar carries across month and year
            // boundaries.
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            // The reminder's time goes to the formatter directly, without being wrapped in a Date,
            // as in the other formats below.
            String day = dayFormat.format(r.getTime());
            String prefix;
            if(day.equals(dayFormat.format(Calendar.getInstance().getTime()))){
                prefix = "Today,";
            }
            else if(day.equals(dayFormat.format(yesterday.getTime()))){
                prefix = "Yesterday,";
            }
            else{
                prefix = new SimpleDateFormat("dd MMM yyyy")
                        .format(r.getTime());
            }
            // Produces, for example, "Skipped: Yesterday, 09:15 PM"; the full-date prefix has no
            // comma and gives the day, short month and year before the time.
            timeView.setText("Skipped: " + prefix + " " +
                                new SimpleDateFormat("hh:mm a")
                                        .format(r.getTime()));
        }
    }
}
