/*
 * Dialog click handler that dismisses the dialog and opens a chooser to send the stored crash
 * report as the body of an email, with a subject taken from string resources. It then calls
 * AppManager's appExit.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import im.dayi.app.android.R;
import im.dayi.app.library.util.AppManager;

final class CrashReportEmailListener implements DialogInterface.OnClickListener {
    final Context context;
    final String report;

    CrashReportEmailListener(Context context, String report) {
        this.context = context;
        this.report = report;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        dialog.dismiss();
        Intent send = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-report@app.example"});
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_crash_report_subject));
        send.putExtra(Intent.EXTRA_TEXT, report);
        context.startActivity(Intent.createChooser(send,
                "发送错误报告"));

        // appExit runs as soon as startActivity returns, without waiting for the user to pick an
        // app.
        AppManager appManager = AppManager.getAppManager();
        // 退出应用
        appManager.appExit();
    }
}
