/*
 * Shows one course's details, fetched from the server by course type and id, and lets the user
 * reschedule it, confirm it finished, start a voice call, chat with the student or reply to the
 * student's evaluation. onCreate binds the views, builds a stub CourseModel from the intent
 * extras, requests the detail and registers a broadcast receiver. Each server call answers
 * asynchronously through mHandler with a message code; a successful fetch stores the course and
 * its first comment and redraws every section through displayCourseDetail. A successful finish, an
 * OK result from the arrange or evaluate screen, or a matching refresh broadcast each call
 * getCourseDetail again, and onDestroy unregisters the receiver.
 */
package im.dayi.app.android.module.course.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.model.CourseCommentModel;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.android.model.Subject;
import im.dayi.app.android.module.course.CourseProvider;
import im.dayi.app.android.module.orders.CourseArrangeActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class CourseDetailActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
	public static final String FIELD_COURSE_TYPE = "course_type";
	public static final String FIELD_COURSE_ID = "course_id";

	/**
	 * Message codes handed to apiCenter as the success and failure "what" values; handleMessage
	 * switches on them, so each must stay distinct from the others.
	 */
	private final int MSG_GET_DETAIL_FAIL = 1;
	private final int MSG_GET_DETAIL_SUCCESS = 2;
	private final int MSG_FINISH_SUCCESS = 3;
	private final int MSG_FINISH_FAIL = 4;
	private final int MSG_CALL_SUCCESS = 5;
	private final int MSG_CALL_FAIL = 6;
	/**
	 * Request codes for startActivityForResult, compared again in onActivityResult to decide
	 * whether to refetch.
	 */
	private static final int ARRANGE_COURSE_SUCCESS = 35;
	private static final int EVALUATE_COURSE_SUCCESS = 36;
	private UpdateCourseDetailReceiver mReceiver;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;
	private Resources mRes;
	private LinearLayout mParentLayout;

	private ImageView mStudentPortraitView;
	private TextView mStudentNameView;
	private TextView mStatusView;
	private ImageView mSubjectIconView;
	private TextView mSubjectTitleView;
	private TextView mDescView;
	private TextView mDateView;
	private TextView mTimeView;
	private TextView mEvaluateLevelView;
	private TextView mEvaluateContentView;
	private LinearLayout mEvaluateTipsLayout;
	private FlowLayout mEvaluateTipsView;
	private TextView mEvaluateTimeView;
	private LinearLayout mReplyLayout;
	private TextView mReplyContentView;
	private LinearLayout mReplyTipsLayout;
	private FlowLayout mReplyTipsView;
	private TextView mReplyTimeView;

	private RelativeLayout mReplyBtn;
	private View mButtonContainer;

	/**
	 * Starts as a stub holding only type and id from initData and is replaced by the fetched model
	 * on MSG_GET_DETAIL_SUCCESS; mCourseComment is that model's first comment and may be null,
	 * which the evaluate, reply and click code all check.
	 */
	CourseModel mCourse;
	CourseCommentModel mCourseComment;
	private TextView mLeftTime;
	private TextView mGotoArrangeCourse;
	private TextView mGotoTalk;

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Hidden on every result, since both the fetch and the finish request show a progress
			// dialog before calling the server.
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case MSG_GET_DETAIL_FAIL:
				// The failure message may carry no text, in which case a generic "failed to load
				// course data" toast is shown instead.
				String errorMsg = (String) msg.obj;
				ToastUtil.show(TextUtils.isEmpty(errorMsg) ? "获取课程数据失败，请稍后再试..." : errorMsg);
				break;

			case MSG_GET_DETAIL_SUCCESS:
				// The success message carries the fetched course in obj; it replaces the stub, so
				// later calls read the server's values.
				mCourse = (CourseModel) msg.obj;
				mCourseComment = mCourse.getFirstComment();
				displayCourseDetail();
				break;
			case MSG_FINISH_SUCCESS:
				// After finishing, the order list is told to refresh and this screen refetches so
				// the status and buttons are redrawn.
				sendBroadcast(new Intent("ACTION_REFRESH_ORDER_LIST"));
				getCourseDetail();
				break;
			case MSG_FINISH_FAIL:
				showFailText(msg, "确认完成失败");
				break;
			case MSG_CALL_SUCCESS:
				ToastUtil.show("拨打成功！");
				break;

			case MSG_CALL_FAIL:
				showFailText(msg, "拨打失败");
				break;

			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_detail);

		// Order matters: views must be bound before a result can be displayed, and initData must
		// build mCourse before getCourseDetail reads its type and id.
		this.initLayoutsAndTools();
		this.initData();
		this.getCourseDetail();
		this.registerUpdateReceiver();
	}

	private void initLayoutsAndTools() {
		this.setAbTitle("课程详情");

		this.mImageLoader = ImageLoader.getInstance();
		this.mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.teacher_headimg_default, 150);

		this.mRes = this.getResources();

		this.mParentLayout = (LinearLayout) findViewById(R.id.course_detail_parent);
		this.mStudentPortraitView = (ImageView) this.findViewById(R.id.course_detail_portrait);
		this.mStudentNameView = (TextView) this.findViewById(R.id.course_detail_name);
		this.mStatusView = (TextView) this.findViewById(R.id.course_detail_status);
		this.mSubjectIconView = (ImageView) this.findViewById(R.id.course_detail_subject);
		this.mSubjectTitleView = (TextView) this.findViewById(R.id.course_detail_subject_title);
		this.mDescView = (TextView) this.findViewById(R.id.course_detail_desc);
		this.mDateView = (TextView) this.findViewById(R.id.course_detail_date);
		this.mTimeView = (TextView) this.findViewById(R.id.course_detail_time);

		this.mEvaluateLevelView = (TextView) this.findViewById(R.id.course_detail_evaluate_level);
		this.mEvaluateContentView = (TextView) this.findViewById(R.id.course_detail_evaluate_content);
		this.mEvaluateTipsLayout = (LinearLayout) this.findViewById(R.id.course_detail_evaluate_tips_layout);
		this.mEvaluateTipsView = (FlowLayout) this.findViewById(R.id.course_detail_evaluate_tips);
		this.mEvaluateTimeView = (TextView) this.findViewById(R.id.course_detail_evaluate_time);

		this.mReplyLayout = (LinearLayout) this.findViewById(R.id.course_detail_reply_layout);
		this.mReplyContentView = (TextView) this.findViewById(R.id.course_detail_reply_content);
		this.mReplyTipsLayout = (LinearLayout) this.findViewById(R.id.course_detail_reply_tips_layout);
		this.mReplyTipsView = (FlowLayout) this.findViewById(R.id.course_detail_reply_tips);
		this.mReplyTimeView = (TextView) this.findViewById(R.id.course_detail_reply_time);

		this.mReplyBtn = (RelativeLayout) this.findViewById(R.id.course_detail_btn_reply);
		this.mGotoTalk = (TextView) this.findViewById(R.id.goto_talk);
		this.mGotoArrangeCourse = (TextView) this.findViewById(R.id.goto_arrange_course);
		this.mLeftTime = (TextView) this.findViewById(R.id.course_detail_left_time);
		this.mButtonContainer = this.findViewById(R.id.course_detail_button_container);

		this.mStudentPortraitView.setOnClickListener(this);
		// Both the portrait and the whole user row open a chat with the student; onClick tells
		// them apart by comparing views.
		findViewById(R.id.course_user_layout).setOnClickListener(this);
		this.mReplyBtn.setOnClickListener(this);

	}

	private void initData() {
		Intent intent = this.getIntent();
		// Missing extras default to 0, so a bare intent would request type 0, id 0.
		this.mCourse = new CourseModel(intent.getIntExtra(FIELD_COURSE_TYPE, 0), intent.getIntExtra(FIELD_COURSE_ID, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void registerUpdateReceiver() {
		this.mReceiver = new UpdateCourseDetailReceiver();

		// Any component may send this action; the receiver refetches only when the extras name
		// this same course.
		IntentFilter filter = new IntentFilter("action_refresh_course_detail");
		this.registerReceiver(this.mReceiver, filter);
	}

	final void getCourseDetail() {
		CustomProgressDialog.showProgressDialog(this, true, "正在加载");

		// The result comes back later as a message on mHandler with one of the two codes.
		DayiWorkshopApplication.apiCenter.getCourseDetail(mCourse.getCourseType(), mCourse.getCourseId(), this.mHandler, MSG_GET_DETAIL_SUCCESS, MSG_GET_DETAIL_FAIL);
	}

	final void displayCourseDetail() {
		this.mImageLoader.displayImage(this.mCourse.getStudentPortrait(), mStudentPortraitView, mImageOptions);
		mStudentNameView.setVisibility(View.VISIBLE);
		this.mStudentNameView.setText(this.mCourse.getStudentName());
		this.mStatusView.setText(Parser.parseCourseStatus(mCourse.getStatus()));
		// Two different type fields are checked: getCourseType is the one sent with requests,
		// getType is the one that marks voice courses. Rescheduling is offered only for status 1
		// when neither equals 1; e.g. status 1, course type 2, type 3 shows the button.
		if (mCourse.getStatus() == 1 && mCourse.getCourseType() != 1 && mCourse.getType() != 1) {
			mGotoArrangeCourse.setVisibility(View.VISIBLE);
			mGotoArrangeCourse.setText("重新排课");
			mGotoArrangeCourse.setOnClickListener(v -> {
				Intent intent = new Intent(CourseDetailActivity.this, CourseArrangeActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("lesson_id", mCourse.getCourseId());
				// The time passed on is the remaining time alone, as OrderDetail passes it. The
				// arrange screen adds this lesson's own length back.
				intent.putExtra("leftTime", mCourse.getLeft_time_length());
				intent.putExtra("lessonTime", mCourse.getTime_length());
				intent.putExtra("originTime", mCourse.getStart_time_str());
				// An OK result from the arrange screen makes onActivityResult refetch the detail.
				startActivityForResult(intent, ARRANGE_COURSE_SUCCESS);
			});
		} else if (mCourse.getStatus() == 2 && mCourse.getCan_finish() == 1) {
			mGotoArrangeCourse.setText("确认完成");
			mGotoArrangeCourse.setVisibility(View.VISIBLE);
			mGotoArrangeCourse.setOnClickListener(v -> {
				PopupHelper.popGeneralAlertWindow(CourseDetailActivity.this, mParentLayout, null, "是否确认完成？", "否", null, "是", () -> setFinished(), null, true);
			});
		} else {
			mGotoArrangeCourse.setVisibility(View.GONE);
		}
		int courseType = mCourse.getType();
		// type 4 is a voice call course
		if (courseType == 4) {
			this.mSubjectIconView.setImageResource(R.drawable.course_phone);
			this.mSubjectTitleView.setText("语音通话");
		} else {
			// Non-voice courses look up their subject by id for the icon and title.
			Subject subject = Subject.getCourseSubjectById(this.mCourse.getSubjectId());
			this.mSubjectIconView.setImageResource(subject.getResId());
			this.mSubjectTitleView.setText(subject.getTitle());
		}
		this.mDescView.setText(this.mCourse.getDesc());
		// Concatenating with an empty string turns the date into text before it is set.
		this.mDateView.setText(this.mCourse.getDate() + "");
		this.mTimeView.setText(this.mCourse.getTime());
		if (courseType == 4) {
			this.mLeftTime.setText("剩余时间" + this.mCourse.getLeft_exact_minutes() + "分钟");
			this.mLeftTime.setVisibility(View.VISIBLE);
		} else {
			this.mLeftTime.setVisibility(View.GONE);
		}

		// The call button needs a voice course with status 1 or 2 and at least 2 minutes left;
		// e.g. with 1 minute left it stays hidden. Confirming calls courseCall, whose result
		// arrives as MSG_CALL_SUCCESS or MSG_CALL_FAIL.
		if (mCourse.getType() == 4) {
			if (mCourse.getStatus() == 2 || mCourse.getStatus() == 1) {
				if (mCourse.getLeft_exact_minutes() >= 2) {
					this.mGotoTalk.setOnClickListener(v -> {
						PopupHelper.popGeneralAlertWindow(CourseDetailActivity.this, mParentLayout, null, "是否确认去通话？", "否", null, "是", () -> {
							DayiWorkshopApplication.apiCenter.courseCall(mCourse.getCourseId(), mHandler, MSG_CALL_SUCCESS, MSG_CALL_FAIL);
						}, null, true);
					});
					this.mGotoTalk.setVisibility(View.VISIBLE);
				} else {
					this.mGotoTalk.setVisibility(View.GONE);
				}
			} else {
				this.mGotoTalk.setVisibility(View.GONE);
			}
		} else {
			this.mGotoTalk.setVisibility(View.GONE);
		}

		// Hides the button bar when neither action button is shown, so no empty strip remains.
		if (this.mGotoTalk.getVisibility() == View.GONE && this.mGotoArrangeCourse.getVisibility() == View.GONE) {
			this.mButtonContainer.setVisibility(View.GONE);
		} else {
			this.mButtonContainer.setVisibility(View.VISIBLE);
		}

		// Both sections read mCourseComment, which was set just before this method ran.
		this.updateEvaluateLayout();
		this.updateReplyLayout();
	}

	/**
	 * Hides the whole tip section for a null or empty list; otherwise rebuilds one white 13sp chip
	 * per tip, with a 5dp right margin, 6dp horizontal padding and a background picked by
	 * CourseProvider.
	 */
	private void updateTipsView(LinearLayout layout, FlowLayout tipsLayout, List<String> tips) {
		if (tips == null || tips.size() == 0) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
			// Cleared first because every refetch redraws, and without this the chips would pile
			// up.
			tipsLayout.removeAllViews();

			final int margin = ViewUtils.dp2px(this, 5);
			final int padding = ViewUtils.dp2px(this, 6);

			for (String tip : tips) {
				FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = margin;

				TextView tipText = new TextView(this);
				tipText.setLayoutParams(params);
				tipText.setText(tip);
				tipText.setTextColor(this.mRes.getColor(R.color.white));
				tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				tipText.setBackgroundResource(CourseProvider.generateRandomCourseTipBgRes());
				tipText.setPadding(padding, 0, padding, 0);

				tipsLayout.addView(tipText);
			}
		}
	}

	/**
	 * With no comment or empty text the section shows the placeholder "暂无" and hides time, tags
	 * and level; otherwise all of them are filled from the comment.
	 */
	private void updateEvaluateLayout() {
		String content = this.mCourseComment == null ? null : this.mCourseComment.getCommentContent();

		this.mEvaluateContentView.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(content)) {
			this.mEvaluateContentView.setText("暂无");
			this.mEvaluateTimeView.setVisibility(View.GONE);
			this.mEvaluateTipsLayout.setVisibility(View.GONE);
			mEvaluateLevelView.setVisibility(View.GONE);

		} else {
			this.mEvaluateContentView.setText(content);

			this.mEvaluateTimeView.setVisibility(View.VISIBLE);
			this.mEvaluateTimeView.setText(this.mCourseComment.getCommentTime());

			mEvaluateLevelView.setVisibility(View.VISIBLE);
			updateLevelLayout();
			this.updateTipsView(this.mEvaluateTipsLayout, this.mEvaluateTipsView, this.mCourseComment.getCommentTags());
		}
	}

	/**
	 * Only reached when comment content is non-empty, so mCourseComment is non-null here. Levels
	 * 3, 2 and 1 map to the good, so-so and bad face and text; any other value leaves whatever
	 * icon and text the view already had.
	 */
	private void updateLevelLayout() {

		int level = mCourseComment.getCommentLevel();
		mEvaluateLevelView.setVisibility(View.VISIBLE);
		if (level == 3) {
			mEvaluateLevelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.course_face_good_small, 0, 0, 0);
			mEvaluateLevelView.setText(getResources().getString(R.string.course_evaluate_level_good));
		} else if (level == 2) {
			mEvaluateLevelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.course_face_soso_small, 0, 0, 0);
			mEvaluateLevelView.setText(getResources().getString(R.string.course_evaluate_level_soso));
		} else if (level == 1) {
			mEvaluateLevelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.course_face_bad_small, 0, 0, 0);
			mEvaluateLevelView.setText(getResources().getString(R.string.course_evaluate_level_bad));
		}
	}

	/**
	 * The reply section is shown only when there is reply text; its tags use the same chip builder
	 * as the evaluation.
	 */
	private void updateReplyLayout() {
		String content = this.mCourseComment == null ? null : this.mCourseComment.getResponseContent();

		if (TextUtils.isEmpty(content)) {
			this.mReplyLayout.setVisibility(View.GONE);
		} else {
			this.mReplyLayout.setVisibility(View.VISIBLE);
			this.mReplyContentView.setText(content);

			this.mReplyTimeView.setText(this.mCourseComment.getResponseTime());

			this.updateTipsView(this.mReplyTipsLayout, this.mReplyTipsView, this.mCourseComment.getResponseTags());
		}

		if (TextUtils.isEmpty(this.mCourseComment == null ? null : this.mCourseComment.getCommentContent()) == false && TextUtils.isEmpty(content)) { // 有评分，没有回复，则显示回复按钮。
			this.mReplyBtn.setVisibility(View.VISIBLE);
		} else {
			this.mReplyBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The user row is looked up again on each click rather than kept in a field.
		if (v == mStudentPortraitView || v == findViewById(R.id.course_user_layout)) {
			IMUtils.requestChat(this, mCourse.getStudentId(), mCourse.getStudentName(), mCourse.getStudentPortrait());
		} else if (v == this.mReplyBtn) {
			// Passes the comment id, or 0 without a comment, plus any existing reply text and
			// tags, so the evaluate screen can start from them; an OK result refetches.
			CourseEvaluateActivity.gotoCourseEvaluateActivity(this, this.mCourseComment == null ? 0 : this.mCourseComment.getCommentId(), this.mCourseComment == null ? null
					: this.mCourseComment.getResponseContent(), this.mCourseComment == null ? null : (ArrayList<String>) this.mCourseComment.getResponseTags(), EVALUATE_COURSE_SUCCESS);
		}
	}

	/**
	 * Static entry point; a null context does nothing. The two extras are what initData reads
	 * back.
	 */
	public static void gotoActivity(Activity context, int courseType, int courseId) {
		if (context != null) {
			Intent intent = new Intent(context, CourseDetailActivity.class);

			intent.putExtra(FIELD_COURSE_TYPE, courseType);
			intent.putExtra(FIELD_COURSE_ID, courseId);

			context.startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes refetch only on RESULT_OK; a cancelled screen leaves the current
		// display as it is.
		if (resultCode == RESULT_OK && requestCode == ARRANGE_COURSE_SUCCESS) {
			getCourseDetail();
		}
		if (resultCode == RESULT_OK && requestCode == EVALUATE_COURSE_SUCCESS) {
			getCourseDetail();
		}
	}

	/**
	 * The result comes back as MSG_FINISH_SUCCESS or MSG_FINISH_FAIL on mHandler, where the dialog
	 * is hidden.
	 */
	final void setFinished() {
		CustomProgressDialog.showProgressDialog(this, false, "正在提交");

		DayiWorkshopApplication.apiCenter.setCourseFinished(this.mCourse.getCourseType(), this.mCourse.getCourseId(), this.mHandler, MSG_FINISH_SUCCESS, MSG_FINISH_FAIL);
	}

	/**
	 * Inner, non-static class, so it reads the activity's current mCourse and can call
	 * getCourseDetail directly.
	 */
	class UpdateCourseDetailReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mCourse != null) {
				// Missing extras read as 0 and match only a course whose type and id are both 0.
				int refreshCourseType = intent.getIntExtra(CourseDetailActivity.FIELD_COURSE_TYPE, 0);
				int refreshCourseId = intent.getIntExtra(CourseDetailActivity.FIELD_COURSE_ID, 0);

				if (refreshCourseType == mCourse.getCourseType() && refreshCourseId == mCourse.getCourseId()) {
					getCourseDetail();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check guards against onDestroy running when the receiver was never created.
		if (mReceiver != null) {
			this.unregisterReceiver(this.mReceiver);
		}
	}
}
