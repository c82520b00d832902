/*
 * Lets the user pick one course to recommend, add optional text, and return both to the caller as
 * an activity result. onCreate binds the views and starts loading the course list through the
 * shared API center. The list arrives as a message on mHandler, which either installs a list
 * adapter or shows an alert that closes the screen. Tapping the action-bar send button checks that
 * the adapter holds a selection before building the result. Going back asks for confirmation once
 * the text or the selection has changed.
 */
package im.dayi.app.android.module.course.choose;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.android.module.im.msg.RecommendCourseMessage;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

public class ChooseCourseActivity extends BaseSherlockActionbarActivity {

	/**
	 * Codes that mHandler switches on; the request started in getCourseList is handed mHandler to
	 * report its outcome.
	 */
	private final int MSG_GET_COURSE_SUCCESS = 1;
	private final int MSG_GET_COURSE_FAIL = 2;
	private final int MSG_GET_COURSE_EMPTY = 3;

	/**
	 * Built at field initialisation without a Looper, so it is bound to the thread that creates
	 * the activity, and callbacks run there.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Any outcome ends the loading state shown by getCourseList.
			CustomProgressDialog.hideProgressDialog();

			switch (msg.what) {
			case MSG_GET_COURSE_SUCCESS: {
				List<CourseModel> courseList = (List<CourseModel>)msg.obj;
				// The adapter exists only after a successful load, so the code that reads it
				// checks for null first.
				mCourseListAdapter = new ChooseCourseListAdapter(ChooseCourseActivity.this, courseList);
				mCourseListView.setAdapter(mCourseListAdapter);
				break;
			}
			case MSG_GET_COURSE_FAIL:
				showFailMsg((String)msg.obj);
				break;
			case MSG_GET_COURSE_EMPTY:
				showFailMsg("当前没有可推荐的课程");
				break;
			default:
				break;
			}
			// Returning false leaves the message unconsumed, so the Handler's own handleMessage
			// still runs.
			return false;
		}});

	private LinearLayout mParentLayout;
	private EditText mEditText;
	private String mOriginalText;
	private ListView mCourseListView;
	private ChooseCourseListAdapter mCourseListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_choose);

		initViews();
	}

	private void initViews() {
		setAbTitle("课程");
		setAbMenuVisibility(View.VISIBLE);
		setAbMenuTitle("发送");
		setAbMenuOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyAndSubmit();
			}
		});

		mParentLayout = (LinearLayout)bindView(R.id.course_choose_parent);

		mEditText = (EditText)bindView(R.id.course_choose_text);
		mCourseListView = (ListView)bindView(R.id.course_choose_list);

		// Text present at start-up, kept as the baseline that onBackPressed compares against to
		// detect edits.
		mOriginalText = mEditText.getText().toString();

		getCourseList();
	}

	private void getCourseList() {
		CustomProgressDialog.showProgressDialog(ChooseCourseActivity.this, true, "正在加载");

		DayiWorkshopApplication.apiCenter.getCourseList(mHandler, 1, 3, 2);
	}

	private void showFailMsg(String msg) {
		// A failure message that is null or empty falls back to a generic text.
		if (TextUtils.isEmpty(msg)) {
			msg = "获取课程失败";
		}

		PopupHelper.popGeneralAlertWindow(
				ChooseCourseActivity.this,
				mParentLayout,
				null,
				msg,
				null,
				null,
				"确定",
				new PopupHelper.TriggerCallback() {
					// Both callbacks close the screen, so dismissing the alert in either way ends
					// the activity.
					@Override
					public void onTrigger() {
						finish();
					}
				},
				new PopupHelper.TriggerCallback() {
					@Override
					public void onTrigger() {
						finish();
					}
				},
				true);
	}

	private void verifyAndSubmit() {
		// Sending is refused both before the list has loaded and when no row has been tapped.
		if (mCourseListAdapter != null && mCourseListAdapter.hasSelectedCourse()) {
			// Surrounding whitespace is dropped from the text sent back, so a blank entry arrives
			// as an empty string.
			String text = mEditText.getText().toString().trim();
			CourseModel course = mCourseListAdapter.getSelectedCourse();

			Intent intent = new Intent();
			RecommendCourseMessage rcMsg = new RecommendCourseMessage();
			rcMsg.setDigest(course.getTitle());
			rcMsg.setExtra(course.getDesc());
			rcMsg.setImageUrl(course.getImageUrl());
			rcMsg.setTargetUrl(course.getTargetUrl());
			// The caller reads the result under the keys "message" and "text".
			intent.putExtra("message", rcMsg);
			intent.putExtra("text", text);

			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			ToastUtil.show("请选择要推荐的课程");
		}
	}

	@Override
	public void onBackPressed() {
		// Ask for confirmation if the text was edited or a course was selected.
		if (mOriginalText.equals(mEditText.getText().toString()) &&
				(mCourseListAdapter == null || !mCourseListAdapter.hasSelectedCourse())) {
			super.onBackPressed();
			return;
		}

		PopupHelper.popGeneralAlertWindow(
				ChooseCourseActivity.this,
				mParentLayout,
				null,
				"是否退出本次编辑？",
				"取消",
				null,
				"确定",
				new PopupHelper.TriggerCallback() {
					@Override
					public void onTrigger() {
						// Calls the superclass directly because calling this.onBackPressed would
						// repeat the change check and open the dialog again.
						ChooseCourseActivity.super.onBackPressed();
					}
				},
				null,
				true);
	}
}
