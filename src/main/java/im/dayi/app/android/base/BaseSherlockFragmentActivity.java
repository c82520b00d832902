/*
 * Base for ActionBarSherlock fragment activities, with the same AppManager registration, analytics
 * calls and floating-window handling as BaseActivity. It also tracks the receivers registered
 * through its registerReceiver overload. onDestroy unregisters them before the activity is
 * finished in AppManager. The remaining helpers bind views, text and images by id and post
 * messages to handlers.
 */
package im.dayi.app.android.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.FloatingWindowHelper;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.BuildConfig;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.AppManager;

import java.util.ArrayList;
import java.util.List;

public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {
    protected Preferences mPref;
    private List<BroadcastReceiver> mReceiverList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = Preferences.getInstance();
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Baidu Stats
        StatService.onResume(this);
        //Umeng Stats
        MobclickAgent.onResume(this);
        // From API 14, each resume calls toggleAVChatFloatingView with false unless AppManager's
        // current activity is a QuestionDetailActivity.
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
            // The floating window is hidden only when this process is not at foreground importance
            // or its info cannot be found. Moving between the app's own screens keeps the process
            // foreground.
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

    /**
     * Each call wraps a new anonymous receiver, so the duplicate check in registerReceiver never
     * matches it. Two calls with the same action register two receivers, and each calls finish().
     */
    protected void registerFinishBroadcast(String action) {
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        }, action);
    }

    protected void registerReceiver(BroadcastReceiver receiver, String... actions) {
        // Duplicates are found by list membership. A repeated receiver is skipped entirely,
        // including any new actions passed with it.
        if (mReceiverList == null || !mReceiverList.contains(receiver)) {
            IntentFilter iFilter = new IntentFilter();
            for (String action : actions) {
                iFilter.addAction(action);
            }
            super.registerReceiver(receiver, iFilter);
            if (mReceiverList == null) mReceiverList = new ArrayList<>();
            mReceiverList.add(receiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before super.onDestroy. The list is then cleared and set to
        // null, so a later registerReceiver starts a fresh list.
        if (mReceiverList != null && mReceiverList.size() > 0) {
            for (BroadcastReceiver receiver : mReceiverList) {
                unregisterReceiver(receiver);
            }
            mReceiverList.clear();
            mReceiverList = null;
        }
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * The cast is unchecked, so a wrong view type fails with ClassCastException at the caller. A
     * missing id returns null.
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
     * A null parent or a missing id returns null and attaches no listener.
     */
    public <T extends View> T bindView(View parent, int id, View.OnClickListener onclickListener) {
        View v = parent == null ? null : parent.findViewById(id);
        if (v != null) v.setOnClickListener(onclickListener);
        return (T) v;
    }

    /**
     * There is no null check, so the id must exist in the current layout and be a TextView, or
     * this throws.
     */
    public void bindText(int viewId, String content) {
        TextView tvView = bindView(viewId);
        tvView.setText(content);
    }

    public void bindImage(int viewId, String url) {
        ImageView imgView = bindView(viewId);
        // Loads url asynchronously through the shared ImageLoader, with options built from the
        // student_headimg_default drawable.
        ImageLoader.getInstance().displayImage(url, imgView, ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default));
    }

    /**
     * Builds a message with the given what and obj. The overload below sends an empty message with
     * only what set.
     */
    public void sendMsgToHandler(Handler handler, int msg, Object obj) {
        Message message = new Message();
        message.what = msg;
        message.obj = obj;
        handler.sendMessage(message);
    }

    public void sendMsgToHandler(Handler handler, int msg) {
        handler.sendEmptyMessage(msg);
    }
}
