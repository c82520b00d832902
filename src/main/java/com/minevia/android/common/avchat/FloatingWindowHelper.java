/*
 * Builds one FloatingCallView and its WindowManager lazily on the first show, then adds or removes
 * that same view, tracking attachment in mIsShowing. Show, hide and updateDuration all check that
 * flag, so repeated calls neither add nor remove the view twice.
 */
package com.minevia.android.common.avchat;

import android.content.Context;
import android.view.WindowManager;

/**
 * 通话悬浮窗：持有唯一的 FloatingCallView，负责把它加到窗口或移除。
 */
public class FloatingWindowHelper {
    private static FloatingWindowHelper instance;

    private WindowManager mWindowManager;
    private FloatingCallView mFloatingView;
    /**
     * Guards addView and removeView, since WindowManager throws when an attached view is added
     * again or a detached one is removed.
     */
    private boolean mIsShowing;

    public static synchronized FloatingWindowHelper getInstance() {
        if (instance == null) {
            instance = new FloatingWindowHelper();
        }
        return instance;
    }

    /**
     * 悬浮窗用 Application 的 context 创建，跨 Activity 保留。
     */
    public void showFloatingWindow(Context context, int avchatState) {
        if (mFloatingView == null) {
            Context appContext = context.getApplicationContext();
            mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            mFloatingView = new FloatingCallView(appContext);
        }
        if (!mIsShowing) {
            mWindowManager.addView(mFloatingView, mFloatingView.getFloatingLayoutParams());
            mIsShowing = true;
        }
        // Runs on every show, including when already visible, so calling show again refreshes the
        // displayed state.
        mFloatingView.updateState(avchatState);
    }

    public void hideFloatingWindow() {
        if (mIsShowing) {
            mWindowManager.removeView(mFloatingView);
            mIsShowing = false;
        }
    }

    public void updateDuration(long timeInMS) {
        // Duration updates are dropped while the window is hidden.
        if (mIsShowing) {
            mFloatingView.updateDuration(timeInMS);
        }
    }
}
