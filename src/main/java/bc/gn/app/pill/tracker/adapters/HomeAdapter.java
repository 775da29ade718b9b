/*
 * Renders the home screen as a vertical list of MedicineGroup sections, each holding its own
 * nested RecyclerView. onBindViewHolder hands a group to HomeViewHolder.bind, which picks the
 * icon, layout manager and child adapter from the group's filter. Filters 2 and 1 show reminders
 * horizontally through ReminderListAdapter, and any other value shows medicines vertically through
 * MedicineAdapter. bind can add entries to the group's own reminder or medicine list, so rendering
 * changes the models passed in.
 */
package bc.gn.app.pill.tracker.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.models.Medicine;
import bc.gn.app.pill.tracker.models.MedicineGroup;
import bc.gn.app.pill.tracker.models.MedicineItem;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<MedicineGroup> items;

    public HomeAdapter(Context context, List<MedicineGroup> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_home_item, parent, false);
        // The adapter's context, not the parent's, is kept in the holder and passed on to the
        // nested adapters.
        return new HomeViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeViewHolder viewHolder = (HomeViewHolder)holder;
        // Groups are read by position from the caller's list, so changes to that list show only
        // after the matching notify calls.
        viewHolder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class HomeViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private TextView titleView;
        private RecyclerView reminderRecycler;
        private View noMedsView;

        HomeViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            titleView = itemView.findViewById(R.id.home_item_title);
            reminderRecycler = itemView.findViewById(R.id.home_item_recyclerView);
            noMedsView = itemView.findViewById(R.id.no_meds_view);
        }

        void bind(MedicineGroup group){

            // Holders are recycled, so the empty-state view is hidden and the list shown first, and
            // only the branch that needs it swaps them.
            noMedsView.setVisibility(View.GONE);
            reminderRecycler.setVisibility(View.VISIBLE);
            titleView.setText(group.getTitle());

            // Each branch sets a new layout manager and adapter, so a recycled holder never keeps
            // the previous group's children.
            switch (group.getFilter()) {
                case 2:
                    titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.snooze, 0, 0, 0);
                    reminderRecycler.setLayoutManager(new LinearLayoutManager(
                            context, LinearLayoutManager.HORIZONTAL, false));
                    // For filter 2 an empty reminder list just gives an empty horizontal row; no
                    // placeholder is added.
                    reminderRecycler.setAdapter(new ReminderListAdapter(context, group.getReminders()));
                    break;
                case 1:
                    titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reminder, 0, 0, 0);
                    reminderRecycler.setLayoutManager(new LinearLayoutManager(
                            context, LinearLayoutManager.HORIZONTAL, false));
                    //Adding fake reminder to show empty item
                    if(group.getReminders().isEmpty()) group.getReminders().add(null);
                    // The null is stored in the group's own list, so later binds find the list
                    // non-empty and add no second one; ReminderListAdapter gets it as a row.
                    reminderRecycler.setAdapter(new ReminderListAdapter(context, group.getReminders()));
                    break;
                default:
                    titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pill, 0, 0, 0);
                    // INVISIBLE keeps the list's space in the layout while the empty-state view is
                    // shown in its place.
                    if (group.getMedicines().isEmpty()){
                        noMedsView.setVisibility(View.VISIBLE);
                        reminderRecycler.setVisibility(View.INVISIBLE);
                    }
                    else{
                        noMedsView.setVisibility(View.GONE);
                        reminderRecycler.setVisibility(View.VISIBLE);
                        reminderRecycler.setLayoutManager(new LinearLayoutManager(context));

                        //Add a footer placeholder item to the adapter
                        List<Medicine> meds = group.getMedicines();
                        // The empty case was handled above, so size() - 1 is at least 0 here.
                        if (!(meds.get(meds.size() - 1) instanceof MedicineItem))
                            group.getMedicines().add(new MedicineItem());
                        // The placeholder is added to the group's own list once, so a rebind
                        // keeps one. MedicineAdapter renders any MedicineItem entry as its footer row.
                        reminderRecycler.setAdapter(new MedicineAdapter(context, group.getMedicines()));
                    }
                    break;
            }
        }
    }
}
