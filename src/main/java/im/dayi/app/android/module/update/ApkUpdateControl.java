/*
 * Checks the server for a newer app version, reports the result, and can download and install the
 * new APK. checkAppUpdate compares the installed version code with the server's, stores and
 * broadcasts a "new version" flag, then shows either a notice popup or a "latest/failed" dialog.
 * Confirming the notice opens a progress dialog and starts a background thread that streams the
 * APK into a temporary file. That thread reports progress, completion and errors to mHandler,
 * which updates the views and installs the file. All steps share the singleton's fields, so
 * downloading only works after a successful check has filled mApkVersionInfo and apkUrl.
 */
package im.dayi.app.android.module.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.NetworkUtils;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.StorageUtils;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 提供更新检查和自动下载更新的功能。
 *
 */
public class ApkUpdateControl {
    /**
     * Lazily created single instance; every caller shares the same dialogs, paths and download
     * state.
     */
    private static ApkUpdateControl instance = null;
    Context mContext;
    ProgressDialog mProDialog;
    private Dialog latestOrFailDialog; // 已是最新版本，或者获取版本更新信息失败
    private static final int DIALOG_TYPE_LATEST = 0; // 提示已是最新版本
    private static final int DIALOG_TYPE_FAIL = 1; // 提示获取版本更新信息失败

    /**
     * Message codes that the download thread and canDownload send to mHandler.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = -1;
    private static final int DOWN_NOSDCARD = 0;
    private static final int MAX_RETRIES = 3; // 下载连接失败时最多重试次数
    private Thread downLoadThread;
    /**
     * Set by cancel, completion, error or exhausted retries, and polled by the download thread
     * while the UI thread writes it; getInstance clears it.
     */
    volatile boolean interceptFlag;
    /**
     * The size strings are formatted in MB by the download thread and read by mHandler for the
     * progress text; updateMsg is the body of the notice popup.
     */
    String tmpFileSize, apkFileSize, updateMsg;
    int progress;
    Dialog downloadDialog;
    ProgressBar mProgress;
    TextView mProgressText;
    int retries = 0;// 重试次数
    String apkUrl = "";
    private String savePath = "";
    String apkFilePath = "";// 保存文件的完整路径名
    String tmpFilePath = "";
    /**
     * Set only in onSuccess and then read by canDownload, the download thread and
     * warningDownloadError.
     */
    ApkVersionInfo mApkVersionInfo;
    int curVersionCode;
    private View mAnchorLayout; // 用来显示提示信息的界面控件

    private ApkUpdateControl() {
    }

    public static synchronized ApkUpdateControl getInstance() {
        if (instance == null) {
            instance = new ApkUpdateControl();
        }
        // Clearing the flag on every call lets a new caller start a download after an earlier one
        // was cancelled or finished.
        instance.interceptFlag = false;
        return instance;
    }

    /**
     * 检测更新, isShowMsg = true 时需要弹出提示信息
     */
    public void checkAppUpdate(final Context context, final boolean isShowMsg,
                               View anchorLayout) {
        mAnchorLayout = anchorLayout;
        retries = 0;// 重置重试次数
        // Without a network connection the method does nothing, not even the fail dialog.
        if (NetworkUtils.isNetworkConnected(context)) {
            mContext = context;
            // Needs mContext, which is assigned just above.
            getCurrentVersion(); // 获取当前版本
            // A spinner is created only when none exists. If one exists and it or the result
            // dialog is still showing, the call returns so no second check starts.
            if (isShowMsg) {// 显示正在检查更新的提示框
                if (mProDialog == null) {
                    mProDialog = ProgressDialog.show(mContext, null,
                            "正在检测软件版本，请稍后...", true, true);
                } else if (mProDialog.isShowing()
                        || (latestOrFailDialog != null && latestOrFailDialog.isShowing())) {
                    return;
                }
            }


            CommonResponseHandler resp = new CommonResponseHandler("App Update", true) {
                @Override
                public void onSuccess(CommonResponse response) {
                    if (isShowMsg && mProDialog != null) {
                        mProDialog.dismiss();
                        mProDialog = null;
                    }
                    if (response != null && response.isSucceed()) {
                        try {
                            // Builds the version info from the response data; a parse exception is
                            // caught below and shown as the fail dialog.
                            mApkVersionInfo = new ApkVersionInfo(JSONUtil.toJSONObject(response.getData()));
                            if (mApkVersionInfo != null) {
                                // Example: installed code 12 and server code 13 leads to the
                                // notice popup; a server code of 12 or lower leads to the "latest"
                                // dialog.
                                if (curVersionCode < mApkVersionInfo
                                        .getVersionCode()) {
                                    Logger.d("DYJ", "Has New Version!!!!!!!!!!!!!!!!!!!!");
                                    // The preference key includes the installed version name, so
                                    // the flag is kept per installed version. The broadcast tells
                                    // listeners to reread it.
                                    Preferences.getInstance().set("pref_has_new_version_" + SystemUtils.getAppVersionName(context), true);
                                    sendNewVersionReceiver(context);
                                    apkUrl = mApkVersionInfo.getDownloadUrl();
                                    String cv = mContext.getString(R.string.app_current_version);
                                    // Replaces the literal "d%" token in the resource text with
                                    // the new version name.
                                    cv = cv.replace("d%", mApkVersionInfo.getVersionName());
                                    // With enforce 1, the force description sits between the
                                    // version line and the change log, and the popup has no
                                    // dismiss button.
                                    if (mApkVersionInfo.getEnforce() == 1) {
                                        updateMsg = cv + mContext.getString(R.string.app_version_force_description);
                                        updateMsg += mApkVersionInfo.getChangeLog();
                                    } else {
                                        updateMsg = cv + mApkVersionInfo.getChangeLog();
                                    }
                                    showNoticeDialog(mApkVersionInfo.getEnforce() == 1);
                                } else {
                                    Preferences.getInstance().set("pref_has_new_version_" + SystemUtils.getAppVersionName(context), false);
                                    sendNewVersionReceiver(context);
                                    showLatestOrFailDialog(isShowMsg, DIALOG_TYPE_LATEST);
                                }
                            } else {
                                showLatestOrFailDialog(isShowMsg, DIALOG_TYPE_LATEST);
                            }
                        } catch (Exception e) {
                            showLatestOrFailDialog(isShowMsg, DIALOG_TYPE_FAIL);
                        }
                    } else {
                        showLatestOrFailDialog(isShowMsg, DIALOG_TYPE_FAIL);
                    }
                }

                @Override
                public void onFailure() {
                    // Unlike onSuccess, this dismisses the spinner whether or not isShowMsg is
                    // set, but only while it is showing.
                    if (mProDialog != null && mProDialog.isShowing()) {
                        mProDialog.dismiss();
                        mProDialog = null;
                    }
                    showLatestOrFailDialog(isShowMsg, DIALOG_TYPE_FAIL);
                }
            };
            DayiWorkshopApplication.apiCenter.getLatestReleaseVersionInfo(resp);
        }
    }

    /**
     * Sends a bare broadcast with only an action and no extras; receivers must read the preference
     * themselves.
     */
    final void sendNewVersionReceiver(Context context) {
        Intent refresh = new Intent();
        refresh.setAction("action_refresh_new_version_flag");
        context.sendBroadcast(refresh);
    }

    /**
     * Does nothing unless isShowMsg is set. It dismisses any earlier dialog first, so the field
     * holds at most one, and an exception from show is logged rather than thrown.
     */
    final void showLatestOrFailDialog(boolean isShowMsg, int dialogType) {
        if (isShowMsg) {
            if (latestOrFailDialog != null) {
                latestOrFailDialog.dismiss();
                latestOrFailDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(mContext.getResources().getString(R.string.app_tips_title));
            if (dialogType == DIALOG_TYPE_LATEST) {
                builder.setMessage(mContext.getResources().getString(R.string.app_version_last));
            } else if (dialogType == DIALOG_TYPE_FAIL) {
                builder.setMessage(mContext.getResources().getString(R.string.app_version_none));
            }
            builder.setPositiveButton(mContext.getResources().getString(R.string.sure), null);
            latestOrFailDialog = builder.create();
            try {
                latestOrFailDialog.show();
            } catch (Exception e) {
                Logger.e("DYJ", "ApkUpdateControl showDialog Exception", e);
            }
        }
    }

    /**
     * 获取当前客户端版本信息
     */
    private void getCurrentVersion() {
        curVersionCode = AppUtils.getPackageInfo(mContext).versionCode;
    }

    /**
     * 显示软件更新对话框
     */
    final void showNoticeDialog(boolean isForce) {

        // Both branches open the download dialog on confirm. The forced one has no "later" button
        // and passes false as the last argument; the optional one passes true.
        if (isForce) {
            PopupHelper.TriggerCallback okCallback = () -> showDownloadDialog(isForce);
            PopupHelper.popGeneralAlertWindow(mContext, mAnchorLayout, null, updateMsg, null, null,
                    "点击更新", okCallback, null, false);
        } else {
            PopupHelper.TriggerCallback okCallback = () -> showDownloadDialog(isForce);
            PopupHelper.popGeneralAlertWindow(mContext, mAnchorLayout, null, updateMsg, "以后再说", null,
                    "点击更新", okCallback, null, true);
        }
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog(boolean isForce) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString( R.string.app_checkupdate_title));
        // For a forced update the dialog can't be cancelled. The key listener returns true for the
        // first press of keyCode 4, which consumes that key.
        if (isForce) {
            builder.setOnKeyListener((DialogInterface.OnKeyListener) (dialog, keyCode, event) -> keyCode == 4
                    && event.getRepeatCount() == 0).setCancelable(false);
        }
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_apk_update, null);
        // Kept in fields so mHandler can update them from DOWN_UPDATE messages.
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        mProgressText = (TextView) v.findViewById(R.id.update_progress_text);
        builder.setView(v);
        // The cancel button and the cancel listener both set interceptFlag, which ends the
        // thread's read and retry loops at their next check.
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancle),
                (dialog, i) -> {
                    dialog.dismiss();
                    interceptFlag = true;
                });
        builder.setOnCancelListener((dialog) -> {
            dialog.dismiss();
            interceptFlag = true;
        });
        downloadDialog = builder.create();
        downloadDialog.setCanceledOnTouchOutside(false);
        try {
            downloadDialog.show();
        } catch (Exception e) {
            Logger.e("DYJ", "ApkUpdateControl showDialog Exception", e);
        }
        // Runs even if show threw, so the download can proceed without a visible dialog.
        downloadApk();
    }

    private Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {

            FileOutputStream fos = null;
            InputStream is = null;
            try {
                // Data goes to the tmp file and is renamed to the apk name only at end of stream.
                // canDownload's existence check therefore sees only finished files.
                File file = new File(apkFilePath);
                File tmpFile = new File(tmpFilePath);
                // Opening the stream empties any tmp file left by an earlier attempt, so every
                // download starts from zero.
                fos = new FileOutputStream(tmpFile);
                // The outer loop retries: each pass opens a fresh connection until a download
                // ends, a cancel occurs or retries run out.
                while (!interceptFlag) {
                    // With MAX_RETRIES 3, failed attempts at retries 0, 1, 2 and 3 are allowed;
                    // the fifth pass sees 4 and reports DOWN_ERROR.
                    if (retries > MAX_RETRIES) {
                        interceptFlag = true;
                        mHandler.sendEmptyMessage(DOWN_ERROR);
                        break;
                    }
                    URL url = new URL(mApkVersionInfo.getDownloadUrl());
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    String fileUrl = conn.getURL().toString();
                    // A response counts only if the code is 200 and the final connection URL
                    // equals apkUrl. Any other code, or a different final URL, is treated as a
                    // failed attempt.
                    if (responseCode == 200 && apkUrl.equals(fileUrl)) {
                        // 获取文件大小
                        int length = conn.getContentLength();
                        // 创建输入流
                        is = conn.getInputStream();
                        DecimalFormat df = new DecimalFormat("0.00");
                        // Example: a length of 5,242,880 bytes formats as "5.00MB".
                        apkFileSize = df.format((float) length / 1024 / 1024)
                                + "MB";
                        int count = 0;
                        byte buf[] = new byte[1024];

                        do {
                            int numread = is.read(buf);
                            count += numread;
                            tmpFileSize = df.format((float) count / 1024 / 1024)
                                    + "MB";
                            // Example: 2,621,440 of 5,242,880 bytes gives progress 50.
                            progress = (int) (((float) count / length) * 100);
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                            // A read of -1 marks the end of the stream. DOWN_OVER is sent only if
                            // the rename succeeds, but the flag is set either way, so both loops
                            // stop.
                            if (numread <= 0) {
                                if (tmpFile.renameTo(file)) {
                                    mHandler.sendEmptyMessage(DOWN_OVER);
                                }
                                interceptFlag = true;
                                break;
                            } else {
                                fos.write(buf, 0, numread);
                            }
                        } while (!interceptFlag);// 循环写文件
                        conn.disconnect();
                    } else {
                        // 连接错误则重试
                        conn.disconnect();
                        // A refused attempt only raises the counter; the loop then tries again
                        // right away.
                        retries++;
                    }
                } // while
            } catch (IOException e) {
                // Any IOException from connecting, reading or writing ends the thread with a
                // single DOWN_ERROR and is not retried.
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_ERROR);
            } finally {
                // An error while closing the streams also reports DOWN_ERROR.
                try {
                    if (fos != null) {
                        fos.close();
                    }

                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWN_ERROR);
                }
            }
        }
    };

    /**
     * The file names are the app_package string plus the version name, with ".apk" for the
     * finished file and ".tmp" for the partial one.
     */
    private boolean canDownload() {
        boolean isCan = false;
        String apkName = mContext.getString(R.string.app_package)
                + mApkVersionInfo.getVersionName() + ".apk";
        String tmpName = mContext.getString(R.string.app_package)
                + mApkVersionInfo.getVersionName() + ".tmp";

        // Paths are set only when external storage is mounted. Otherwise they keep any earlier
        // value, which is the empty string on first use and leads to DOWN_NOSDCARD.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = StorageUtils.getSDCARDRootPath() + "/dayi.im/sys/";
            File file = new File(savePath);
            if (!file.exists()) {// 判断是否创建
                file.mkdirs();
            }
            apkFilePath = savePath + apkName;
            tmpFilePath = savePath + tmpName;
        }
        if (TextUtils.isEmpty(apkFilePath)) {
            mHandler.sendEmptyMessage(DOWN_NOSDCARD);
        } else {
            File ApkFile = new File(apkFilePath);
            // 是否已下载更新文件
            if (ApkFile.exists()) {
                downloadDialog.dismiss();
                // 安装文件
                AppUtils.installApk(mContext, apkFilePath);
            } else {
                isCan = true;
            }
        }
        return isCan;
    }

    private void downloadApk() {
        // retries is reset only by checkAppUpdate, so this guard reflects the last thread's failed
        // attempts.
        if (retries > MAX_RETRIES) {
            mHandler.sendEmptyMessage(DOWN_ERROR);
            return;
        }
        // 判断是否可以下载
        if (canDownload()) {
            // An empty apkUrl skips the download silently and leaves the dialog open.
            if (StringUtils.isEmpty(apkUrl)) {
                return;
            }
            // 启动线程下载更新
            downLoadThread = new Thread(mDownApkRunnable);
            downLoadThread.start();
        }

    }

    /**
     * Created with the instance in getInstance, so messages run on the Looper of the thread that
     * first called it; the view updates here expect that to be the UI thread.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    mProgressText.setText(tmpFileSize + "/" + apkFileSize);
                    break;
                case DOWN_OVER:
                    // Closes the dialog and installs from apkFilePath, the renamed, complete file.
                    downloadDialog.dismiss();
                    AppUtils.installApk(mContext,apkFilePath);
                    break;
                case DOWN_ERROR:
                    warningDownloadError();
                    break;
                case DOWN_NOSDCARD:
                    // Sent by canDownload when no save path could be set; the dialog is closed and
                    // a toast explains why.
                    downloadDialog.dismiss();
                    Toast.makeText(mContext, "无法下载安装文件，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    /**
     * hide keeps the download dialog object. For a forced update, the popup's only button ends the
     * process with System.exit(0); the optional popup closes with either of its buttons.
     */
    final void warningDownloadError() {
        // 下载失败
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.hide();
        }
        if (mApkVersionInfo.getEnforce() == 1) {
            PopupHelper.TriggerCallback okCallback = () -> {
                System.exit(0);
            };
            PopupHelper.popGeneralAlertWindow(mContext, mAnchorLayout, null,
                    "下载失败，请到各大APP商城更新使用。", null, null,
                    "我知道了", okCallback, null, false);
        } else {
            PopupHelper.popGeneralAlertWindow(mContext, mAnchorLayout, null,
                    "下载失败，您可以到设置页面中手动更新，也可以从各大APP商场更新。",
                    "取消", null, "我知道了", null, null, true);
        }
    }


}
