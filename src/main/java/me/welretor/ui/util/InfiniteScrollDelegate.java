package me.welretor.ui.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list is scrolled to its last row. Pages hold itemsPerPage rows
 * and page 1 is requested by the caller, so the first page asked for here is the one after the
 * rows already shown. A page is asked for once for each list size.
 */
public abstract class InfiniteScrollDelegate {
    private final int mItemsPerPage;
    private int mRequestedAtCount;

    public InfiniteScrollDelegate(int itemsPerPage) {
        mItemsPerPage = itemsPerPage;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > mRequestedAtCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mRequestedAtCount = totalItemCount;
            onLoadMore(totalItemCount / mItemsPerPage + 1, totalItemCount);
        }
    }
}
