/*
 * Settings screen whose rows open notification settings, feedback, cache clearing, an update check
 * and an "about us" web page. Cache clearing asks for confirmation, then a worker thread measures,
 * clears and re-measures the image cache folder and reports through mHandler, which shows toasts
 * on the main thread. A per-version preference drives the new-version flag, drawn in initLayout
 * and redrawn whenever the refresh broadcast arrives; the receiver lives from onCreate to
 * onDestroy.
 */
package im.dayi.app.android.module.mine.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.CacheUtils;
import com.minevia.android.common.util.FileUtils;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.module.update.ApkUpdateControl;
import im.dayi.app.android.module.web.WebActivity;
import im.dayi.app.library.util.SystemUtils;
import im.dayi.app.library.util.ToastUtil;

import java.io.File;

/**
 * 设置
 *
 */
public class SettingsActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
	/**
	 * Anchor view for the confirmation popup and the update check.
	 */
	private LinearLayout mParentLayout;
	private RelativeLayout mMsgLayout;
	private RelativeLayout mFeedbackLayout;
	private RelativeLayout mClearCacheLayout;
	private RelativeLayout mCheckUpdateLayout;
	private RelativeLayout mAboutLayout;
	private ImageView mNewVersionFlagView;

	private NewVersionBroadcastReceiver mReceiver;
	private Preferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting);
		mPref = Preferences.getInstance();
		initLayout();
		registerNewVersionReceiver();
	}

	private void initLayout() {
		setAbTitle("设置");
		mParentLayout = (LinearLayout)findViewById(R.id.settings_parent);
		mMsgLayout = (RelativeLayout)findViewById(R.id.settings_msg);
		mFeedbackLayout = (RelativeLayout)findViewById(R.id.settings_feedback);
		mClearCacheLayout = (RelativeLayout)findViewById(R.id.settings_clear_cache);
		mCheckUpdateLayout = (RelativeLayout)findViewById(R.id.settings_check_update);
		mAboutLayout = (RelativeLayout)findViewById(R.id.settings_about);
		mNewVersionFlagView = (ImageView) findViewById(R.id.settings_check_update_new_flag);
		
		mMsgLayout.setOnClickListener(this);
		mFeedbackLayout.setOnClickListener(this);
		mClearCacheLayout.setOnClickListener(this);
		mCheckUpdateLayout.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);

		// 是否有新版本标志
		showNewVersionFlag();
	}

	private void registerNewVersionReceiver() {
		mReceiver = new NewVersionBroadcastReceiver();
		IntentFilter filter = new IntentFilter("action_refresh_new_version_flag");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mMsgLayout) {
			startActivity(new Intent(this, NotificationSettingsActivity.class));
		} else if (v == mFeedbackLayout) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (v == mClearCacheLayout) {
			clearCache();
		} else if (v == mCheckUpdateLayout) {
			checkUpdate();
		} else if (v == mAboutLayout) {
			WebActivity.gotoWebActivity(this, "关于我们", "http://t.app.example/api/app/view/aboutus/");
		}
	}

	private void clearCache() {
		// Only confirming in the popup runs doClearCache; cancelling does nothing.
		PopupHelper.popGeneralAlertWindow(this, mParentLayout, null, "确定要清除本地缓存吗？", "取消", null, "确定", () -> {
            doClearCache();
        }, null, true);
	}

	final void doClearCache() {
		// File work runs off the UI thread; results reach the screen only through mHandler
		// messages.
		new Thread(() -> {
            try {
                mHandler.sendEmptyMessage(MSG_CLEAR_APP_CACHE_START);
                File imgFilePath = new File(FileUtils.getSDCARDRootPath() + "/dayi.im/caches/");
                // Size measured before clearing; freeImgfileSize below is measured after, so the
                // message carries both.
                long imgfileSize = FileUtils.getDirSize(imgFilePath);
                // Passes the current time to the clearing call and keeps the count it returns as
                // the number of deleted files.
                long deletedCachePicNum = CacheUtils.clearCacheFolder(imgFilePath, System.currentTimeMillis());
                long freeImgfileSize = FileUtils.getDirSize(imgFilePath);

                Message msg = new Message();
                msg.what = MSG_CLEAR_APP_CACHE_END;
                msg.obj = FileUtils.formatFileSize(imgfileSize) + ","
                        + deletedCachePicNum + "个文件," + FileUtils.formatFileSize(freeImgfileSize);
                // The end toast is posted at least 300 ms after the start toast.
                mHandler.sendMessageDelayed(msg, 300);
            } catch (Exception e) {
                // On an exception only a log entry is written and no end message is sent, so the
                // start toast is the only feedback.
                Logger.e("DYJ", "Clear Cache Exception", e);
		}
        }).start();
	}

	private void checkUpdate() {
		ApkUpdateControl.getInstance().checkAppUpdate(this, true, mParentLayout);
	}
	
	private void showNewVersionFlag() {
		// The key includes the installed version name, so a flag saved under one version does not
		// show after the app moves to another.
		mNewVersionFlagView.setVisibility(
				mPref.getBoolean("pref_has_new_version_" + SystemUtils.getAppVersionName(this)) ? View.VISIBLE : View.GONE);
	}

	private final int MSG_CLEAR_APP_CACHE_START = 1;
	/**
	 * Codes 1 and 2, matched in mHandler.
	 */
	private final int MSG_CLEAR_APP_CACHE_END = MSG_CLEAR_APP_CACHE_START + 1;

	/**
	 * Created on the main thread with the activity, so messages sent from the worker thread are
	 * handled there.
	 */
	private Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case MSG_CLEAR_APP_CACHE_START:
                ToastUtil.show(R.string.app_clear_cache_start);
                break;
            case MSG_CLEAR_APP_CACHE_END:
                // The message is split on commas: "1.20MB,12个文件,0.00B" gives size before, file
                // count and size after.
                String result[] = ((String) msg.obj).split(",");
                String freeSize = result[0];
                String fileNum = result[1];
                String freeImgFileSize = result[2];
                // result[0] is the size measured before clearing, so an empty folder shows the
                // "nothing to clear" toast instead of the three-value format.
                if (freeSize.equals("0.00B")) {
                    ToastUtil.show("当前没有缓存可清除。");
                } else {
                    ToastUtil.show(String.format(getString(R.string.app_clear_cache_end), freeSize,
                            fileNum,
                            freeImgFileSize));
                }
                break;
        }
        return false;
    });

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * 收到新版本信息的receiver
	 *
	 */
	class NewVersionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the stored flag, so the icon follows whatever the sender saved.
			showNewVersionFlag();
		}
	}
}
