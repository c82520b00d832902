/*
 * Runnable whose only action, when run, is to ask the HorizontalListView for a new layout pass.
 */
package com.minevia.android.common.component.widget;

class HorizontalListViewLayoutRunnable implements Runnable {

    final HorizontalListView listView;

    HorizontalListViewLayoutRunnable(HorizontalListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    public void run() {
        listView.requestLayout();
    }
}
