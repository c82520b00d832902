/*
 * Runs the fling and justify animation. Each message advances the shared scroller, moves the wheel
 * by the change since the last step and re-posts itself while the scroller runs. When the scroller
 * is done, message 0 leads to justify and any other what leads to finishScrolling.
 */
package com.minevia.android.common.component.widget.pickerview.lib;

import android.os.Handler;
import android.os.Message;

/**
 * 驱动滚轮滚动动画
 */
class WheelScrollHandler extends Handler
{
    final WheelView wheel;

    WheelScrollHandler(WheelView wheel)
    {
        this.wheel = wheel;
    }

    @Override
    public void handleMessage(Message msg)
    {
        wheel.scroller.computeScrollOffset();
        int currY = wheel.scroller.getCurrY();
        // delta is the last position minus the current one, so going from 125 to 110 gives 15.
        int delta = wheel.lastScrollY - currY;
        wheel.lastScrollY = currY;
        if (delta != 0)
        {
            wheel.doScroll(delta);
        }

        // 滚动设置和结束信息
        if (Math.abs(currY - wheel.scroller.getFinalY()) < 1)
        {
            wheel.scroller.getFinalY();
            wheel.scroller.forceFinished(true);
        }
        if (!wheel.scroller.isFinished())
        {
            wheel.animationHandler.sendEmptyMessage(msg.what);
        }
        else if (msg.what == 0)
        {
            wheel.justify();
        }
        else
        {
            wheel.finishScrolling();
        }
    }
};
