/*
 * Receives the outcome of an IM connection attempt made to start a chat with one student, keeping
 * that student's id, name and portrait until the connection succeeds. Each callback first hides
 * the shared progress dialog; success then opens the private chat, while either failure shows a
 * toast.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

final class ChatStartCallback implements IMUtils.ImConnectListener {
    final Context context;
    final int studentId;
    final String studentName;
    final String studentPortrait;

    ChatStartCallback(Context context, int studentId, String studentName, String studentPortrait) {
        this.context = context;
        this.studentId = studentId;
        this.studentName = studentName;
        this.studentPortrait = studentPortrait;
    }

    @Override
    public void onGetTokenFail(String errorMsg) {
        dismissProgress();
        // The error text is appended to the fixed failure message only when it is non-empty, so a
        // null message still gives a readable toast.
        ToastUtil.show(TextUtils.isEmpty(errorMsg) ? "初始化聊天失败" : "初始化聊天失败：" + errorMsg);
    }

    @Override
    public void onConnectSuccess() {
        dismissProgress();
        IMUtils.openPrivateChat(context, studentId, studentName, studentPortrait);
    }

    @Override
    public void onConnectFail(String errorMsg) {
        dismissProgress();
        ToastUtil.show(TextUtils.isEmpty(errorMsg) ? "初始化聊天失败" : "初始化聊天失败：" + errorMsg);
    }

    private void dismissProgress() {
        CustomProgressDialog.hideProgressDialog();
    }
}
