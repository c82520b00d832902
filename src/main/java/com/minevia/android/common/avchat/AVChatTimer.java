/*
 * Counts call time on the main looper. startTimer records a start time and schedules mTickTask one
 * second later; each tick either ends the timer once the elapsed time reaches the limit, or
 * updates the floating window, posts a tick event and reschedules itself. init() must run before
 * getInstance() is used.
 */
package com.minevia.android.common.avchat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.manager.event.AvTimerEvent;

/**
 * 通话计时器：每秒在主线程发出 AvTimerEvent(1, 已用毫秒)，到时发出 AvTimerEvent(2) 并停止。
 */
public class AVChatTimer {
    private static final long TICK_INTERVAL = 1000;

    private static AVChatTimer instance;

    private Handler mHandler;
    private long mStartTime;
    private long mDuration;
    private boolean mIsRunning;

    /**
     * Elapsed time is measured from mStartTime on each run, so a late tick still reports the true
     * duration even though the spacing between ticks drifts.
     */
    private Runnable mTickTask = new Runnable() {
        @Override
        public void run() {
            long elapsed = getCurrentTimeInMS();
            // With a 60000 ms limit, the first tick run at or after 60000 ms elapsed stops the
            // timer and posts the over event instead of a tick.
            if (elapsed >= mDuration) {
                stopTimer();
                EventBus.getDefault().post(new AvTimerEvent(AvTimerEvent.CAT_TIMER_OVER, elapsed));
                return;
            }
            FloatingWindowHelper.getInstance().updateDuration(elapsed);
            EventBus.getDefault().post(new AvTimerEvent(AvTimerEvent.CAT_TIMER_TICK, elapsed));
            mHandler.postDelayed(this, TICK_INTERVAL);
        }
    };

    private AVChatTimer() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void init() {
        instance = new AVChatTimer();
    }

    public static AVChatTimer getInstance() {
        return instance;
    }

    /**
     * 开始计时，durationInMS 为最长时长（Long.MAX_VALUE 即不限时）。
     */
    public void startTimer(long durationInMS) {
        // Removing any pending tick first means a restart never leaves two tick loops running.
        mHandler.removeCallbacks(mTickTask);
        mDuration = durationInMS;
        // elapsedRealtime keeps counting through deep sleep and is not affected by wall-clock
        // changes.
        mStartTime = SystemClock.elapsedRealtime();
        mIsRunning = true;
        mHandler.postDelayed(mTickTask, TICK_INTERVAL);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mTickTask);
        mIsRunning = false;
    }

    private long getCurrentTimeInMS() {
        // Once stopped, the elapsed time reads 0 rather than the last value.
        return mIsRunning ? SystemClock.elapsedRealtime() - mStartTime : 0;
    }

    public long getCurrentTimeInSeconds() {
        // Integer division truncates, so 1999 ms reports 1 second.
        return getCurrentTimeInMS() / 1000;
    }
}
