/*
 * Lets the user write a short course evaluation with up to two tags and send it to the server.
 * Tags come from a cloud of suggestions, which can be reshuffled, or are typed by hand, and both
 * feed mSelectedTagList, which two fixed slots on screen always redraw from. The launching screen
 * passes in the comment id, any earlier text and any earlier tags. On send, the input is checked,
 * a progress dialog is shown, and the API call reports back through mHandler, which closes the
 * dialog and, on success, finishes with RESULT_OK.
 */
package im.dayi.app.android.module.course.detail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;
import com.minevia.android.common.util.StringUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.FilterProvider;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class CourseEvaluateActivity extends BaseSherlockActionbarActivity
		implements View.OnClickListener {

	private static final String FIELD_COMMENT_ID = "comment_id";
	private static final String FIELD_EVALUATE_CONTENT = "course_content";
	private static final String FIELD_EVALUATE_TAGS = "course_tags";

	/**
	 * Limits count Java chars: a trimmed custom tag may have at most 5 and the evaluation text at
	 * most 50.
	 */
	private final int MAX_TAG_LENGTH = 5;
	private final int MAX_CONTENT_LENGTH = 50;
	private Resources mRes;

	private int mCommentId;
	private EditText mContentView;
	private TextView mAddTagBtn;
	private RelativeLayout mFirstTagLayout;
	private RelativeLayout mSecondTagLayout;
	private TextView mFirstTagView;
	private TextView mSecondTagView;
	private TextView mRefreshTagView;
	private EditText mAddTagEditView;
	private FlowLayout mTagsLayout;

	private String mEvaluateContent;
	/**
	 * Ordered selection of at most two tags; index 0 fills the first slot and index 1 the second.
	 * Each model's id is used as the background resource of its tag view.
	 */
	private List<KeyValueModel> mSelectedTagList = new ArrayList<KeyValueModel>();

	private int mTagMargin;
	private int mTagHorizontalPadding;
	private int mTagVerticalPadding;

	private final int MSG_FAIL = 1;
	private final int MSG_SUCCESS = 2;
	/**
	 * Receives the result of evaluateCourse in verifyAndSubmit. Both outcomes close the progress
	 * dialog opened there. A failure shows msg.obj when it is a non-empty string and a default
	 * text otherwise.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case MSG_FAIL:
				String value = (String) msg.obj;
				ToastUtil.show(TextUtils.isEmpty(value) ? "评价失败" : value);
				break;
			case MSG_SUCCESS:
				ToastUtil.show("评价成功！");
				// Before finishing, the broadcast lets open order lists reload and RESULT_OK tells
				// the caller of startActivityForResult that the evaluation was sent.
				sendBroadcast(new Intent("ACTION_REFRESH_ORDER_LIST"));
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_evaluate);
		initLayouts();
		initData();
	}

	private void initLayouts() {
		mRes = getResources();

		// The dp sizes are converted to pixels once here, so every tag view that refreshTagsLayout
		// builds reuses them.
		mTagMargin = BaseViewUtils.dp2px(this, 5);
		mTagHorizontalPadding = BaseViewUtils.dp2px(this, 7);
		mTagVerticalPadding = BaseViewUtils.dp2px(this, 2);

		setAbTitle("课程评价");
		setAbMenuVisibility(View.VISIBLE);
		setAbMenuTitle("发送");
		setAbMenuOnClickListener(this);

		mContentView = (EditText) findViewById(R.id.course_evaluate_content);
		mFirstTagLayout = (RelativeLayout) findViewById(R.id.course_evaluate_tip_1_layout);
		mSecondTagLayout = (RelativeLayout) findViewById(R.id.course_evaluate_tip_2_layout);
		mFirstTagView = (TextView) findViewById(R.id.course_evaluate_tip_1_text);
		mSecondTagView = (TextView) findViewById(R.id.course_evaluate_tip_2_text);
		mAddTagEditView = (EditText) findViewById(R.id.course_evaluate_tip_add_text);
		mAddTagBtn = (TextView) findViewById(R.id.course_evaluate_tip_add);

		mTagsLayout = (FlowLayout) findViewById(R.id.course_evaluate_tips);

		mRefreshTagView = (TextView) findViewById(R.id.course_evaluate_tips_refresh);

		mFirstTagLayout.setOnClickListener(this);
		mSecondTagLayout.setOnClickListener(this);
		mAddTagBtn.setOnClickListener(this);
		mRefreshTagView.setOnClickListener(this);
	}

	private void initData() {
		Intent intent = getIntent();

		// A missing id falls back to 0. Missing text or tags arrive as null; setText and
		// initSelectedTags both accept that.
		mCommentId = intent.getIntExtra(FIELD_COMMENT_ID, 0);
		mEvaluateContent = intent.getStringExtra(FIELD_EVALUATE_CONTENT);
		ArrayList<String> tagList = intent
				.getStringArrayListExtra(FIELD_EVALUATE_TAGS);

		// The suggestion cloud is filled first, then the earlier text and tags are restored.
		refreshTagsLayout();
		mContentView.setText(mEvaluateContent);
		initSelectedTags(tagList);
	}

	private void initSelectedTags(List<String> tagList) {
		if (tagList != null && tagList.size() > 0) {

			// Max two tags
			int count = Math.min(2, tagList.size());
			// Each restored tag gets a fresh random background, so its colour can differ from the
			// one it had before.
			for (int i = 0; i < count; i++) {
				mSelectedTagList.add(new KeyValueModel(FilterProvider
						.generateRandomBg(), tagList.get(i)));
			}
			updateSelectedTagsLayout();
		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves every view; it routes by identity. A slot tap deletes that tag, and
		// the action bar menu item sends the form.
		if (v == mFirstTagLayout) {
			deleteSelectedTag(0);
		} else if (v == mSecondTagLayout) {
			deleteSelectedTag(1);
		} else if (v == mAddTagBtn) {
			addCustomTag();
		} else if (v == mRefreshTagView) {
			refreshTagsLayout();
		} else if (v == abMenuView) {
			verifyAndSubmit();
		}
	}

	/**
	 * Rebuilds the suggestion cloud from a new FilterProvider list and throws the old views away.
	 * Each tag becomes a white 13sp TextView with a 5dp right margin whose click toggles that tag.
	 */
	private void refreshTagsLayout() {

		List<KeyValueModel> tagList = FilterProvider.generateSixRandomTags();

		mTagsLayout.removeAllViews();
		for (KeyValueModel tagModel : tagList) {
			FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			param.rightMargin = mTagMargin;
			TextView tv = new TextView(this);
			tv.setLayoutParams(param);
			tv.setText(tagModel.getName());
			tv.setTextColor(mRes.getColor(R.color.white));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setBackgroundResource(tagModel.getId());
			tv.setPadding(mTagHorizontalPadding, mTagVerticalPadding,
					mTagHorizontalPadding, mTagVerticalPadding);
			tv.setOnClickListener(new SelectTagListener(tagModel));
			mTagsLayout.addView(tv);
		}
	}

	/**
	 * Out-of-range positions are ignored, so tapping a slot that holds no tag does nothing.
	 * Deleting index 0 from two tags moves the second tag into the first slot.
	 */
	private void deleteSelectedTag(int position) {
		if (position < 0 || position >= mSelectedTagList.size()) {
			return;
		}

		mSelectedTagList.remove(position);
		updateSelectedTagsLayout();
	}

	private void addCustomTag() {
		// Input is trimmed before checking, so "  abcdef " becomes six chars and is rejected,
		// while "  abc " is accepted as "abc".
		String name = mAddTagEditView.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show("请填写要增加的标签");
			return;
		}

		if (name.length() > MAX_TAG_LENGTH) {
			ToastUtil.show("请填写" + MAX_TAG_LENGTH + "个字以内的标签");
			return;
		}

		addTagToSelectedTagList(new KeyValueModel(FilterProvider
				.generateRandomBg(), name));
	}

	private void addTagToSelectedTagList(KeyValueModel tagModel) {
		// Keeps the two-tag cap. A third tag is refused with a toast and the list stays unchanged.
		if (mSelectedTagList.size() >= 2) {
			ToastUtil.show("最多选择两个标签");
			return;
		}

		mSelectedTagList.add(tagModel);
		updateSelectedTagsLayout();
	}

	/**
	 * Hides both slots first and then shows one per list entry, so after a removal no stale tag is
	 * left on screen.
	 */
	private void updateSelectedTagsLayout() {
		KeyValueModel tagModel;
		mFirstTagLayout.setVisibility(View.GONE);
		mSecondTagLayout.setVisibility(View.GONE);
		int size = mSelectedTagList.size();
		if (size >= 1) {
			mFirstTagLayout.setVisibility(View.VISIBLE);
			tagModel = mSelectedTagList.get(0);
			mFirstTagView.setText(tagModel.getName());
			mFirstTagView.setBackgroundResource(tagModel.getId());
		}
		if (size >= 2) {
			mSecondTagLayout.setVisibility(View.VISIBLE);
			tagModel = mSelectedTagList.get(1);
			mSecondTagView.setText(tagModel.getName());
			mSecondTagView.setBackgroundResource(tagModel.getId());
		}
	}

	private void verifyAndSubmit() {
		// The text is not trimmed, so spaces count toward the 50-char limit: 51 chars are rejected
		// and 50 are sent.
		String evaluateContent = mContentView.getText().toString();
		if (TextUtils.isEmpty(evaluateContent)) {
			ToastUtil.show("请输入您的评价");
			return;
		}

		if (evaluateContent.length() > MAX_CONTENT_LENGTH) {
			ToastUtil.show("请输入" + MAX_CONTENT_LENGTH + "字以内的评价");
			return;
		}

		// The dialog opened here is closed only in mHandler, once one of the two message codes is
		// posted back.
		CustomProgressDialog.showProgressDialog(this, false, "提交评价");
		List<String> tagNames = new ArrayList<String>();
		for (KeyValueModel model : mSelectedTagList) {
			tagNames.add(model.getName());
		}

		// Tag names are sent in selection order as a single string. The call gets the handler and
		// both message codes, and handleMessage reacts to whichever code is posted back.
		DayiWorkshopApplication.apiCenter.evaluateCourse(mCommentId,
				evaluateContent, StringUtils.listToStr(tagNames), mHandler,
				MSG_SUCCESS, MSG_FAIL);

	}

	/**
	 * Bound to one suggestion per view. A tap removes any selected tag with the same name,
	 * including a hand-typed one, or adds this tag when none matches.
	 */
	class SelectTagListener implements View.OnClickListener {

		private KeyValueModel tagModel;

		public SelectTagListener(KeyValueModel tagModel) {
			this.tagModel = tagModel;
		}

		@Override
		public void onClick(View v) {
			for (KeyValueModel model : mSelectedTagList) {
				if (model.getName().equals(tagModel.getName())) {
					// Returning right after the removal ends the loop before it can advance over
					// the changed list.
					mSelectedTagList.remove(mSelectedTagList.indexOf(model));
					updateSelectedTagsLayout();
					return;
				}
			}

			addTagToSelectedTagList(tagModel);
		}

	}

	/**
	 * Does nothing when activity is null; the result comes back to that activity's
	 * onActivityResult under requestCode.
	 */
	public static void gotoCourseEvaluateActivity(Activity activity,
			int commentId, String evaluateContent, ArrayList<String> tagList,
			int requestCode) {
		if (activity != null) {
			Intent intent = new Intent(activity, CourseEvaluateActivity.class);
			intent.putExtra(FIELD_COMMENT_ID, commentId);
			intent.putExtra(FIELD_EVALUATE_CONTENT, evaluateContent);
			intent.putStringArrayListExtra(FIELD_EVALUATE_TAGS, tagList);

			activity.startActivityForResult(intent, requestCode);
		}
	}

}
