/*
 * Lists skipped doses from MedicineDatabase.getSkippedReminders, starting at offset 0 and fetching
 * the next page at the current row count whenever EndlessScrollListener asks for more. The list,
 * adapter and database made in onResume are shared with the scroll listener, which appends to that
 * same list and notifies only the inserted range.
 */
package bc.gn.app.pill.tracker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.adapters.SkippedAdapter;
import bc.gn.app.pill.tracker.models.Reminder;
import bc.gn.app.pill.tracker.scheduling.EndlessScrollListener;
import bc.gn.app.pill.tracker.scheduling.MedicineDatabase;

import java.util.List;

/**
 * The "Skipped" tab: skipped doses, newest first, one page at a time as the list scrolls.
 */
public class SkippedMedsFragment extends Fragment {
    private RecyclerView skippedList;
    private LinearLayoutManager layoutManager;

    public static SkippedMedsFragment newInstance() {
        return new SkippedMedsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_skipped_meds, container, false);
        skippedList = rootView.findViewById(R.id.skipped_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        skippedList.setLayoutManager(layoutManager);
        return rootView;
    }

    /**
     * Loads the first page again on each return, e.g. after a skip on the alarm screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        final MedicineDatabase database = new MedicineDatabase(getActivity(), 2);
        final List<Reminder> skipped = database.getSkippedReminders(0);
        final SkippedAdapter adapter = new SkippedAdapter(skipped);
        skippedList.setAdapter(adapter);

        // onResume runs on every return, so old listeners are removed first; otherwise each one
        // would keep loading pages into its own stale list.
        skippedList.clearOnScrollListeners();
        skippedList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                int start = skipped.size();
                // The row count is the offset of the next page: with 20 rows shown and 5 more
                // returned, rows 20 to 24 are inserted.
                skipped.addAll(database.getSkippedReminders(totalItemsCount));
                adapter.notifyItemRangeInserted(start, skipped.size() - start);
            }
        });
    }
}
