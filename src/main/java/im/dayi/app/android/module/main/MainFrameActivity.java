package im.dayi.app.android.module.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.anchorer.lib.view.TabItem;
import com.anchorer.lib.view.TabContainer;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.MsgUtil;
import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockFragmentActivity;
import im.dayi.app.android.manager.receiver.GetuiPushReceiver;
import im.dayi.app.android.module.course.detail.CourseDetailActivity;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.home.HomeFragment;
import im.dayi.app.android.module.mine.MineFragment;
import im.dayi.app.android.module.msg.MsgFragment;
import im.dayi.app.android.module.orders.OrderDetailActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.question.hard.HardQuestionPageFragment;
import im.dayi.app.android.module.question.push.PushQuestionActivity;
import im.dayi.app.android.module.question.push.QuestionPageFragment;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.update.ApkUpdateControl;
import im.dayi.app.android.module.web.WebActivity;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import io.rong.imlib.RongIMClient;

public class MainFrameActivity extends BaseSherlockFragmentActivity implements TabContainer.TabListener,
        RongIMClient.OnReceiveMessageListener {

    final int INDEX_HOME = 0;

    final int INDEX_HARD_QUESTION = 1;

    final int INDEX_MSG = 2;

    final int INDEX_MINE = 3;

    private RelativeLayout mParentLayout;

    private ViewPager mViewPager;

    private TextView mMsgCountView;

    private TabContainer mContainer;

    private HomeFragment mHomeFragment;

    private HardQuestionPageFragment mHardQuestionFragment;

    private MsgFragment mMsgFragment;

    private MineFragment mMineFragment;

    private LogoutBroadcastReceiver mLogoutReceiver;

    private UpdateUnreadMsgCountBroadcastReceiver mMsgCountReceiver;

    private LoginExceptionBroadcastReceiver mLoginExceptionReceiver;

    private long mLatestTimeMillis;

    private final int DOUBLE_TAP_TIMEOUT = 2500; // 单位：ms

    public static final String FIELD_ENTRY = "entry";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_EXTRA = "extra";
    public static final int ENTRY_DEFAULT = 1;
    public static final int ENTRY_PUSH = 2;

    private Preferences mPref;

    private final int MSG_UPDATE_MSG = 1;
    private final int MSG_REPORT_PUSH_MODE_FAIL = 12;

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();

            switch (msg.what) {

                case MSG_UPDATE_MSG: {
                    updateMsgCount();
                    break;
                }

                case MSG_REPORT_PUSH_MODE_FAIL: {
                    String tip = msg.obj == null ? null : msg.obj.toString();
                    ToastUtil.show(TextUtils.isEmpty(tip) ? "操作失败，请稍后再试" : "操作失败：" + tip);
                    break;
                }
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame);
        mPref = Preferences.getInstance();
        initViews();
        initData();
    }

    private void initViews() {
        mParentLayout = (RelativeLayout) findViewById(R.id.main_frame_parent);
        mViewPager = (ViewPager) findViewById(R.id.main_frame_pager);
        mContainer = new TabContainer(mViewPager, 3, new MainTabPagerAdapter(getSupportFragmentManager()),
                this);

        mContainer
                .addTabViews(new TabItem(this,
                        (RelativeLayout) findViewById(R.id.main_frame_tab_question),
                        (TextView) findViewById(R.id.main_frame_tab_question_text),
                        (ImageView) findViewById(R.id.main_frame_tab_question_image),
                        android.R.color.transparent, android.R.color.transparent,
                        R.color.main_tab_text, R.color.main_tab_text_active,
                        R.drawable.tab_question, R.drawable.tab_question_active));

        mContainer
                .addTabViews(new TabItem(this,
                        (RelativeLayout) findViewById(R.id.main_frame_tab_teach),
                        (TextView) findViewById(R.id.main_frame_tab_teach_text),
                        (ImageView) findViewById(R.id.main_frame_tab_teach_image),
                        android.R.color.transparent, android.R.color.transparent,
                        R.color.main_tab_text, R.color.main_tab_text_active,
                        R.drawable.tab_hard_question, R.drawable.tab_hard_question_active));

        mContainer
                .addTabViews(new TabItem(this,
                        (RelativeLayout) findViewById(R.id.main_frame_tab_msg),
                        (TextView) findViewById(R.id.main_frame_tab_msg_text),
                        (ImageView) findViewById(R.id.main_frame_tab_msg_image),
                        android.R.color.transparent, android.R.color.transparent,
                        R.color.main_tab_text, R.color.main_tab_text_active, R.drawable.tab_msg,
                        R.drawable.tab_msg_active));

        mContainer
                .addTabViews(new TabItem(this,
                        (RelativeLayout) findViewById(R.id.main_frame_tab_mine),
                        (TextView) findViewById(R.id.main_frame_tab_mine_text),
                        (ImageView) findViewById(R.id.main_frame_tab_mine_image),
                        android.R.color.transparent, android.R.color.transparent,
                        R.color.main_tab_text, R.color.main_tab_text_active, R.drawable.tab_mine,
                        R.drawable.tab_mine_active));

        mContainer.setTabAtPosition(0, false);
        mViewPager.setCurrentItem(0);

        mMsgCountView = (TextView) findViewById(R.id.main_frame_tab_msg_count);
    }

    private void initData() {

        registerLogoutReceiver();
        registerUpdateMsgCountReceiver();
        registerLoginExceptionReceiver();

        updateTabMsgCountView();

        IMUtils.setRongIMReceiveMessageListener(this);
        IMUtils.connectRongIMServer(null, null);

        resolvePushIntent();
        ApkUpdateControl.getInstance().checkAppUpdate(this, false, mParentLayout);

        DayiWorkshopApplication.apiCenter.updateKpVersion();
        checkShowGuide();
    }

    private void checkShowGuide() {
        long showTimestamp = mPref.getLong("pref_show_rules_window_time");
        long now = System.currentTimeMillis() / 1000;
        // 距上次显示规则窗口满一周（单位：秒）
        if (now - showTimestamp >= 604800L) {
            checkShowRulesWindow();
        }
    }

    private void checkShowRulesWindow() {
        mViewPager.post(() -> {
            Preferences instance = Preferences.getInstance();
            long timestamp = instance.getLong("pref_show_rules_window_time");
            long now = System.currentTimeMillis() / 1000;
            if (now - timestamp >= 604800L) {
                boolean shown = PopupHelper
                        .popGeneralAlertWindow(MainFrameActivity.this, mViewPager,
                                "答疑核心规则", // 标题
                                "禁止摘抄网上答案。\n禁止恶意刷题，无效作答。\n禁止与学生发生语言冲突。\n违者将处以冻结账号、扣除所得、开除等处罚。", // 提示内容
                                null, null,
                                "知道了", null, null, true);
                if (shown) { // 如果窗口成功显示，则更新提示记录
                    instance.set("pref_show_rules_window_time", System.currentTimeMillis() / 1000);
                }
            }
        });
    }

    private void resolvePushIntent() {
        Intent data = getIntent();
        String extra = data.getStringExtra(FIELD_EXTRA);
        int entry = data.getIntExtra(FIELD_ENTRY, ENTRY_DEFAULT);
        if (entry == ENTRY_PUSH) {
            try {
                int type = data.getIntExtra(FIELD_TYPE, 0);
                JSONObject json = null;
                if (type != GetuiPushReceiver.TYPE_QUESTION_PUSH) {
                    json = JSONUtil.toJSONObject(extra);
                }
                switch (type) {

                    case GetuiPushReceiver.TYPE_QUESTION_DETAIL: {
                        int qid = json.getIntValue("qid");
                        QuestionDetailActivity.gotoActivity(this, qid, json.getString("qtoken"), QuestionDetailActivity.ENTRY_DETAIL);
                        break;
                    }

                    case GetuiPushReceiver.TYPE_STUDENT_INFO: {
                        StudentInfoActivity.gotoStudentInfoActivity(this, json.getIntValue("sid"));
                        break;
                    }

                    case GetuiPushReceiver.TYPE_COURSE_DETAIL: { // 课程详情通知
                        int courseType = json.getIntValue("course_type");
                        int courseId = json.getIntValue("course_id");
                        if (courseType == 1) { // 一对一
                            WebActivity.gotoWebActivity(
                                    this,
                                    "一对一辅导",
                                    "http://tutor.example/o2o/online/teacher/to_response/"
                                            + courseId + "/");
                        } else {
                            if (json.getIntValue("one_rmb_flag") == 1) {
                                GreatCourseDetailActivity.gotoActivity(this, courseType, courseId);
                            } else {
                                CourseDetailActivity.gotoActivity(this, courseType, courseId);
                            }
                        }
                        break;
                    }

                    case GetuiPushReceiver.TYPE_ORDER_DETAIL: { // 购买(预约)成功通知
                        boolean one_rmb = json.getIntValue("one_rmb") == 1;
                        if (one_rmb) {
                            GreatCourseDetailActivity.gotoActivity(this, 2,
                                    json.getIntValue("course_id"));
                        } else {
                            OrderDetailActivity.gotoActivity(this,
                                    json.getIntValue("shopping_id"));
                        }
                        break;
                    }

                    case GetuiPushReceiver.TYPE_QUESTION_PUSH: { // 抢题通知，不解析extra
                        startActivity(new Intent(this, PushQuestionActivity.class));
                        break;
                    }

                    case GetuiPushReceiver.TYPE_AV_CALL_RECEIVED: {
                        int qid = json.getIntValue("qid");
                        QuestionDetailActivity.gotoActivity(this, qid, null, QuestionDetailActivity.ENTRY_AV);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.e("DYJ", "MainFrameActivity resolvePushIntent Exception", e);
            }
        }
    }

    @Override
    public void onTabChanged(int position, boolean smoothScroll) {

        switch (position) {

            case INDEX_HOME: {
                getHomeFragment().refreshHome();
                break;
            }

            case INDEX_MSG: {
                DayiWorkshopApplication.apiCenter.getUnreadMsgCount();
                break;
            }

        }
    }

    @Override
    public void onTabScrolledFixed(int position) {
    }

    private HomeFragment getHomeFragment() {

        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }

        return mHomeFragment;
    }

    private HardQuestionPageFragment getHardQuestionFragment() {
        if (mHardQuestionFragment == null) {
            mHardQuestionFragment = new HardQuestionPageFragment();
        }

        return mHardQuestionFragment;
    }

    private MsgFragment getMsgFragment() {

        if (mMsgFragment == null) {
            mMsgFragment = new MsgFragment();
        }

        return mMsgFragment;
    }

    private MineFragment getMineFragment() {

        if (mMineFragment == null) {
            mMineFragment = new MineFragment();
        }

        return mMineFragment;
    }

    private void registerLogoutReceiver() {

        mLogoutReceiver = new LogoutBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("im.dayi.android.logout");
        registerReceiver(mLogoutReceiver, intentFilter);

    }

    private void registerLoginExceptionReceiver() {
        mLoginExceptionReceiver = new LoginExceptionBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("im.dayi.android.login.expire");
        registerReceiver(mLoginExceptionReceiver, intentFilter);
    }

    private void registerUpdateMsgCountReceiver() {
        mMsgCountReceiver = new UpdateUnreadMsgCountBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("im.dayi.android.unread.count");
        registerReceiver(mMsgCountReceiver, intentFilter);
    }

    @Override
    public boolean onReceived(io.rong.imlib.model.Message message, int i) {
        Logger.d("DYJ", "MainFrameActivity onReceived");

        mHandler.sendEmptyMessage(MSG_UPDATE_MSG);
        return false;
    }

    private void updateMsgCount() {
        updateTabMsgCountView();
        if (mMsgFragment != null) {
            mMsgFragment.updateDiaplay();
        }
    }

    private void updateTabMsgCountView() {
        int count = MsgUtil.getInstance().getTotalMsgCount();
        if (count <= 0) {
            mMsgCountView.setVisibility(View.GONE);
        } else {
            mMsgCountView.setVisibility(View.VISIBLE);
            if (count > 99) {
                mMsgCountView.setText("...");
            } else {
                mMsgCountView.setText(String.valueOf(count));
            }
        }
    }

    @Override
    public void onBackPressed() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - mLatestTimeMillis >= DOUBLE_TAP_TIMEOUT) {
            mLatestTimeMillis = currentTimeMillis;
            ToastUtil.show("再次点击退出应用");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMsgCount();
        DayiWorkshopApplication.apiCenter.getUnreadMsgCount();
        if (mViewPager.getCurrentItem() == INDEX_HOME) {
            QuestionPageFragment.isOnQuestionPage = true;
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // 从后台切到前台时，刷新home页
        if (mViewPager.getCurrentItem() == INDEX_HOME) {
            getHomeFragment().refreshHome();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (mLogoutReceiver != null) {
            unregisterReceiver(mLogoutReceiver);
        }

        if (mMsgCountReceiver != null) {
            unregisterReceiver(mMsgCountReceiver);
        }
        if (mLoginExceptionReceiver != null) {
            unregisterReceiver(mLoginExceptionReceiver);
        }
    }

    class MainTabPagerAdapter extends FragmentPagerAdapter {

        public MainTabPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            SherlockFragment fragment;

            switch (position) {
                case INDEX_HOME: {
                    fragment = getHomeFragment();
                    break;
                }

                case INDEX_HARD_QUESTION: {
                    fragment = getHardQuestionFragment();
                    break;
                }

                case INDEX_MSG: {
                    fragment = getMsgFragment();
                    break;
                }

                case INDEX_MINE: {
                    fragment = getMineFragment();
                    break;
                }

                default:
                    fragment = new SherlockFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {

            return 4;
        }

    }

    class UpdateUnreadMsgCountBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(MSG_UPDATE_MSG);
        }
    }

    class LoginExceptionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserSession.getInstance().logout();
            Toast.makeText(MainFrameActivity.this, "账号登录异常，请重新登录！", Toast.LENGTH_SHORT).show();
            Intent jumpTarget = new Intent(MainFrameActivity.this, LoginActivity.class);
            startActivity(jumpTarget);
            DayiWorkshopApplication.isIMOnline = false;
            finish();
        }
    }

    class LogoutBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 取消所有消息横幅
            NotificationManager notificationManager = (NotificationManager) MainFrameActivity.this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            // 跳转到Login页面
            Intent jumpTarget = new Intent(MainFrameActivity.this, LoginActivity.class);
            startActivity(jumpTarget);
            DayiWorkshopApplication.isIMOnline = false;
            finish();
        }

    }
}
