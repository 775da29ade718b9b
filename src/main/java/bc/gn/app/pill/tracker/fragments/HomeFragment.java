/*
 * Shows the home list as a stack of MedicineGroup sections handed to HomeAdapter: upcoming doses
 * from DoseScheduler (filter 1), snoozed doses parsed from the snoozed_rem preference (filter 2)
 * and all medicines from MedicineDatabase (filter 0). The list view is made once in onCreateView,
 * and refresh builds a fresh adapter every time the fragment resumes, so changes made on the form
 * or the alarm screen show on return.
 */
package bc.gn.app.pill.tracker.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.adapters.HomeAdapter;
import bc.gn.app.pill.tracker.models.MedicineGroup;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.DbMigration;
import bc.gn.app.pill.tracker.scheduling.DoseScheduler;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The "All" tab: upcoming doses, snoozed doses (when there are any) and every saved medicine.
 */
public class HomeFragment extends Fragment {

    private RecyclerView homeList;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        homeList = rootView.findViewById(R.id.home_recyclerView);
        homeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Rebuilds the groups from the database and the snoozed_rem preference.
     */
    public void refresh() {
        List<MedicineGroup> groups = new ArrayList<>();

        MedicineGroup upcoming = new MedicineGroup();
        upcoming.setFilter(1);
        upcoming.setReminders(DoseScheduler.getUpcomingReminders(getActivity()));
        groups.add(upcoming);

        List<Reminder> snoozedReminders = DbMigration.parseReminders(PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("snoozed_rem", ""));
        // The snoozed section is left out entirely when nothing is snoozed, so the all-medicines
        // section then comes second instead of third.
        if (!snoozedReminders.isEmpty()) {
            MedicineGroup snoozed = new MedicineGroup();
            snoozed.setFilter(2);
            snoozed.setReminders(snoozedReminders);
            groups.add(snoozed);
        }

        // Always added last; the tests scroll to the end of the list to reach the medicine cards.
        MedicineGroup all = new MedicineGroup();
        all.setFilter(0);
        all.setMedicines(new MedicineDatabase(getActivity(), 2).getAllMedicines());
        groups.add(all);

        homeList.setAdapter(new HomeAdapter(getActivity(), groups));
    }
}
