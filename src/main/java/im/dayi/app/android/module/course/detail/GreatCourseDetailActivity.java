/*
 * Shows one course's details in a list header above its comments, and lets the teacher mark the
 * course finished. The course type and id come in through the intent and are held in a placeholder
 * model until the fetch replaces it. Both network calls report back through one handler that
 * redraws the header or shows an error toast. A broadcast receiver, registered in onCreate and
 * released in onDestroy, fetches again when a refresh names this same course. After a successful
 * finish it broadcasts the type and id so other screens can update their copies.
 */
package im.dayi.app.android.module.course.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.model.CourseCommentModel;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.model.Subject;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

public class GreatCourseDetailActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    TextView mStatusView;
    private TextView mSubjectTitleView;
    private TextView mDateView;
    private TextView mParticipateCountView;
    private TextView mTimeView;
    private TextView mRemarkView;
    private TextView mDescView;
    private ImageView mSubjectIconView;
    private RelativeLayout mCommentLayout;
    private TextView mParticipateEntryTitleView;
    private TextView mToPayCountView;
    private ListView mCommentList;

    TextView mFinishBtn;

    private RelativeLayout mParticipateLayout, mToPayLayout;

    /**
     * Shared by the handler, the receiver and the click handlers; it holds only type and id until
     * the first fetch succeeds.
     */
    CourseModel mCourse;

    private UpdateCourseDetailReceiver mReceiver;

    /**
     * Message codes passed to the API calls, so each reply is routed back into the matching case
     * below.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    private final int MSG_SET_FINISHED_SUCCESS = 3;
    private final int MSG_SET_FINISHED_FAIL = 4;
    /**
     * The handler is created on the main thread with the activity, so its callback can touch
     * views; it always hides the progress dialog first, since every request shows one. Returning
     * false also lets the Handler's own handleMessage run.
     */
    private Handler mHandler = new Handler(msg -> {
        CustomProgressDialog.hideProgressDialog();
        switch (msg.what) {
            case MSG_SUCCESS:
                // The fetched model replaces the placeholder as a whole, so later clicks read its
                // student lists and finish flag.
                mCourse = (CourseModel) msg.obj;
                displayCourseDetail();
                break;
            case MSG_FAIL:
                // A null msg.obj gives the generic retry text; otherwise the returned reason is
                // appended.
                ToastUtil.show(msg.obj == null ? "获取失败，请稍后再试..." : "获取失败： " + msg.obj);
                break;
            case MSG_SET_FINISHED_SUCCESS:
                // Only the button and status text change here; the rest of the header is not
                // fetched again.
                mFinishBtn.setVisibility(View.GONE);
                mStatusView.setText("待评价");

                Intent intent = new Intent();
                intent.setAction("action_course_set_finished");
                intent.putExtra("course_type", mCourse.getCourseType());
                intent.putExtra("course_id", mCourse.getCourseId());
                sendBroadcast(intent);

                break;
            case MSG_SET_FINISHED_FAIL:
                ToastUtil.show(msg.obj == null ? "操作失败，请稍后再试..." : "操作失败： " + msg.obj);
                break;
        }
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before initData, because the fetch it starts ends in
        // displayCourseDetail, which fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_listview);
        initView();
        initData();
        registerUpdateReceiver();
    }

    private void initView() {
        setAbTitle("课程详情");

        mCommentList = (ListView) bindView(R.id.public_listview);
        View header = LayoutInflater.from(this).inflate(
                R.layout.course_great_detail_header, null);
        mStatusView = (TextView) bindView(header, R.id.course_detail_status);
        mSubjectTitleView = (TextView) bindView(header, R.id.course_detail_subject_title);
        mDateView = (TextView) bindView(header, R.id.course_detail_date);
        mParticipateCountView = (TextView) bindView(header, R.id.course_detail_count);
        mTimeView = (TextView) bindView(header, R.id.course_detail_time);
        mRemarkView = (TextView) bindView(header, R.id.course_detail_remark);
        mDescView = (TextView) bindView(header, R.id.course_detail_desc);
        mSubjectIconView = (ImageView) bindView(header, R.id.course_detail_subject);
        mFinishBtn = (TextView) bindView(header, R.id. course_detail_btn_finish, this);

        mParticipateLayout = (RelativeLayout) bindView(header, R.id.course_detail_participate, this);
        mToPayLayout = (RelativeLayout) bindView(header, R.id.course_detail_to_pay, this);
        mCommentLayout = (RelativeLayout) bindView(header, R.id.course_detail_comment_layout);

        mParticipateEntryTitleView = (TextView) bindView(header, R.id.course_detail_participate_count);
        mToPayCountView = (TextView) bindView(header, R.id.course_detail_to_pay_count);

        mCommentList.addHeaderView(header);
    }

    private void initData() {
        Intent intent = getIntent();
        mCourse = new CourseModel();
        // A missing extra leaves 0, which is still sent to the API as is.
        mCourse.setCourseId(intent.getIntExtra("course_id", 0));
        mCourse.setCourseType(intent.getIntExtra("course_type", 0));
        getCourseDetail();
    }

    private void registerUpdateReceiver() {
        mReceiver = new UpdateCourseDetailReceiver();
        // Only this action is heard; the finished broadcast this screen sends out uses another
        // action, so it does not trigger a refetch here.
        registerReceiver(mReceiver, new IntentFilter("action_refresh_course_detail"));
    }

    private void getCourseDetail() {
        CustomProgressDialog.showProgressDialog(this, true, "正在加载");
        DayiWorkshopApplication.apiCenter.getGreatCourseDetail(mCourse.getCourseType(),
                mCourse.getCourseId(), mHandler, MSG_SUCCESS, MSG_FAIL);
    }

    @SuppressWarnings("deprecation")
    final void displayCourseDetail() {
        int status = mCourse.getStatus();
        mStatusView.setText(CourseModel.getStatusStr(status));
        Subject subject = Subject.getCourseSubjectById(mCourse.getSubjectId());
        mSubjectTitleView.setText(subject.getTitle());
        mSubjectIconView.setImageResource(subject.getResId());
        mDateView.setText(mCourse.getDate());
        // Html.fromHtml colours the count; for example 3 buyers with a limit of 10 shows "3/10" in
        // green. The deprecated overload is why warnings are suppressed above.
        mParticipateCountView.setText(Html.fromHtml("已报<font color='#3fa75a'>" + mCourse.getBuyerCount()
                + "/" + mCourse.getLimitCount() + "</font>"));
        mTimeView.setText(mCourse.getTime());
        String remark = mCourse.getRemark();
        // An empty or null remark hides its row instead of leaving a blank line.
        mRemarkView.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
        mRemarkView.setText(remark);
        boolean isInProgress = mCourse.getStatus() == 2;
        boolean can_finish = mCourse.getCan_finish() == 1;

        // The finish button needs both status 2 and can_finish equal to 1; status 2 with
        // can_finish 0 keeps it hidden. Both branches set visibility, so a refetch can hide a
        // button shown earlier.
        if (isInProgress && can_finish) {
            mFinishBtn.setVisibility(View.VISIBLE);
        } else {
            mFinishBtn.setVisibility(View.GONE);
        }

        mDescView.setText(mCourse.getDesc());
        mParticipateEntryTitleView.setText("报名学生（" + mCourse.getBuyerCount() + "/"
                + mCourse.getLimitCount() + "）");
        mToPayCountView.setText("待支付学生（" + mCourse.getWaitingPayCount() + "）");

        List<CourseCommentModel> commentModels = mCourse.getComments();
        // A null or empty comment list hides the comment section. The adapter is set either way,
        // since the list shows its header only once it has one.
        if (commentModels == null || commentModels.size() == 0) {
            mCommentLayout.setVisibility(View.GONE);
        } else {
            mCommentLayout.setVisibility(View.VISIBLE);
        }
        mCommentList.setAdapter(new CourseCommentListAdapter(this, commentModels));
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity; only the three views given this as listener in initView
        // reach here.
        if (v == mFinishBtn) {
            setFinished();
        } else if (v == mParticipateLayout) {
            gotoCourseStudentListActivity("报名学生", "还没有学生报名", mCourse.getPayedStudentList());
        } else if (v == mToPayLayout) {
            gotoCourseStudentListActivity("待支付学生", "没有待支付的学生", mCourse.getNotPayedStudentList());
        }
    }

    private void setFinished() {
        // The confirm popup is anchored to the list; only the confirm action sends the request,
        // and its reply comes back as the two finish codes.
        PopupHelper.popGeneralAlertWindow(this, mCommentList, null,"是否确认完成？","否", null, "是", () -> {
            CustomProgressDialog.showProgressDialog(GreatCourseDetailActivity.this, false, "正在提交");
            DayiWorkshopApplication.apiCenter.setCourseFinished(mCourse.getCourseType(),
                    mCourse.getCourseId(), mHandler, MSG_SET_FINISHED_SUCCESS, MSG_SET_FINISHED_FAIL);
        }, null,true);
    }

    private void gotoCourseStudentListActivity(String title, String emptyMessage,
                                               List<Student> studentList) {
        // An empty or null list shows the toast, and the student list screen does not open.
        if (studentList == null || studentList.size() == 0) {
            ToastUtil.show(emptyMessage);
            return;
        }
        CourseStudentListActivity.gotoActivity(this, title, studentList);
    }

    /**
     * A null source activity does nothing; the extras use the same keys initData reads.
     */
    public static void gotoActivity(Activity srcActivity, int courseType, int courseId) {
        if (srcActivity != null) {
            Intent intent = new Intent(srcActivity, GreatCourseDetailActivity.class);
            intent.putExtra("course_type", courseType);
            intent.putExtra("course_id", courseId);
            srcActivity.startActivity(intent);
        }
    }

    class UpdateCourseDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A refetch happens only when both type and id match this screen's course, so
            // refreshes for other courses are ignored.
            if (mCourse != null) {
                if (intent.getIntExtra("course_type", 0) == mCourse.getCourseType()) {
                    if (intent.getIntExtra("course_id", 0) == mCourse.getCourseId()) {
                        getCourseDetail();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

}
