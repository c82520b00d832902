/*
 * Base for plain activities. Each one registers itself with AppManager on creation and is removed
 * in onDestroy. It reports resume and pause to the two analytics SDKs and manages the audio/video
 * chat floating view. onCreate hides the title bar and copies the session token and user id into
 * fields. The bindView helpers wrap findViewById with an unchecked cast.
 */
package im.dayi.app.android.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.FloatingWindowHelper;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.BuildConfig;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.AppManager;
import im.dayi.app.library.util.ToastUtil;

public class BaseActivity extends Activity {
    protected UserSession mUserUtils;
    protected Preferences mPref;
    protected String mTokenFromSP;
    protected long mCurrentUserId;

    /**
     * Token and user id are read once here, so this instance does not see later changes in
     * UserSession. requestWindowFeature must come before any content is set, so subclasses call
     * setContentView after super.onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUserUtils = UserSession.getInstance();
        mPref = Preferences.getInstance();
        mTokenFromSP = mUserUtils.getUserToken();
        mCurrentUserId = mUserUtils.getUserId();
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Baidu Stats
        StatService.onResume(this);
        //Umeng Stats
        MobclickAgent.onResume(this);
        // From API 14, each resumed activity calls toggleAVChatFloatingView with false, except
        // when AppManager reports a QuestionDetailActivity as current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !(AppManager.getAppManager().currentActivity() instanceof QuestionDetailActivity)) {
            AVChatHelper.getInstance().toggleAVChatFloatingView(this, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActivityManager.RunningAppProcessInfo procInfo = DayiWorkshopApplication.getCurProcessInfo(this);
            boolean isForeground = false;
            // Moving to another screen of this app leaves the process at foreground importance, so
            // the window stays. It is hidden only when the process is not foreground or its info
            // is missing.
            if (procInfo != null && BuildConfig.APPLICATION_ID.equals(procInfo.processName) && procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isForeground = true;
            }
            if (!isForeground) {
                FloatingWindowHelper.getInstance().hideFloatingWindow();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Baidu Stats
        StatService.onPause(this);
        //Umeng Stats
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
     * caller's assignment. A missing id gives null.
     */
    public <T extends View> T bindView(int id) {
        return (T) findViewById(id);
    }

    public <T extends View> T bindView(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }

    public <T extends View> T bindView(int id, View.OnClickListener onclickListener) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(onclickListener);
        return (T) v;
    }

    /**
     * msg.obj must be null or a String. For example, "Load failed" with obj "timeout" shows "Load
     * failed：timeout"; a null or empty obj shows just "Load failed".
     */
    public void showFailText(String failMessage, Message msg) {
        String showMessage = msg.obj == null ? null : (String) msg.obj;
        ToastUtil.show(!TextUtils.isEmpty(showMessage) ? failMessage + "：" + showMessage : failMessage);
    }
}
