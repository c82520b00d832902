/*
 * Puts a ScrollView inside the pull-to-refresh base, which creates it through
 * createRefreshableView and asks isReadyForPull before a pull may start.
 */
package com.minevia.android.common.component.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Pull-to-refresh ScrollView; its one child is given in the layout file.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        // Only an offset of exactly zero counts, so a view scrolled by even one pixel keeps the
        // pull away.
        return getRefreshableView().getScrollY() == 0;
    }
}
