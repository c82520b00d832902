/*
 * Builds the popups of the question-answering flow: a full-screen answer-time picker, a "complete
 * your profile" alert, an answer-mode hint, and two reason pickers for declining a question. Each
 * method inflates its own layout, wires click listeners that close the window through
 * ViewUtils.dismissPopupWindow, and shows it centred on the given anchor view. The time picker
 * hands the chosen minutes to a SelectTimeCallback. The reason pickers confirm only after a reason
 * is selected, then show a progress dialog and pass the handler, quickMsgType and callbackWhat to
 * DayiWorkshopApplication.apiCenter.
 */
package im.dayi.app.android.module.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.data.QuestionProvider;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.push.QuestionInvalidReasonListAdapter;
import im.dayi.app.android.module.teacher.UserInfoActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class QuestionUtil {

    /**
     * Receives a minute value from the panel's six options (5, 10, 15, 20, 25 or 30); it is
     * invoked before the panel is dismissed.
     */
    public static interface SelectTimeCallback {

        void onSelectTime(int time);
    }

    /**
     * 选择解答时间
     */
    public PopupWindow displayQuestionTimePanel(Context context, View view, boolean showVoiceExample, SelectTimeCallback callback) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.question_time, null);

        RelativeLayout parent = (RelativeLayout) contentView.findViewById(R.id.question_time_parent);

        TextView time5View = (TextView) contentView.findViewById(R.id.question_time_5);
        TextView time10View = (TextView) contentView.findViewById(R.id.question_time_10);
        TextView time15View = (TextView) contentView.findViewById(R.id.question_time_15);
        TextView time20View = (TextView) contentView.findViewById(R.id.question_time_20);
        TextView time25View = (TextView) contentView.findViewById(R.id.question_time_25);
        TextView time30View = (TextView) contentView.findViewById(R.id.question_time_30);
        TextView voiceExampleView = (TextView) contentView.findViewById(R.id.question_time_voice_guide);

        // The -1 sizes equal MATCH_PARENT, so the popup covers the whole screen and taps outside
        // the option views land on the parent layout. The final true makes it focusable.
        final PopupWindow window = new PopupWindow(contentView, -1, -1, true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.PopupAnimation);
        // On older Android versions a PopupWindow only reacts to outside touches and the back key
        // when it has a background, so an empty BitmapDrawable is set for that.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.showAtLocation(view, Gravity.CENTER, 0, 0);

        // 点击任意位置，返回页面
        parent.setOnClickListener((v) -> ViewUtils.dismissPopupWindow(window));

        // 分别选择5, 10, 15, 20, 25, 30分钟
        time5View.setOnClickListener(new SelectTimeListener(5, callback, window));
        time10View.setOnClickListener(new SelectTimeListener(10, callback, window));
        time15View.setOnClickListener(new SelectTimeListener(15, callback, window));
        time20View.setOnClickListener(new SelectTimeListener(20, callback, window));
        time25View.setOnClickListener(new SelectTimeListener(25, callback, window));
        time30View.setOnClickListener(new SelectTimeListener(30, callback, window));

        // The voice-guide line is removed from layout (GONE, not INVISIBLE) when it is not wanted,
        // so it leaves no blank space.
        voiceExampleView.setVisibility(showVoiceExample ? View.VISIBLE : View.GONE);
        // The window is returned so the caller can dismiss it itself, for example when its screen
        // is closing.
        return window;
    }

    /**
     * 提醒完善信息；未弹出提醒时直接发送消息
     */
    public static void popNoticeWindow(final Context context, View view, Handler handler, int msgId, Object obj) {
        // popGeneralAlertWindow reports whether the alert was actually shown; its positive button
        // opens UserInfoActivity.
        boolean isShow = PopupHelper.popGeneralAlertWindow(context, view, "完善信息", "还有必填信息没有完善呢，完善后开始答题吧！", null, null, "去完善", () -> {
            Intent intent = new Intent(context, UserInfoActivity.class);
            context.startActivity(intent);
        } , null, true);

        // When no alert appeared, the caller's flow continues at once: the handler receives a
        // message whose what is msgId and whose obj is obj, delivered on the handler's own thread.
        if (!isShow) {
            Message msg = new Message();
            msg.what = msgId;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * 思路解答方式提示
     */
    public static void popIdeaHintWindow(final Context context, View view) {
        // With a null context the method returns without showing anything.
        if (context != null) {
            // 初始化view
            View contentView = LayoutInflater.from(context).inflate(R.layout.pop_answer_idea, null);

            TextView textView = (TextView) contentView.findViewById(R.id.pop_answer_idea_text);
            TextView btnIKnow = (TextView) contentView.findViewById(R.id.pop_answer_idea_btn_iknow);
            TextView btnIgnore = (TextView) contentView.findViewById(R.id.pop_answer_idea_btn_ignore);

            // 初始化popupwindow
            final PopupWindow popupWindow = ViewUtils.createPopupWindow(contentView);

            textView.setText(Html.fromHtml("此解答方式不必提供详细解答，仅提供<font color='#F8CE28'>思路分析和语音说明</font>即可。"));
            btnIKnow.setOnClickListener(v -> {
                ViewUtils.dismissPopupWindow(popupWindow);
            });
            btnIgnore.setOnClickListener(v -> {
                ViewUtils.dismissPopupWindow(popupWindow);
                Preferences.getInstance().set("pref_do_not_show_idea_window", true);
            });

            try {
                // Showing is posted to the anchor, which runs it once attached (the popup's own view
                // is attached only by showing it). Any exception raised when the post runs is
                // swallowed here, so the outer catch only covers the scheduling itself.
                view.post(() -> {
                    try {
                        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        // 显示失败时忽略
                    }
                });
            } catch (Exception e) {
                Logger.e("DYJ", "PopIdeaWindow Exception", e);
            }
        }
    }

    /**
     * 题目不适合解答
     */
    public static void popInvalidReasonWindow(Context context, View view, QuestionModel model, Handler handler, int quickMsgType, int callbackWhat) {
        // 初始化view
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_invalid_reason, null);
        // The same layout is reused by popRefuseReasonWindow, which only changes its title and
        // reason list.
        RelativeLayout parent = (RelativeLayout) contentView.findViewById(R.id.invalid_reason_parent);
        ListView listview = (ListView) contentView.findViewById(R.id.invalid_reason_list);
        TextView cancelView = (TextView) contentView.findViewById(R.id.invalid_reason_cancel);
        TextView sureView = (TextView) contentView.findViewById(R.id.invalid_reason_sure);

        // 初始化popupwindow
        final PopupWindow window = ViewUtils.createPopupWindow(contentView);

        // A tap on the dimmed background or on cancel closes the window without submitting
        // anything.
        OnClickListener onCloseListener = (v) -> {
            ViewUtils.dismissPopupWindow(window);
        };

        parent.setOnClickListener(onCloseListener);
        cancelView.setOnClickListener(onCloseListener);

        // The reasons come from generateInvalidReasonList, and the third adapter argument is false
        // here but true in popRefuseReasonWindow.
        QuestionInvalidReasonListAdapter adapter = new QuestionInvalidReasonListAdapter(context, QuestionProvider.generateInvalidReasonList(), false);
        listview.setAdapter(adapter);

        cancelView.setOnClickListener(v -> {
            ViewUtils.dismissPopupWindow(window);
        });

        sureView.setOnClickListener(v -> {
            // Confirming with nothing selected only shows a toast and leaves the window open, so
            // the user can still pick a reason.
            if (!adapter.hasSelectedReason()) {
                ToastUtil.show("请选择无效原因");
            }
            else {
                ViewUtils.dismissPopupWindow(window);
                ViewUtils.dismissPopupWindow(window);

                // The progress dialog is shown before the request starts, and nothing in this
                // method hides it.
                CustomProgressDialog.showProgressDialog(context, false, "正在提交");
                // The request carries -2, the ids of the selected reasons and the question model.
                // Its result is reported through handler using quickMsgType and callbackWhat.
                DayiWorkshopApplication.apiCenter.refusePushQuestion(-2, adapter.getSelectedReasonIds(), model, handler, quickMsgType, callbackWhat);
            }
        });

        // If the popup cannot be shown, the exception is logged and the method returns normally.
        try {
            window.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            Logger.e("DYJ", "PopInvalidReasonWindow Exception", e);
        }
    }

    public static void popRefuseReasonWindow(Context context, View view, QuestionModel model, Handler handler, int quickMsgType, int callbackWhat) {
        // 初始化view
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_invalid_reason, null);
        RelativeLayout parent = (RelativeLayout) contentView.findViewById(R.id.invalid_reason_parent);
        TextView titleView = (TextView) contentView.findViewById(R.id.invalid_reason_title);
        ListView listview = (ListView) contentView.findViewById(R.id.invalid_reason_list);
        TextView cancelView = (TextView) contentView.findViewById(R.id.invalid_reason_cancel);
        TextView sureView = (TextView) contentView.findViewById(R.id.invalid_reason_sure);

        // 初始化popupwindow
        final PopupWindow window = ViewUtils.createPopupWindow(contentView);

        OnClickListener onCloseListener = (v) -> {
            ViewUtils.dismissPopupWindow(window);
        };

        parent.setOnClickListener(onCloseListener);
        cancelView.setOnClickListener(onCloseListener);

        // The title is replaced because the layout is shared with the invalid-reason window.
        titleView.setText("请选择原因");

        QuestionInvalidReasonListAdapter adapter = new QuestionInvalidReasonListAdapter(context, QuestionProvider.generateRefuseReasonList(), true);
        listview.setAdapter(adapter);

        sureView.setOnClickListener(v -> {
            if (!adapter.hasSelectedReason()) {
                ToastUtil.show("请选择原因");
            }
            else {
                ViewUtils.dismissPopupWindow(window);
                CustomProgressDialog.showProgressDialog(context, false, "正在提交");

                // This path reads a single selected model, unlike popInvalidReasonWindow, which
                // sends a list of ids.
                KeyValueModel selectedModel = adapter.getSelectedModel();
                // Example: a selected model with id 9999 sends the fixed text "没有时间解答" and the
                // flag "yes". Any other id sends that model's own name with "no".
                boolean isNoTimeToAnswer = selectedModel.getId() == 9999; // 是否选择了没有空
                DayiWorkshopApplication.apiCenter.refuseQuestionAppoint(model, isNoTimeToAnswer ? "没有时间解答" : selectedModel.getName(),
                        isNoTimeToAnswer ? "yes" : "no", handler, quickMsgType, callbackWhat);
            }
        });

        try {
            window.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            Logger.e("DYJ", "PopInvalidReasonWindow Exception", e);
        }
    }

    /**
     * This is a non-static inner class, so it needs an enclosing QuestionUtil instance. That is
     * why displayQuestionTimePanel is an instance method while the other helpers are static.
     */
    class SelectTimeListener implements OnClickListener {

        private int time;
        private SelectTimeCallback callback;
        private PopupWindow window;

        public SelectTimeListener(int time, SelectTimeCallback callback, PopupWindow window) {
            this.time = time;
            this.callback = callback;
            this.window = window;
        }

        @Override
        public void onClick(View v) {
            // With a null callback the click still closes the panel, but no time is reported.
            if (callback != null) {
                callback.onSelectTime(time);
            }
            // Dismissing after the callback means the callback runs while the panel is still on
            // screen.
            ViewUtils.dismissPopupWindow(window);
        }
    }
}
