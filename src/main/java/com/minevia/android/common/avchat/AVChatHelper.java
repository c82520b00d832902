/*
 * Runs the answering side of a voice call on an Agora RtcEngine, created with the application
 * context and given the AvChatEventHandler that holds the call state. Accept, hang-up and refuse
 * each post an operation to BaseApi.API_AV_OPERATE carrying a question id and the question token
 * stored in Preferences. Teardown goes through the event bus: the helper registers itself on
 * construction, and onEventMainThread leaves the channel, stops AVChatTimer, resets the state and
 * hides the floating window. init() must run before getInstance() returns anything but null.
 */
package com.minevia.android.common.avchat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;
import com.minevia.android.common.web.EmptyResponseHandler;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.android.manager.webapi.BaseApi;
import io.agora.rtc.RtcEngine;

/**
 * 语音通话：持有 Agora 引擎及其 AvChatEventHandler，负责接听、挂断、拒绝和通话悬浮窗。
 * 通话状态存放在 AvChatEventHandler 中；收到 AVChatEvent(12) 时结束通话。
 */
public class AVChatHelper {
    private static final String AGORA_VENDOR_KEY = "YOUR_AGORA_VENDOR_KEY";

    /**
     * Assigned only in init(); null until then.
     */
    private static AVChatHelper instance;

    private Context mContext;
    private Preferences mPref;
    private AvChatEventHandler mEventHandler;
    private RtcEngine mRtcEngine;
    /**
     * True from acceptAVConnection until teardown; tells onEventMainThread whether a channel may
     * need leaving.
     */
    private boolean mIsAccepted;

    private AVChatHelper(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mPref = Preferences.getInstance();
        mEventHandler = new AvChatEventHandler();
        mRtcEngine = RtcEngine.create(mContext, AGORA_VENDOR_KEY, mEventHandler);
        // This registration is what routes AVChatEvent to onEventMainThread; without it,
        // cancelling would never tear the call down.
        EventBus.getDefault().register(this);
    }

    public static void init(Context context) {
        instance = new AVChatHelper(context);
    }

    public static AVChatHelper getInstance() {
        return instance;
    }

    public int getState() {
        return mEventHandler.getState();
    }

    public void setState(int state) {
        mEventHandler.setState(state);
    }

    public boolean isAccepted() {
        return mIsAccepted;
    }

    /**
     * 有通话且 hide 为 false 时显示悬浮窗，否则隐藏。
     */
    public void toggleAVChatFloatingView(Activity activity, boolean hide) {
        if (hide || getState() == AvChatEventHandler.STATE_IDLE) {
            FloatingWindowHelper.getInstance().hideFloatingWindow();
        } else {
            FloatingWindowHelper.getInstance().showFloatingWindow(activity, getState());
        }
    }

    /**
     * 接听：上报后以问题 token 为频道名加入通话，学生加入后转为已接通。
     */
    public void acceptAVConnection() {
        // Set before the server replies, so a cancel arriving in between still calls leaveChannel.
        mIsAccepted = true;
        // Read before the request so the join uses the token that was current at acceptance, even
        // if the preference changes before the reply.
        final String channelName = mPref.getString("pref_current_av_question_token");
        operateAVConnection(mPref.getInteger("pref_current_av_question_id"), BaseApi.API_AV_OPERATE_ACCEPT, null,
                new CommonResponseHandler("AcceptAVConnection", true) {
                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (response != null && response.isSucceed()) {
                            // The user id is narrowed to int for the engine's uid argument.
                            mRtcEngine.joinChannel(null, channelName, "", (int) UserSession.getInstance().getUserId());
                        } else {
                            // A reply that reports failure shows the server's message; a null
                            // reply falls back to the generic text.
                            cancelAVConnection(response != null ? response.getMsg() : "接听失败", 0);
                        }
                    }

                    @Override
                    public void onFailure() {
                        cancelAVConnection("接听失败，请检查网络", 0);
                    }
                });
    }

    public void hangUpAVConnection() {
        // The hang-up request's outcome is ignored, and local teardown starts at once without
        // waiting for the server.
        operateAVConnection(mPref.getInteger("pref_current_av_question_id"), BaseApi.API_AV_OPERATE_HANGUP, null,
                new EmptyResponseHandler());
        // isActive is 1 here and 0 after a failed accept; the value is passed unchanged to
        // AvChatEventHandler.
        cancelAVConnection("通话已结束", 1);
    }

    public void refuseAVConnection(int qid, String reason, CommonResponseHandler handler) {
        // Unlike accept and hang-up, refuse takes its question id and response handler from the
        // caller instead of the stored id.
        operateAVConnection(qid, BaseApi.API_AV_OPERATE_REFUSE_CALL, reason, handler);
    }

    private void operateAVConnection(int qid, String op, String reason, CommonResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("qid", qid);
        // The token always comes from preferences, even when refuse supplies its own qid.
        params.put("question_token", mPref.getString("pref_current_av_question_token"));
        params.put("op", op);
        // Null or empty reasons are left out of the request.
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason", reason);
        }
        AsyncWebClient.post(mContext, BaseApi.API_AV_OPERATE, params, handler);
    }

    /**
     * 有通话时发出 AVChatEvent(12)，由 onEventMainThread 结束通话。
     */
    public void cancelAVConnection(String reason, int isActive) {
        mEventHandler.cancelAVConnection(reason, isActive);
    }

    public void onEventMainThread(AVChatEvent event) {
        if (event.getType() == AVChatEvent.TYPE_CANCEL_AV) {
            // Only an accepted call has a channel to leave; the other cleanup below runs either
            // way.
            if (mIsAccepted) {
                mRtcEngine.leaveChannel();
                mIsAccepted = false;
            }
            AVChatTimer.getInstance().stopTimer();
            setState(AvChatEventHandler.STATE_IDLE);
            FloatingWindowHelper.getInstance().hideFloatingWindow();
        }
    }
}
