/*
 * Lays out vertically a fixed-height TextView header, hidden until needed, above the refreshable
 * view, which takes the remaining height by weight. Touch handling has two stages:
 * onInterceptTouchEvent watches gestures that start on the child and takes one over once the
 * finger moves down past the touch slop while isReadyForPull() holds; onTouchEvent then sizes the
 * header to half the pull distance and calls setRefreshing on release past the header height. If
 * both listener kinds are set, each receives the refresh.
 */
package com.minevia.android.common.component.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;

/**
 * A refreshable view (built in code by the subclass) under a header that shows while the user
 * pulls down from its top. Letting go after pulling the header's full height, or calling
 * setRefreshing(), starts a refresh: the header stays until onRefreshComplete(). Views given as
 * children in a layout file go inside the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * There is a single constant, so setMode has nothing to choose between.
     */
    public enum Mode {
        /** 从顶部下拉刷新 */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * This class only ever calls onPullDownToRefresh; onPullUpToRefresh is not invoked here.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Declared here for subclasses; this class never fires it.
     */
    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    // the header follows the finger at half its speed
    private static final float FRICTION = 2f;

    private T mRefreshableView;
    private TextView mHeaderView;
    /**
     * Header height in pixels, which is also the pull distance, after friction, needed to release
     * into a refresh.
     */
    private int mHeaderHeight;
    /**
     * Minimum downward move before a pull counts as a drag, so taps and small jitters still reach
     * the list.
     */
    private int mTouchSlop;
    private boolean mRefreshing;
    /**
     * Set once a gesture is claimed as a pull; cleared at each new down and on release.
     */
    private boolean mBeingDragged;
    /**
     * Y of the down event that pull distances are measured from.
     */
    private float mInitialY;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = BaseViewUtils.dp2px(context, 50);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setVisibility(GONE);
        // super.addView bypasses this class's addView override, which would otherwise put the
        // header inside the refreshable view; index -1 appends.
        super.addView(mHeaderView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
        // This runs inside the base constructor, so createRefreshableView executes before the
        // subclass's own field initializers and constructor body.
        mRefreshableView = createRefreshableView(context);
        // Height 0 with weight 1 lets the refreshable view fill whatever the header leaves.
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    /**
     * Whether the refreshable view shows its top, so that a pull down starts a refresh.
     */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Children inflated from a layout file arrive through this overload and are redirected into
     * the refreshable view, which requires T to be a ViewGroup.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    public void setMode(Mode mode) {
        // pulling from the start is the only mode
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    /**
     * Shows the header and hands the refresh to the listener, unless a refresh is running.
     */
    public void setRefreshing() {
        // Stops a second call, from code or from a finished pull, from notifying the listeners
        // again while a refresh runs.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        // The header stays at full height for as long as the refresh lasts.
        showHeader(mHeaderHeight, "正在刷新...");
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
        if (mOnRefreshListener2 != null) {
            mOnRefreshListener2.onPullDownToRefresh(this);
        }
    }

    public void onRefreshComplete() {
        // Clearing the flag lets a new pull or setRefreshing start another refresh straight away.
        mRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }

    private void showHeader(int height, String text) {
        mHeaderView.setText(text);
        // Edits the existing layout params in place; requestLayout then applies the new height.
        mHeaderView.getLayoutParams().height = height;
        mHeaderView.setVisibility(VISIBLE);
        mHeaderView.requestLayout();
    }

    private void startDragIfPulled(MotionEvent event) {
        // A drag starts only when none is under way, no refresh is running, the view is at its top
        // and the finger is more than mTouchSlop below the down point; upward moves never qualify.
        if (!mBeingDragged && !mRefreshing && isReadyForPull() && event.getY() - mInitialY > mTouchSlop) {
            mBeingDragged = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event);
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, and its later events come
        // to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pull is half the finger travel: with a 50dp header at density 2 (100 px), the header
        // reads release-to-refresh only after 200 px of travel.
        int pulled = (int) ((event.getY() - mInitialY) / FRICTION);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                // Returning true on down keeps the gesture coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event);
                if (mBeingDragged) {
                    // A finger moved back above its start collapses the header to 0 instead of a
                    // negative height.
                    showHeader(Math.max(0, pulled), pulled >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real release at or past the threshold refreshes; a cancel or a short pull
                // just hides the header.
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (event.getAction() == MotionEvent.ACTION_UP && pulled >= mHeaderHeight) {
                        setRefreshing();
                    } else {
                        mHeaderView.setVisibility(GONE);
                    }
                }
                return true;
            default:
                // Other actions, such as secondary pointers, are left unhandled.
                return false;
        }
    }
}
