/*
 * Lists medicines as expandable cards followed by a footer row, and serves as the child list of a
 * home section. getItemViewType marks any MedicineItem entry as a footer, and onCreateViewHolder
 * and onBindViewHolder branch on that to build a FooterViewHolder or a MedicineViewHolder. A card
 * toggles its reminder preview and edit/delete buttons by flipping the medicine's enabled flag,
 * and it opens AddReminderActivity for editing. On a confirmed delete the card removes the
 * medicine from the database and from this list, resets the alarm, and tells HomeActivity and
 * changeListener. items is the caller's own list, so removals made here change it directly.
 */
package bc.gn.app.pill.tracker.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.activities.AddReminderActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.interfaces.ResultListener;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.MedicineItem;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.recievers.MedAlarmReceiver;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MedicineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Medicine> items;
    /**
     * onCreateViewHolder inflates any view type other than itemType as the footer.
     */
    private int footerType = 2, itemType = 1;
    /**
     * Optional; when set, it receives true after each confirmed delete.
     */
    public  ResultListener changeListener = null;

    public MedicineAdapter(Context context, List<Medicine> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == itemType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_medicine, parent, false);
            return new MedicineViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_med_footer, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MedicineViewHolder){
            MedicineViewHolder viewHolder = (MedicineViewHolder)holder;
            viewHolder.bind(items.get(position));
        }
        else if(holder instanceof FooterViewHolder){
            FooterViewHolder viewHolder = (FooterViewHolder)holder;
            viewHolder.bindFooter();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A MedicineItem at any position becomes a footer row, not only the last entry.
        if(items.get(position) instanceof MedicineItem){
            return footerType;
        }
        return itemType;
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Nothing is bound, so the footer shows only what its layout inflates.
         */
        void bindFooter(){
        }
    }

    /**
     * Non-static so it can use the adapter's context and items and call notifyItemRemoved.
     */
    private class MedicineViewHolder extends RecyclerView.ViewHolder{

        private LinearLayout medicineContainer, reminderContainer, modsContainer;
        private TextView nameView, instructionView, descView, editButton, deleteButton;
        private ImageView expandArrow;
        /**
         * Loaded once per holder and reused on every bind.
         */
        private Animation expandAnim, collapseAnim, popAnim;

        MedicineViewHolder(View itemView) {
            super(itemView);
            expandAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_to_180);
            collapseAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_to_0);
            popAnim = AnimationUtils.loadAnimation(context, R.anim.pop_anim);

            medicineContainer = itemView.findViewById(R.id.medicine_container);
            modsContainer = itemView.findViewById(R.id.mods_button_container);
            nameView = itemView.findViewById(R.id.med_name_textView);
            instructionView = itemView.findViewById(R.id.intake_instruction_textView);
            descView = itemView.findViewById(R.id.med_desc_textView);
            reminderContainer = itemView.findViewById(R.id.reminder_preview_container);
            deleteButton = itemView.findViewById(R.id.delete_medicine_button);
            editButton = itemView.findViewById(R.id.edit_medicine_button);
            expandArrow = itemView.findViewById(R.id.expand_arrow);
        }

        void bind(final Medicine medicine){

            nameView.setText(medicine.getName());
            descView.setText("Reminder: " + medicine.getDescription());
            int intake = medicine.getIntake();

            // Only 0 reads as before food; 1 or any other value reads as after food.
            if(intake == 0){
                instructionView.setText("Before food.");
            }else{
                instructionView.setText("After food.");
            }

            //Show reminders if medicine is enabled
            if (medicine.isEnabled()){
                showReminders();
            }else{
                hideReminders();
            }
            // Rows are rebuilt even when the card is collapsed, so expanding it later needs no
            // rebind.
            addReminderViews(medicine.getReminders());

            medicineContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped on the in-memory Medicine only, and this listener writes
                    // nothing to the database; the next bind of the same object keeps the state.
                    if(medicine.isEnabled()){
                        medicine.setEnabled(false);
                        hideReminders();
                    }
                    else{
                        medicine.setEnabled(true);
                        showReminders();
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(medicine);
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AddReminderActivity.class);
                    // The whole Medicine travels as an extra, so the editor receives its own copy
                    // rather than this list's object.
                    intent.putExtra("Medicine", medicine);
                    context.startActivity(intent);
                }
            });
        }

        private void showReminders(){
            // This animation also runs on every bind, because bind calls showReminders or
            // hideReminders each time.
            expandArrow.startAnimation(expandAnim);
            reminderContainer.setVisibility(View.VISIBLE);
            modsContainer.setVisibility(View.VISIBLE);
            editButton.startAnimation(popAnim);
            deleteButton.startAnimation(popAnim);
        }

        private void hideReminders(){
            expandArrow.startAnimation(collapseAnim);
            reminderContainer.setVisibility(View.GONE);
            modsContainer.setVisibility(View.GONE);
        }

        private void confirmDelete(final Medicine m){
            new AlertDialog.Builder(context)
                    .setTitle("Delete")
                    .setMessage("Are you sure you want to delete " + m.getName() + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A new database helper is created for each delete.
                            MedicineDatabase database = new MedicineDatabase(context, 2);
                            database.deleteMedicine(m.getId());

                            // The index is read before the removal because indexOf returns -1 once
                            // the object is gone; with equal duplicates it finds the first match.
                            int index = items.indexOf(m);
                            items.remove(m);
                            notifyItemRemoved(index);

                            // The pending alarm is cancelled at once, and AlarmRefreshTask then
                            // calls setAlarm on a background thread instead of the UI thread.
                            MedAlarmReceiver alarmReceiver = new MedAlarmReceiver();
                            alarmReceiver.cancelAlarm(context);
                            new AlarmRefreshTask().execute();

                            // Only a HomeActivity context gets its home list rebuilt; in other
                            // hosts the caller hears of the delete only through changeListener.
                            if (context instanceof HomeActivity){
                                ((HomeActivity)context).refreshHomeList();
                            }
                            if (changeListener != null){
                                changeListener.onResult(true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        private void addReminderViews(List<Reminder> reminders){
            // Cleared first because holders are recycled; otherwise a card would show the previous
            // medicine's rows plus its own.
            reminderContainer.removeAllViews();

            for (int i = 0; i<reminders.size(); i++){
                View v = LayoutInflater.from(reminderContainer.getContext())
                        .inflate(R.layout.adapter_reminder, reminderContainer, false);

                TextView time = v.findViewById(R.id.rem_time_textView);
                EditText doses = v.findViewById(R.id.rem_dose_editText);
                // The preview rows are read-only here, although ReminderAdapter uses the same
                // layout as an editable row.
                doses.setEnabled(false);

                // 12-hour pattern: a reminder at 14:05 shows as 02:05 PM in an English locale.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                time.setText(sdf.format(new Date(reminders.get(i).getTime())));
                doses.setText(reminders.get(i).getDose());
                reminderContainer.addView(v);
            }
        }

        /**
         * A non-static inner task, so it keeps the holder and its context until doInBackground
         * returns; it only calls setAlarm.
         */
        private class AlarmRefreshTask extends AsyncTask<Void, Void, Void>{
            @Override
            protected Void doInBackground(Void... voids) {
                MedAlarmReceiver alarmReceiver = new MedAlarmReceiver();
                alarmReceiver.setAlarm(context);
                return null;
            }
        }
    }
}
