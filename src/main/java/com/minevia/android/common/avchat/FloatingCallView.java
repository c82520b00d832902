/*
 * Shows a small draggable call button in its own overlay window, with the call status or elapsed
 * time under it. The constructor inflates the layout and builds window parameters anchored to the
 * bottom-right corner, which callers read through getFloatingLayoutParams. updateState switches
 * the label between calling text, a timer reading and hidden. updateDuration refreshes the time by
 * posting to the label. A touch drags the window through the window manager, and a touch that ends
 * where it began opens or refreshes the question detail screen for the question saved in
 * preferences.
 */
package com.minevia.android.common.avchat;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.ViewUtils;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.AppManager;

/**
 * 电话图标
 */
public class FloatingCallView extends LinearLayout {

    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Preferences prefs;

    private ImageView callButton;
    private TextView durationView;

    /**
     * These are the window offsets captured at ACTION_DOWN. Each move is computed from them and
     * the touch's origin, not from the previous move.
     */
    private int startX;
    private int startY;
    /**
     * These are the raw screen coordinates at ACTION_DOWN and at the latest move. If the two pairs
     * are equal at ACTION_UP, the touch counts as a tap.
     */
    private int downRawX;
    private int downRawY;
    private int lastRawX;
    private int lastRawY;

    /**
     * These pixel sizes are shared by all instances and recomputed from the current context in
     * each initView.
     */
    private static int floatingSize;
    private static int buttonSize;
    private static int edgeMargin;

    public FloatingCallView(Context context) {
        super(context);
        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.prefs = Preferences.getInstance();
        initView();
    }

    /**
     * Every branch shows the same calling icon, and only the label differs. The connected case
     * reads the elapsed seconds from the shared timer straight away, so the text is filled in
     * without waiting for updateDuration.
     */
    public void updateState(int avchatState) {
        switch (avchatState) {
            case AvChatEventHandler.STATE_CALLING: {
                callButton.setImageResource(R.drawable.av_btn_calling);
                durationView.setVisibility(View.VISIBLE);
                durationView.setText("呼叫中");
                break;
            }
            case AvChatEventHandler.STATE_CONNECTED: {
                callButton.setImageResource(R.drawable.av_btn_calling);
                durationView.setVisibility(View.VISIBLE);
                durationView.setText((AppUtils.getTimeStr((int) AVChatTimer.getInstance().getCurrentTimeInSeconds(), "mm:ss")));
                break;
            }
            case AvChatEventHandler.STATE_IDLE:
            default:{
                callButton.setImageResource(R.drawable.av_btn_calling);
                durationView.setVisibility(View.GONE);
                break;
            }
        }
    }

    final void updateDurationText(long timeInMS) {
        // Converts to whole seconds by integer division, so 65999 ms becomes 65 before it is
        // formatted as mm:ss.
        durationView.setText(AppUtils.getTimeStr((int) (timeInMS / 1000), "mm:ss"));
    }

    public void updateDuration(long timeInMS) {
        // View.post queues the update on the UI thread's message queue, so this can be called from
        // a thread other than the main one.
        durationView.post(() -> updateDurationText(timeInMS));
    }

    public WindowManager.LayoutParams getFloatingLayoutParams() {
        return this.layoutParams;
    }

    private void initView() {

        floatingSize = ViewUtils.dp2px(this.context, 64.0f);
        buttonSize = ViewUtils.dp2px(this.context, 50.0f);
        edgeMargin = ViewUtils.dp2px(this.context, 15.0f);

        LayoutInflater.from(this.context).inflate(R.layout.avchat_floating_view, this);
        this.callButton = (ImageView) findViewById(R.id.avchat_call_btn);
        this.durationView = (TextView) findViewById(R.id.avchat_duration_view);

        updateDuration(0);

        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With right-bottom gravity, x and y are distances from the right and bottom edges. The 50
        // dp square starts 15 dp from the right and 64 dp up from the bottom.
        this.layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        this.layoutParams.width = buttonSize;
        this.layoutParams.height = buttonSize;
        this.layoutParams.x = edgeMargin;
        this.layoutParams.y = floatingSize;
        setLayoutParams(this.layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downRawX = lastRawX = (int) event.getRawX();
                this.downRawY = lastRawY = (int) event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                break;
            case MotionEvent.ACTION_UP:
                // A tap needs the last seen position to equal the down position exactly. A move
                // that shifts the finger by one pixel and does not come back turns the gesture
                // into a drag.
                if(lastRawX == downRawX && lastRawY == downRawY) {
                    onCallButtonClicked();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                // The offsets grow leftward and upward, so finger travel is subtracted. Dragging
                // 30 px right from an x of 40 gives 10, which moves the window right.
                layoutParams.x = startX - (lastRawX - downRawX);
                layoutParams.y = startY - (lastRawY - downRawY);
                updateWindowLayout();
                break;
        }

        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    private void onCallButtonClicked() {
        // If the detail screen is already on top, an event carrying the stored question id is
        // posted instead of opening a second copy. Otherwise the screen is started from the top
        // activity with the stored id and token.
        Activity topActivity = AppManager.getAppManager().currentActivity();
        if (topActivity instanceof QuestionDetailActivity) {
            AVChatEvent event = new AVChatEvent(AVChatEvent.TYPE_SHOW_AV_QUESTION);
            event.addIntData("qid", prefs.getInteger("pref_current_av_question_id"));
            EventBus.getDefault().post(event);
        } else {
            QuestionDetailActivity.gotoActivity(topActivity, prefs.getInteger("pref_current_av_question_id").intValue(),
                    prefs.getString("pref_current_av_question_token"), QuestionDetailActivity.ENTRY_AV);
        }
    }

    private void updateWindowLayout() {
        // The view has to be attached to this window manager for the new offsets to take effect.
        windowManager.updateViewLayout(this, layoutParams);
    }
}
