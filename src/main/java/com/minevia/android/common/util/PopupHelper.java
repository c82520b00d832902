/*
 * Builds and shows popup windows from inflated layouts: a general alert with an optional title,
 * content and up to two buttons, a delete-audio dialog, and a push guide. The alert and the guide
 * are created through ViewUtils.createPopupWindow. Their click handlers are small static helpers
 * that dismiss the window and then run a TriggerCallback through the null-checking
 * triggerCallback. Failures to show are logged or swallowed rather than thrown. The push guide
 * writes a preference flag when either of its two controls closes it.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.module.question.answer.AudioDeleteDialog;

/**
 * 弹出对话框帮助类
 */
public class PopupHelper {

    /**
     * Alert and push-guide callbacks are run through triggerCallback, so any of them may be null.
     */
    public interface TriggerCallback {
        void onTrigger();
    }

    /**
     * 通用消息弹框：按钮可选
     *
     * @param context      上下文对象
     * @param parent       参照视图组件
     * @param title        提示框标题
     * @param content      提示框内容
     * @param leftLabel    左侧按钮，为空则不显示
     * @param leftCallback 左侧按钮回调
     * @param rightLabel   右侧按钮，为空则不显示
     * @param rightCallback 右侧按钮回调
     * @param doOnDismiss   弹窗消失回调函数
     * @return true:弹出成功
     */
    public static boolean popGeneralAlertWindow(
            Context context, View parent, String title, String content,
            String leftLabel, TriggerCallback leftCallback,
            String rightLabel, TriggerCallback rightCallback,
            TriggerCallback doOnDismiss, boolean dismissOnAnyClick) {
        if(context == null) {
            return false;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.public_pop, null);

        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.public_pop_parent);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.public_pop_content_layout);
        TextView titleView = (TextView) view.findViewById(R.id.public_pop_title);
        TextView contentView = (TextView) view.findViewById(R.id.public_pop_content);
        TextView leftBtnView = (TextView) view.findViewById(R.id.public_pop_btn_left);
        TextView rightBtnView = (TextView) view.findViewById(R.id.public_pop_btn_right);
        TextView btnDivideView = (TextView) view.findViewById(R.id.public_pop_btn_divider);

        final PopupWindow dialog = ViewUtils.createPopupWindow(view);
        // dismissOnAnyClick controls two things: whether a tap on the backdrop closes the window,
        // and whether the buttons close it before running their callback. When it is false, the
        // background drawable is cleared and the buttons leave the window open until it is
        // dismissed some other way.
        if(dismissOnAnyClick) {
            parentLayout.setOnClickListener(v -> dismissWindow(dialog, v));
        } else {
            dialog.setBackgroundDrawable(null);
        }

        // setOnClickListener marks the view clickable even with a null listener, so taps on the
        // card are consumed there.
        contentLayout.setOnClickListener(null); // Stop parent click trigger with this

        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if(TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }

        // If both labels are set, both buttons and the divider show. If only one label is set,
        // that button gets the single-button background and the divider is hidden. If neither is
        // set, all three are hidden.
        boolean leftEmpty = TextUtils.isEmpty(leftLabel);
        boolean rightEmpty = TextUtils.isEmpty(rightLabel);
        if(leftEmpty) {
            leftBtnView.setVisibility(View.GONE);
            btnDivideView.setVisibility(View.GONE);
        } else {
            btnDivideView.setVisibility(View.VISIBLE);
            leftBtnView.setVisibility(View.VISIBLE);
            if(rightEmpty) {
                leftBtnView.setBackgroundResource(R.drawable.selector_pop_btn_single);
            }
            leftBtnView.setText(leftLabel);
            leftBtnView.setOnClickListener(v -> onLeftButtonClicked(dismissOnAnyClick, dialog, leftCallback, v));
        }

        // This block runs after the left one, so its GONE on the divider overrides the VISIBLE set
        // there when only a left label is given.
        if(rightEmpty) {
            rightBtnView.setVisibility(View.GONE);
            btnDivideView.setVisibility(View.GONE);
        } else {
            rightBtnView.setVisibility(View.VISIBLE);
            if(leftEmpty) {
                rightBtnView.setBackgroundResource(R.drawable.selector_pop_btn_single);
            }
            rightBtnView.setText(rightLabel);
            rightBtnView.setOnClickListener(v -> onRightButtonClicked(dismissOnAnyClick, dialog, rightCallback, v));
        }

        // doOnDismiss runs on every dismissal, including those made by the buttons and the
        // backdrop.
        dialog.setOnDismissListener(() -> triggerCallback(doOnDismiss));

        // If showing fails, the error is logged and false is returned, with the listeners already
        // attached to a window that never appeared.
        try {
            dialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } catch (Throwable t) {
            Logger.e("DYJ", "Show Custom Window Exception", t);
            return false;
        }
        return true;
    }

    static void dismissWindow(PopupWindow dialog, View v) {
        ViewUtils.dismissPopupWindow(dialog);
    }

    /**
     * Dismissal is requested before the callback runs, so a callback that opens another popup does
     * so after this one has been asked to close.
     */
    static void onLeftButtonClicked(boolean dismissWhenClick, PopupWindow dialog, TriggerCallback leftCallback, View v) {
        if(dismissWhenClick) {
            ViewUtils.dismissPopupWindow(dialog);
        }
        triggerCallback(leftCallback);
    }

    static void onRightButtonClicked(boolean dismissWhenClick, PopupWindow discrlaimDialog, TriggerCallback rightCallback, View v) {
        if (dismissWhenClick) {
            ViewUtils.dismissPopupWindow(discrlaimDialog);
        }
        triggerCallback(rightCallback);
    }

    static void triggerCallback(TriggerCallback callback) {
        if(callback != null) {
            callback.onTrigger();
        }
    }

    /**
     * 弹出删除录音框
     *
     * @param context         上下文对象
     * @param confirmCallback 确定按钮回调
     */
    public static void popDeleteAudioWindow(Context context, TriggerCallback confirmCallback) {
        // A null context shows nothing, and an exception from show is swallowed, so the caller
        // gets no signal in either case.
        if (context == null) {
            return;
        }

        AudioDeleteDialog deleteDialog = new AudioDeleteDialog(context, confirmCallback);
        try {
            deleteDialog.show();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 把指定弹出框隐藏
     *
     * @param dialog 弹出框
     */
    public static void dismissPopupWindow(PopupWindow dialog) {
        // Null or already hidden windows are left alone. The popups above dismiss through
        // ViewUtils.dismissPopupWindow, not through this method.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * 显示推送引导提示框
     *
     * @param context        context
     * @param parentView     parentView
     * @param switchCallback switchCallback
     */
    public static void popPushGuide(Context context, View parentView, TriggerCallback switchCallback) {
        View menuView = LayoutInflater.from(context).inflate(R.layout.pop_push_guide, null);
        final PopupWindow guideWindow = ViewUtils.createPopupWindow(menuView);

        RelativeLayout parentLayout = (RelativeLayout) menuView.findViewById(R.id.pop_push_guide_parent);
        TextView switchButton = (TextView) menuView.findViewById(R.id.pop_push_guide_switch);

        // Both the backdrop and the switch button close the guide and set the shown flag, but only
        // the switch button runs the callback.
        parentLayout.setOnClickListener(v -> dismissPushGuide(guideWindow, v));
        switchButton.setOnClickListener(v -> dismissPushGuideAndTrigger(guideWindow, switchCallback, v));

        try {
            // Posting defers showing until the parent's message queue runs it. A failure to show
            // inside the runnable is logged and dropped.
            parentView.post(() -> {
                try {
                    showWindowAtCenter(guideWindow, parentView);
                } catch (Exception e) {
                    Logger.e("DYJ", "Show Push Guide Exception", e);
                }
            });
        } catch (Exception e) {
        }
    }

    static void dismissPushGuide(PopupWindow guideWindow, View v) {
        ViewUtils.dismissPopupWindow(guideWindow);
        Preferences.getInstance().set("pref_has_shown_push_guide", true);
    }

    /**
     * The order is dismiss, then the callback, then the preference write, so if the callback
     * throws, the guide is not recorded as shown.
     */
    static void dismissPushGuideAndTrigger(PopupWindow guideWindow, TriggerCallback switchCallback, View v) {
        ViewUtils.dismissPopupWindow(guideWindow);
        triggerCallback(switchCallback);
        Preferences.getInstance().set("pref_has_shown_push_guide", true);
    }

    /**
     * Zero offsets with Gravity.CENTER place the window in the middle of the window that parent
     * belongs to.
     */
    static void showWindowAtCenter(PopupWindow window, View parent) {
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

}
