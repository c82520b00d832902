/*
 * Shows the teacher's own questions in a refreshable list and plays their voice clips through one
 * MediaPlayer that this fragment owns. onActivityCreated creates the player and sets up the empty
 * state, the list look and a load from cache. The overridden hooks build each page URL, turn a
 * JSON reply into QuestionModel items, and attach a QuestionListAdapter that shares the player.
 * Playback is paused in onPause and the player is released in onDestroyView.
 */
package im.dayi.app.android.module.question;

import android.app.Activity;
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
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.QuestionModel;

public class MyQuestionListFragment extends BaseRefreshableListViewFragment<QuestionModel> implements BaseRefreshableInterface{

	/**
	 * Query key added to the request URL for each page.
	 */
	final String FIELD_PAGE_NO = "page_no";

	/**
	 * Created in onActivityCreated and lent to the adapter, which registers its own listeners on
	 * it.
	 */
	private MediaPlayer mMediaPlayer;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must exist before setListViewAdapter runs, because the adapter constructor calls
		// listener setters on it straight away.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		initInterface(this);
		// Empty-state height is the screen height minus 250 dp; on a 1920 px screen where 250 dp
		// comes to 750 px, that is 1170 px.
		initEmptyLayout(R.drawable.public_empty, "您暂时还没有问题", ViewUtils.getScreenHeightPixels(getActivity()) - ViewUtils.dp2px(getActivity(), 250f));
		initListView();
		getDataFromCache(null);
	}

	private void initListView() {
		ListView listView = getListView().getRefreshableView();
		if(listView != null){
			listView.setDivider(null);
			listView.setDividerHeight(30);
			listView.setSelector(R.drawable.selector_transparent);
		}
	}

	@Override
	public void setListViewAdapter() {
		Activity activity = getActivity();
		// The adapter constructor casts its context to Activity and reads the screen width, so no
		// adapter is built while detached.
		if(activity != null)
			setAdapter(new QuestionListAdapter(getActivity(), getListData(), mMediaPlayer, false, mListView));
	}

	@Override
	public String generateWebRequestUrl(int listPageNo, int pageSize) {
		// The "&" join below expects this base URL to already carry a query string; page 3 ends in
		// "&page_no=3".
		String URL = BaseApi.generateRequestUrl("https://t.qa-service.example/api/app/teacher/my_questions/", getActivity());
		URL += "&" + FIELD_PAGE_NO + "=" + listPageNo;
		Logger.d("DYJ", "GetMyQuestionList: " + URL);
		return URL;
	}

	@Override
	public void onListViewItemClick(int position) {
		
	}

	@Override
	public boolean getListDataFromJson(JSONObject jsonObject, boolean isHotData, boolean isListHeadData) throws Exception {
		boolean hasData = true;
		// getInteger gives an Integer, so a reply with no retcode fails on unboxing, and that
		// failure passes up through the declared throws.
		int retCode = jsonObject.getInteger("retcode");
		// Every code goes to filterReturnCode, failures included, before any parsing happens.
		BaseApi.filterReturnCode(getActivity(), retCode);
		if(retCode == 1){
			// The temp list is prepared before any item is added, and only on success.
			setTempListData(isListHeadData);
			JSONObject data = jsonObject.getJSONObject("data");
			if(data != null){
				// The server's total_count is stored as the total page count.
				setTotalPageCount(data.getIntValue("total_count"));
				JSONArray array = data.getJSONArray("questions");
				if(array != null){
					int count = array.size();
					for(int i = 0 ; i < count ; i ++){
						JSONObject json = array.getJSONObject(i);
						QuestionModel question = new QuestionModel();
						question.setId(json.getIntValue("id"));
						question.setSqId(json.getIntValue("sqid"));
						question.setSubjectName(json.getString("subject_name"));
						question.setType(json.getIntValue("answer_type"));
						question.setPrice(json.getFloatValue("answer_fee"));
						question.setPoint(json.getIntValue("answer_score"));
						question.setTime(json.getString("qtime_str"));
						// Each flag is true only for the value 1; with fastjson's getIntValue, a
						// missing key reads as 0 and so gives false.
						question.setAppoint(json.getIntValue("appoint_flag") == 1);
						question.setUrgent(json.getIntValue("urgent_flag") == 1);
						question.setChallenge(json.getIntValue("difficult_flag") == 1);
						question.setVoice(json.getIntValue("voice_flag") == 1);
						question.setGet(json.getIntValue("claimed") == 1);
						question.setText(json.getString("text"));
						question.setImageUrl(json.getString("pic"));
						question.setImageThumbUrl(json.getString("pic_thumb"));
						question.setImageWidth(json.getIntValue("thumb_width"));
						question.setImageHeight(json.getIntValue("thumb_height"));
						question.setAudioUrl(json.getString("audio"));
						question.setAudioLength(json.getIntValue("audio_len"));
						JSONObject studentJson = json.getJSONObject("student");
						// Student data is optional; without it the student fields keep their model
						// defaults.
						if(studentJson != null){
							question.setStudentId(studentJson.getIntValue("id"));
							question.setStudentNick(studentJson.getString("nick"));
							question.setStudentPortrait(studentJson.getString("headimg"));
						}
						addItemToTempListData(question);
					}
				}
			}
			// A success code with an empty or missing questions array still reports no data.
			if(getTempListData().size() <= 0)
				hasData = false;
		}else{
			hasData = false;
		}
		return hasData;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		pauseMediaPlayer();
	}
	
	public void pauseMediaPlayer(){
		// Pauses only if the player is actually playing, then resets the adapter's play state so
		// every row shows the play icon again.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		QuestionListAdapter adapter = (QuestionListAdapter) getListAdapter();
		if(adapter != null){
			adapter.clearMediaPlayer();
		}
	}

	@Override
	public void onDestroyView() {
		// onActivityCreated makes a new player each time the view is rebuilt, so the old one goes here.
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroyView();
	}
}
