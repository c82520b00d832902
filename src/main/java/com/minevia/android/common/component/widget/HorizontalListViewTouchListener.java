/*
 * Sends every touch on the attached view to the HorizontalListView's gestureDetector and returns
 * the detector's result as whether the event was consumed.
 */
package com.minevia.android.common.component.widget;

import android.view.MotionEvent;
import android.view.View;

class HorizontalListViewTouchListener implements View.OnTouchListener {

    final HorizontalListView listView;

    HorizontalListViewTouchListener(HorizontalListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.listView.gestureDetector.onTouchEvent(event);
    }
}
