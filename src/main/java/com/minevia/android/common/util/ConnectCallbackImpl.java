/*
 * Handles the result of connecting the IM client with a token. A bad token or an error leads to a
 * retry through a fresh token request; the final outcome is reported to the supplied listener. The
 * retry budget is the static IMUtils.retryCount, shared by every connection attempt. Success
 * resets it and installs the message listener, the connection-status listener and the private-chat
 * input extensions.
 */
package com.minevia.android.common.util;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.module.im.msg.RecommendCourseMessageInputProvider;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

final class ConnectCallbackImpl extends RongIMClient.ConnectCallback {

    final IMUtils.ImConnectListener connectListener;
    final RongIMClient.OnReceiveMessageListener messageListener;

    ConnectCallbackImpl(IMUtils.ImConnectListener connectL, RongIMClient.OnReceiveMessageListener messageL) {
        this.connectListener = connectL;
        this.messageListener = messageL;
    }

    @Override
    public void onTokenIncorrect() {
        // With the counter starting at 0, two fresh token requests are made (at counts 0 and 1).
        // The third bad result reports failure and resets the counter to 0 for the next attempt.
        if (IMUtils.retryCount < 2) {
            IMUtils.requestImTokenBridge(connectListener, messageListener, true);
            IMUtils.retryCount ++;
        } else {
            IMUtils.notifyConnectFailed(connectListener, "token错误，超过最大尝试次数");
            IMUtils.retryCount = 0;
        }
    }

    @Override
    public void onSuccess(String userId) {
        IMUtils.retryCount = 0;
        DayiWorkshopApplication.isIMOnline = true;
        // 设置监听器
        if (messageListener != null) {
            RongIMClient.setOnReceiveMessageListener(messageListener);
        }
        IMUtils.notifyConnectSuccessBridge(connectListener);

        final RongIM rongIM = RongIM.getInstance();
        if (rongIM != null && rongIM.getRongIMClient() != null) {
            RongIMClientWrapper.setConnectionStatusListener(new IMUtils.ConnectionStatusHandler());
        }

        // Replaces the private-conversation input extensions with exactly these three, in this
        // order: course recommendation, image picker, camera.
        InputProvider.ExtendProvider[] extendProviders = new InputProvider.ExtendProvider[] {
                new RecommendCourseMessageInputProvider(RongContext.getInstance()),
                new ImageInputProvider(RongContext.getInstance()),
                new CameraInputProvider(RongContext.getInstance())
        };

        RongIM.getInstance().resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, extendProviders);
    }

    @Override
    public void onError(RongIMClient.ErrorCode error) {
        // The online flag is cleared on every error, even when a retry follows, and only onSuccess
        // sets it again.
        DayiWorkshopApplication.isIMOnline = false;
        if (IMUtils.retryCount < 2) {
            IMUtils.requestImTokenBridge(connectListener, messageListener, true);
            IMUtils.retryCount ++;
        } else {
            IMUtils.notifyConnectFailed(connectListener, error.getMessage());
            IMUtils.retryCount = 0;
        }
    }
}
