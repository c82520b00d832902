package com.minevia.android.common.component.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List laid out left to right that scrolls and flings sideways. Every adapter item is a child
 * (meant for short lists); a tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    // set when the adapter reports new data; the next layout stops a running fling
    boolean dataChanged = false;
    // whether the children were built from the adapter's current data
    boolean dataRequested = false;
    GestureDetector gestureDetector;

    private ListAdapter adapter;
    private HorizontalListViewDataObserver dataObserver = new HorizontalListViewDataObserver(this);
    private Scroller scroller;
    private int currentX;
    private int nextX;
    private int maxX;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // keeps a parent pager or scroll view from taking over the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                nextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
        setOnTouchListener(new HorizontalListViewTouchListener(this));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dataRequested = false;
        handleDataChange();
        resetItems();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Drops the item views; the next layout builds them again from the adapter.
     */
    void handleDataChange() {
        removeAllViewsInLayout();
    }

    /**
     * Back to the start of the list.
     */
    void resetItems() {
        scroller.forceFinished(true);
        currentX = 0;
        nextX = 0;
    }

    /**
     * Lets a parent ViewPager know the list can still scroll that way.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? currentX > 0 : currentX < maxX;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (!dataRequested) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            dataRequested = true;
        }
        int height = bottom - top;
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            totalWidth += child.getMeasuredWidth();
        }
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // new data stops a running fling; the position is kept, clamped to the new length
        if (dataChanged) {
            scroller.forceFinished(true);
            dataChanged = false;
        }
        maxX = Math.max(0, totalWidth - (right - left));
        if (nextX <= 0 || nextX >= maxX) {
            nextX = Math.max(0, Math.min(nextX, maxX));
            scroller.forceFinished(true);
        }
        currentX = nextX;
        int childLeft = -currentX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        // a running fling lays out again on the next frame
        if (!scroller.isFinished()) {
            post(new HorizontalListViewLayoutRunnable(this));
        }
    }
}
