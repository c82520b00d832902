/*
 * Turns a Throwable into a plain-text report of app version, Android release, device model,
 * message and stack trace, then shows a dialog. One button passes the report to
 * CrashReportEmailListener; the other exits the app through AppManager.
 */
package com.minevia.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import im.dayi.app.library.util.AppManager;

/**
 * 崩溃报告：生成报告文本，并弹框让用户选择邮件发送或直接退出
 */
public class CrashReporter {

    public static String getCrashReport(Activity activity, Throwable ex) {
        PackageInfo info = AppUtils.getPackageInfo(activity);
        StringBuilder report = new StringBuilder();
        // The version line is left out when the package info is unavailable; the device line and
        // the trace are always written.
        if (info != null) {
            report.append("Version: ").append(info.versionName).append("(").append(info.versionCode).append(")\n");
        }
        report.append("Android: ").append(Build.VERSION.RELEASE).append("(").append(Build.MODEL).append(")\n");
        report.append("Exception: ").append(ex.getMessage()).append("\n");
        StringWriter trace = new StringWriter();
        // printStackTrace writes the full trace, including any causes, into the StringWriter
        // rather than the console.
        ex.printStackTrace(new PrintWriter(trace));
        report.append(trace.toString());
        return report.toString();
    }

    public static void sendAppCrashReport(final Activity activity, String crashReport) {
        // The dialog cannot be cancelled, so the back key and outside taps do not close it; the
        // user has to pick one of the buttons.
        new AlertDialog.Builder(activity)
                .setTitle("应用错误")
                .setMessage("抱歉，应用程序出现错误，即将退出。\n请提交错误报告，我们会尽快修复！")
                .setPositiveButton("提交报告", new CrashReportEmailListener(activity, crashReport))
                .setNegativeButton("退出", (dialog, which) -> {
                    dialog.dismiss();
                    AppManager.getAppManager().appExit();
                })
                .setCancelable(false)
                .show();
    }
}
