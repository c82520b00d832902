/*
 * Passes adapter notices on to the HorizontalListView. A change sets dataChanged, clears
 * dataRequested and calls handleDataChange. Invalidation also calls resetItems but leaves
 * dataChanged alone. Both end by invalidating and requesting layout.
 */
package com.minevia.android.common.component.widget;

import android.database.DataSetObserver;

class HorizontalListViewDataObserver extends DataSetObserver {

    final HorizontalListView listView;

    HorizontalListViewDataObserver(HorizontalListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    public void onChanged() {
        listView.dataChanged = true;
        listView.dataRequested = false;
        listView.handleDataChange();
        listView.invalidate();
        listView.requestLayout();
    }

    @Override
    public void onInvalidated() {
        listView.dataRequested = false;
        listView.handleDataChange();
        listView.resetItems();
        listView.invalidate();
        listView.requestLayout();
    }
}
