/*
 * Loads a paged list of questions from the workbench API into a refreshable list, filtered by
 * subject, category and display status. It also owns a MediaPlayer that it hands to the list
 * adapter. generateWebRequestUrl builds the request for a page, getListDataFromJson turns the JSON
 * reply into QuestionModel items, and setListViewAdapter builds the adapter. updateQuestionList
 * changes the filters and refreshes. The player is created in onActivityCreated, paused in onPause
 * and released in onDestroy.
 */
package im.dayi.app.android.module.question;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.data.FilterProvider;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.QuestionModel;

public class QuestionListFragment extends BaseRefreshableListViewFragment<QuestionModel> implements BaseRefreshableInterface {

	/**
	 * Query parameter names appended to the request URL.
	 */
	final String FIELD_SUBJECT = "subject";
	final String FIELD_CATEGORY = "category";
	final String FIELD_DISPLAY_STATUS = "display_status";
	final String FIELD_MAX_QID = "max_qid";
	final String FIELD_PAGE_NO = "page_no";

	/**
	 * Filter values sent with each request: mCategory and mStatus start from FilterProvider
	 * defaults, and initStatus can replace mStatus.
	 */
	private int mSubject = 100;
	private int mCategory = FilterProvider.getDefaultQuestionCategory();
	private int mStatus = FilterProvider.getDefaultQuestionStatus();

	/**
	 * The max_qid from the latest reply, sent back with every page after the first.
	 */
	private int mMaxQid = 0;
	private MediaPlayer mMediaPlayer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before the list is set up, because setListViewAdapter passes this field to the
		// adapter.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		initInterface(this);
		// The empty view's height is the screen height minus 250 dp. For example, a 1920-pixel
		// screen at density 3 gives 1920 − 750 = 1170 pixels.
		initEmptyLayout(R.drawable.question_empty, "暂时没有符合条件的问题", ViewUtils.getScreenHeightPixels(getActivity()) - ViewUtils.dp2px(getActivity(), 250.0F));
		initListView();

		getDataFromCache(null);
	}

	/**
	 * Only stores the status and does not refresh, unlike updateQuestionList, so it must be called
	 * before the first load.
	 */
	public void initStatus(int filterStatus) {
		this.mStatus = filterStatus;
	}

	private void initListView() {
		ListView listView = (ListView) getListView().getRefreshableView();
		if (listView != null) {
			listView.setDivider(null);
			// The divider drawable is removed but its height of 30 pixels is kept, which leaves a
			// 30-pixel gap between rows.
			listView.setDividerHeight(30);
			listView.setSelector(R.drawable.selector_transparent);
		}
	}

	@Override
	public void setListViewAdapter() {
		// Skipped while detached, because the adapter needs the activity as its context.
		if (getActivity() != null) {
			setAdapter(new QuestionListAdapter(getActivity(), getListData(), mMediaPlayer, true, mListView));
		}
	}

	@Override
	public void onListViewItemClick(int position) {
	}


	@Override
	public String generateWebRequestUrl(int page, int pageSize) {
		String url = BaseApi.generateRequestUrl("http://t.tutor-app.example/api/app/teacher/workbench/", getActivity());

		url += "&" + FIELD_SUBJECT + "=" + mSubject;
		url += "&" + FIELD_CATEGORY + "=" + mCategory;
		url += "&" + FIELD_DISPLAY_STATUS + "=" + mStatus;
		// Page 1 sends max_qid 0, so a refresh starts over. Later pages send the stored value, so
		// page 3 after a reply with max_qid 512 ends with max_qid=512&page_no=3.
		url += "&" + FIELD_MAX_QID + "=" + ((page == 1) ? 0 : mMaxQid);
		url += "&" + FIELD_PAGE_NO + "=" + page;

		Logger.d("DYJ", "GetQuestionList: " + url);

		return url;
	}

	@Override
	public boolean getListDataFromJson(JSONObject response, boolean reset, boolean isTempList) throws Exception {
		boolean successful = true;

		int retCode = response.getIntValue("retcode");
		// Every return code is passed through filterReturnCode before success is checked.
		BaseApi.filterReturnCode(getActivity(), retCode);

		if (retCode == 1) {
			setTempListData(isTempList);

			JSONObject data = response.getJSONObject("data");
			if (data != null) {
				//设置总页数
				int allCount = data.getIntValue("total_count");
				// A missing total_count or max_qid reads as 0 through getIntValue.
				setTotalPageCount(allCount);
				mMaxQid = data.getIntValue("max_qid");

				JSONArray questionsArr = data.getJSONArray("questions");
				if (questionsArr != null) {
					int maxIndex = questionsArr.size();
					for (int i = 0; i < maxIndex; i++) {
						JSONObject questionItem = questionsArr.getJSONObject(i);
						QuestionModel model = new QuestionModel();

						model.setId(questionItem.getIntValue("id"));
						model.setSqId(questionItem.getIntValue("sqid"));

						model.setType(questionItem.getIntValue("answer_type"));
						model.setSubjectName(questionItem.getString("subject_name"));
						model.setPrice(questionItem.getFloatValue("answer_fee"));
						model.setPoint(questionItem.getIntValue("answer_score"));

						model.setTime(questionItem.getString("qtime_str"));

						// Each flag is true only when its field equals 1, so a missing field or
						// any other value gives false.
						model.setAppoint((questionItem.getIntValue("appoint_flag") == 1));
						model.setUrgent((questionItem.getIntValue("urgent_flag") == 1));
						model.setChallenge((questionItem.getIntValue("difficult_flag") == 1));
						model.setVoice((questionItem.getIntValue("voice_flag") == 1));
						model.setGet((questionItem.getIntValue("claimed") == 1));
						model.setCanGet((questionItem.getIntValue("can_claim") == 1));
						model.setIsTemplate((questionItem.getIntValue("template_question") == 1));

						model.setStatusStr(questionItem.getString("status_desc"));

						model.setText(questionItem.getString("text"));
						model.setImageUrl(questionItem.getString("pic"));
						model.setImageThumbUrl(questionItem.getString("pic_thumb"));
						model.setImageWidth(questionItem.getIntValue("thumb_width"));
						model.setImageHeight(questionItem.getIntValue("thumb_height"));
						model.setAudioUrl(questionItem.getString("audio"));
						model.setAudioLength(questionItem.getIntValue("audio_len"));

						// The student fields stay unset when the reply has no student object.
						JSONObject studentObject = questionItem.getJSONObject("student");
						if (studentObject != null) {
							model.setStudentId(studentObject.getIntValue("id"));
							model.setStudentNick(studentObject.getString("nick"));
							model.setStudentPortrait(studentObject.getString("headimg"));
						}

						addItemToTempListData(model);
					}
				}
			}

			// With retcode 1 the result is true only if the temporary list holds at least one
			// item, so an empty page reports failure, as does any other retcode.
			successful = getTempListData().size() > 0;
		}
		else {
			successful = false;
		}

		return successful;
	}


	@Override
	public void onPause() {
		super.onPause();

		// Stops any voice playback when the screen is left.
		pauseMediaPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Released after the base onDestroy and then set to null, so the null check in
		// pauseMediaPlayer skips it afterwards.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void pauseMediaPlayer() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// The adapter is also told to clear its player state, even when nothing was playing.
		QuestionListAdapter adapter = (QuestionListAdapter) getListAdapter();

		if (adapter != null) {
			adapter.clearMediaPlayer();
		}
	}

	public void updateQuestionList(int subject, int category, int status) {
		// A subject of -1 is sent as 0 and other values pass through unchanged. startRefresh then
		// reloads from page 1, which also resets max_qid to 0.
		mSubject = (subject == -1) ? 0 : subject;
		mCategory = category;
		mStatus = status;

		startRefresh();
	}
}
