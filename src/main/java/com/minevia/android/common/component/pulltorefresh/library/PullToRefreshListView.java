/*
 * Supplies a ListView as the refreshable view and registers itself as the list's scroll listener.
 * Readiness to pull comes from the list's first visible row. onScroll tracks whether the end of
 * the list is on screen and calls the last-item listener only when that changes from hidden to
 * shown. setAdapter and setOnItemClickListener delegate to the inner list.
 */
package com.minevia.android.common.component.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. The list's row 0 is an empty header, so adapter item n is list
 * position n + 1 in item clicks. The last-item listener fires each time the list's end comes
 * into view.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    /**
     * The previous onScroll result, so the listener fires on the change rather than on every
     * scroll callback while the end stays visible.
     */
    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        // The empty header is not selectable (the false argument) but is still counted in
        // totalItemCount and in click positions.
        listView.addHeaderView(new FrameLayout(context), null, false);
        listView.setOnScrollListener(this);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        // Ready when the list has no children yet, or row 0 is shown with its top not above the
        // padding; scrolling the content up by even one pixel moves row 0's top above paddingTop
        // and blocks the pull.
        return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 10, visible 5, total 15 gives 15 >= 15, so the end is visible; the header
        // makes the total at least 1, so an empty adapter with the header on screen also counts as
        // visible.
        boolean lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (lastItemVisible && !mLastItemVisible && mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
        mLastItemVisible = lastItemVisible;
    }
}
