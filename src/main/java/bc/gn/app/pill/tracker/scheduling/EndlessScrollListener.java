package bc.gn.app.pill.tracker.scheduling;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Scroll listener that requests more items
 * when the RecyclerView nears the end of its list
 */

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Incremented before each onLoadMore call, so the first request gets page 1 when startingPage
     * is 0.
     */
    private int page = 0;

    // To enable and disable pagination loading
    private boolean loading = true;

    // Item count seen at the last check
    private int previousTotal = 0;

    // Number of starting page
    private int startingPage = 0;

    // Number of items left before loading more items
    private int visibleThreshold = 5;

    // The layout manager of the RecyclerView
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager linearLayoutManager) {
        this.layoutManager = linearLayoutManager;
    }

    /**
     * An empty array gives 0. Seeding from the first entry rather than comparing against 0 lets
     * all-negative arrays report their real maximum.
     */
    public int findMax(int[] lastVisibleItems)
    {
        int max = 0;
        for (int i = 0; i < lastVisibleItems.length; i++)
            if (i == 0) max = lastVisibleItems[i];
            else if (lastVisibleItems[i] > max)
                max = lastVisibleItems[i];
        return max;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy)
    {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredLayout = (StaggeredGridLayoutManager)layoutManager;
            int[] array = staggeredLayout.findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMax(array);
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) this.layoutManager;
            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager)
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

        // First check if the loading state has been reset
        if (totalItemCount < previousTotal) {
            // The count shrank, so the list was replaced and paging restarts from startingPage.
            page = startingPage;
            previousTotal = totalItemCount;
            // An empty list stays in the loading state, so nothing is requested until items first
            // arrive.
            if (totalItemCount == 0) loading = true;
        }

        // If loading state is true and totalItemCount increased, loading can be disabled
        if (loading && (totalItemCount > previousTotal))
        {
            // A load counts as finished once the count grows. E.g. previousTotal 20 and count now
            // 40: loading clears and previousTotal becomes 40.
            loading = false;
            previousTotal = totalItemCount;
        }

        // Threshold should reflect for how many items left before loading more items
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount)
        {
            // With 40 items and threshold 5, this fires once the last visible position passes 35.
            // Loading then stays set until the count grows, so each growth triggers one request.
            page++;
            onLoadMore(page, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
