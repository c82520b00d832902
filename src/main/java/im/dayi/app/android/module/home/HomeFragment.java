/*
 * Shows the teacher home screen. onCreateView binds the views and asks apiCenter for home data,
 * passing mHandler and two message codes. The handler stores the returned HomeModel in mHome and
 * calls displayHome to fill in the notice banner, profile, count badges and visitor strip. A
 * pull-down sends the same request again. Clicks open other screens, and whether each announcement
 * was read or dismissed is kept in Preferences under keys that include its id. EventBus,
 * registered from onCreate to onDestroy, delivers push-question counts to the question badge.
 */
package im.dayi.app.android.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshBase;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshScrollView;
import com.minevia.android.common.component.widget.HorizontalListView;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;
import im.dayi.app.android.manager.event.PushQuestionCountEvent;
import im.dayi.app.android.model.AnnouncementModel;
import im.dayi.app.android.model.HomeModel;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.course.list.TodayCourseActivity;
import im.dayi.app.android.module.question.push.PushQuestionActivity;
import im.dayi.app.android.module.student.RecentlyVisitorActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.WebActivity;

public class HomeFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    /**
     * These are the what codes apiCenter.getHome posts back to mHandler for success and failure.
     */
    private static final int MSG_GET_HOME_SUCCESS = 1;
    private static final int MSG_GET_HOME_FAILED = 2;

    private View mRootView;
    private Preferences mPref;

    PullToRefreshScrollView mHomeView;

    private RelativeLayout mNoticeLayout;
    private TextView mNoticeView;
    private ImageView mNoticeCloseView;

    private ImageView mAvatarView;
    private TextView mDescriptionView;
    private TextView mFollowCountView;
    private TextView mMonthlyIncomeView;

    private View mQuestionLayout;
    private TextView mQuestionCountView;

    private View mCourseLayout;
    private TextView mCourseCountView;

    private View mTargetLayout;
    private View mRankLayout;
    private View mInviteLayout;
    private View mScoreLayout;

    private View mVisitorLayout;
    private View mVisitorMoreLayout;
    private HorizontalListView mVisitorListView;
    private VisitorListAdapter mVisitorAdapter;

    /**
     * mHome stays null until the first successful response. getAnnouncementModel guards for that,
     * so the notice handlers do nothing before data arrives.
     */
    HomeModel mHome;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;


    /**
     * The Handler has no Looper argument, so it runs its callback on the thread that constructs
     * the fragment. That is where the API result is applied to the views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GET_HOME_SUCCESS:
                    // The refresh spinner is stopped on both outcomes, or a failed pull-down would
                    // keep spinning.
                    mHomeView.onRefreshComplete();
                    mHome = (HomeModel)msg.obj;
                    displayHome();
                    break;

                case MSG_GET_HOME_FAILED:
                    mHomeView.onRefreshComplete();
                    // On failure mHome and the views keep the data from the last successful load.
                    showFailText("获取首页数据失败", msg);
                    break;

                default:
                    break;
            }
            // Returning false still lets the Handler run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events can arrive while the view is
        // being rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A positive count shows the exact number on the question badge, without the 99 cap that
     * setCount applies. A count of zero or less hides the badge.
     */
    public void onEvent(PushQuestionCountEvent ev) {
        int count = ev.getPushQuestionCount();
        if(count > 0) {
            mQuestionCountView.setVisibility(View.VISIBLE);
            mQuestionCountView.setText(String.valueOf(count));
        } else {
            mQuestionCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.home, null);

        // initView must run before refreshHome so that mHomeView and the other views exist when
        // the response is handled. Each time the view is recreated, a new request is sent.
        initView();
        refreshHome();

        return mRootView;
    }

    private void initView() {
        mPref = Preferences.getInstance();

        mImageLoader = ImageLoader.getInstance();
        // The placeholder avatar shows until the remote head image loads, and also if it fails.
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.home_teacher_avatar_placeholder, 70);

        mHomeView = bindView(mRootView, R.id.ptr_home);
        // Only pulling from the top is enabled, so onPullUpToRefresh is never expected to fire.
        mHomeView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mHomeView.setOnRefreshListener(this);

        mNoticeLayout = bindView(mRootView, R.id.home_notice_layout);
        mNoticeView = bindView(mRootView, R.id.home_notice);
        mNoticeView.setOnClickListener(this);
        mNoticeCloseView = bindView(mRootView, R.id.home_notice_close);
        mNoticeCloseView.setOnClickListener(this);

        mAvatarView = bindView(mRootView, R.id.home_user_avatar);
        mDescriptionView = bindView(mRootView, R.id.home_user_description);
        mFollowCountView = bindView(mRootView, R.id.home_user_follow_count);
        mMonthlyIncomeView = bindView(mRootView, R.id.home_user_monthly_income);

        mQuestionLayout = bindView(mRootView, R.id.home_question_layout);
        mQuestionLayout.setOnClickListener(this);
        mQuestionCountView = bindView(mRootView, R.id.home_question_count);

        mCourseLayout = bindView(mRootView, R.id.home_course_layout);
        mCourseLayout.setOnClickListener(this);
        mCourseCountView = bindView(mRootView, R.id.home_course_count);

        mTargetLayout = bindView(mRootView, R.id.home_target_layout);
        mTargetLayout.setOnClickListener(this);
        mRankLayout = bindView(mRootView, R.id.home_rank_layout);
        mRankLayout.setOnClickListener(this);
        mInviteLayout = bindView(mRootView, R.id.home_invite_layout);
        mInviteLayout.setOnClickListener(this);
        mScoreLayout = bindView(mRootView, R.id.home_score_layout);
        mScoreLayout.setOnClickListener(this);

        mVisitorLayout = bindView(mRootView, R.id.home_visitor_layout);
        mVisitorMoreLayout = bindView(mRootView, R.id.home_more_visitor_layout);
        mVisitorMoreLayout.setOnClickListener(this);
        mVisitorListView = bindView(mRootView, R.id.home_visitor_list_view);
        mVisitorListView.setOnItemClickListener(this);
        // The adapter starts empty and is filled in displayHome only when visitors are shown.
        mVisitorAdapter = new VisitorListAdapter(getActivity());
        mVisitorListView.setAdapter(mVisitorAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // This routes taps on the notice, the two count tiles, the four web tiles and the "more
        // visitors" row by view id. Each of these was given this listener in initView.
        switch (view.getId()) {
            case R.id.home_question_layout:
                startActivity(new Intent(getActivity(), PushQuestionActivity.class));
                break;
            case R.id.home_course_layout:
                startActivity(new Intent(getActivity(), TodayCourseActivity.class));
                break;

            // Each web tile opens a fixed page in WebActivity, with the tab title passed as the
            // first argument.
            case R.id.home_target_layout:
                WebActivity.gotoWebActivity(getActivity(), "业务指标", "http://teacher.example/teacher/wap/my_stat/");
                break;
            case R.id.home_rank_layout:
                WebActivity.gotoWebActivity(getActivity(), "每日劳模榜", "http://teacher.example/teacher/wap/recent_ranking_list/");
                break;
            case R.id.home_invite_layout:
                WebActivity.gotoWebActivity(getActivity(), "邀请拿奖金", "http://teacher.example/teacher/wap/invite_index/");
                break;
            case R.id.home_score_layout:
                WebActivity.gotoWebActivity(getActivity(), "积分排行榜", "http://teacher.example/teacher/wap/score_ranking_list/");
                break;

            case R.id.home_more_visitor_layout:
                RecentlyVisitorActivity.gotoActivity(getActivity());
                break;
            case R.id.home_notice:
                openNotice();
                break;
            case R.id.home_notice_close:
                hideNotice();
                break;

            default:
                break;
        }
    }

    /**
     * Opening the notice marks it read under its id. On the next displayHome the close button then
     * becomes visible.
     */
    private void openNotice() {
        AnnouncementModel notice = getAnnouncementModel();
        if(notice != null) {
            WebActivity.gotoWebActivity(getActivity(), notice.getTitle(), notice.getLink());
            mPref.set("pref_notice_has_read_" + notice.getId(), true);
        }
    }

    /**
     * The banner is hidden at once. The stored flag keeps displayHome from showing this
     * announcement again, while a new id shows normally.
     */
    private void hideNotice() {
        mNoticeLayout.setVisibility(View.GONE);
        AnnouncementModel notice = getAnnouncementModel();
        if(notice != null) {
            mPref.set("pref_notice_not_display_" + notice.getId(), true);
        }
    }

    private AnnouncementModel getAnnouncementModel() {
        return mHome == null ? null : mHome.getAnnouncement();
    }

    /**
     * The position indexes the same list that displayHome gave the adapter, so it matches the
     * visitor that was tapped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Student student = mHome.getRecentlyVisitor().get(position);
        StudentInfoActivity.gotoStudentInfoActivity(getActivity(), student.getId());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        refreshHome();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Nothing to do when pull up is not supported
    }

    /**
     * This is public so other screens can trigger a reload. The result comes back asynchronously
     * through mHandler.
     */
    public void refreshHome() {
        DayiWorkshopApplication.apiCenter.getHome(mHandler, MSG_GET_HOME_SUCCESS, MSG_GET_HOME_FAILED);
    }

    /**
     * This expects mHome to be non-null. It is only called from the success branch, right after
     * mHome is assigned.
     */
    final void displayHome() {
        AnnouncementModel notice = mHome.getAnnouncement();
        // The banner shows only for a non-empty announcement that the user has not closed. Any
        // other case hides the whole layout.
        if(notice != null && !notice.isEmpty()
                && !mPref.getBoolean("pref_notice_not_display_" + notice.getId())) {
            mNoticeLayout.setVisibility(View.VISIBLE);
            mNoticeView.setText(notice.getTitle());
            // The close button appears only after the notice has been opened once, so the user has
            // to read it before dismissing it.
            mNoticeCloseView.setVisibility(mPref.getBoolean("pref_notice_has_read_" + notice.getId()) ? View.VISIBLE : View.GONE );
        } else {
            mNoticeLayout.setVisibility(View.GONE);
        }

        mImageLoader.displayImage(mHome.getHeadimg(), new ImageViewAware(mAvatarView, false), mImageOptions);
        mDescriptionView.setText(mHome.getDescription());
        mFollowCountView.setText("被关注 " + mHome.getFollowCount());
        mMonthlyIncomeView.setText("本月收入 "+ mHome.getMonthlyIncome());

        setCount(mQuestionCountView, mHome.getQuestionCount());
        setCount(mCourseCountView, mHome.getCourseCount());

        // A value of 1 is the only one that shows the visitor strip. Any other value hides it and
        // leaves the adapter's previous list in place.
        if(mHome.getShowVisitor() == 1) {
            mVisitorLayout.setVisibility(View.VISIBLE);
            mVisitorAdapter.setStudents(mHome.getRecentlyVisitor());
            mVisitorAdapter.notifyDataSetChanged();
        } else {
            mVisitorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 5 shows "5", 99 shows "99", 120 shows "..." and 0 or a negative count hides the
     * badge.
     */
    private void setCount(TextView tv, int count) {
        if(count > 0 && count <= 99) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.valueOf(count));
        } else if(count > 99) {
            tv.setVisibility(View.VISIBLE);
            tv.setText("...");
        }else {
            tv.setVisibility(View.GONE);
        }
    }

}
