/*
 * Handles the server reply to an IM token request. A usable token is saved to UserSession and
 * handed to IMUtils to connect, passing both listeners on to the connection callback. Every other
 * outcome reports a token failure to the listener, with its own message for each case: null
 * response, unsuccessful response, empty token, parse exception or request failure.
 */
package com.minevia.android.common.util;

import android.text.TextUtils;

import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.library.util.JSONUtil;

import io.rong.imlib.RongIMClient;

final class TokenRequest extends CommonResponseHandler {

    final IMUtils.ImConnectListener connectListener;
    final RongIMClient.OnReceiveMessageListener messageListener;

    TokenRequest(String tag, boolean needErrorHandle, IMUtils.ImConnectListener connectListener, RongIMClient.OnReceiveMessageListener messageListener) {
        super(tag, needErrorHandle);

        this.connectListener = connectListener;
        this.messageListener = messageListener;
    }

    @Override
    public void onSuccess(CommonResponse response) {
        if (response != null) {
            if (response.isSucceed()) {
                String rongIMUserToken = "";
                try {
                    // A missing data object or "im_token" field throws here and is reported
                    // through the catch as a token exception.
                    rongIMUserToken = JSONUtil.toJSONObject(response.getData()).getString("im_token");
                    if (!TextUtils.isEmpty(rongIMUserToken)) {
                        // The token is stored before connecting, so it is kept even if the
                        // connection then fails.
                        UserSession.getInstance().setUserImToken(rongIMUserToken);
                        IMUtils.connectWithTokenBridge(connectListener, rongIMUserToken, messageListener);
                    } else {
                        IMUtils.notifyTokenFailed(connectListener, "获取Token为空");
                    }
                } catch (Exception e) {
                    IMUtils.notifyTokenFailed(connectListener, "获取Token异常");
                }
            } else {
                IMUtils.notifyTokenFailed(connectListener, "获取Token失败：" + response.getMsg());
            }
        } else {
            IMUtils.notifyTokenFailed(connectListener, "获取Token失败");
        }

    }

    @Override
    public void onFailure() {
        IMUtils.notifyTokenFailed(connectListener, "获取Token错误");
    }
}
