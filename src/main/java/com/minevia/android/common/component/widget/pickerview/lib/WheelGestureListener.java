/*
 * Turns touch gestures into wheel motion. A down during an active scroll stops the scroller and
 * drops pending animation messages, and a drag moves the wheel directly. A fling seeds the
 * scroller and posts message 0, which WheelScrollHandler re-posts until the scroller finishes.
 */
package com.minevia.android.common.component.widget.pickerview.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener重写
 */
class WheelGestureListener extends GestureDetector.SimpleOnGestureListener
{

    final WheelView wheel;

    WheelGestureListener(WheelView wheel)
    {
        this.wheel = wheel;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        if (wheel.isScrollingPerformed)
        {
            wheel.scroller.forceFinished(true);
            wheel.clearMessages();
            return true;
        }
        return false;
    }

    /**
     * 事件监听
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        wheel.startScrolling();
        // GestureDetector reports distanceY as old minus new position, so the negated value is
        // positive when the finger moves down.
        wheel.doScroll((int) -distanceY);
        return true;
    }

    /**
     * 事件监听
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // The fling starts from the absolute pixel position. For example, item 3 at height 40 with
        // offset 5 gives 125, and a non-cyclic wheel is bounded to 0..count×height.
        wheel.lastScrollY = wheel.currentItem * wheel.getItemHeight() + wheel.scrollingOffset;
        int maxY = wheel.isCyclic ? Integer.MAX_VALUE : (wheel.adapter.getItemsCount() * wheel
                .getItemHeight());
        int minY = wheel.isCyclic ? -maxY : 0;
        wheel.scroller
                .fling(0, wheel.lastScrollY, 0, (int) -velocityY / 2, 0, 0, minY, maxY);
        wheel.setNextMessage(0);
        return true;
    }
}
