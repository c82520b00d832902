/*
 * Shows a pageable, cached list of difficult questions from the teacher workbench API.
 * onActivityCreated registers with EventBus, creates a single MediaPlayer, hands this fragment to
 * the refreshable base through initInterface, and loads cached data first. The refreshable base
 * gets the request URL, response parsing and adapter creation from the overrides below. The
 * MediaPlayer is owned here and shared with HardQuestionListAdapter, which drives playback; it is
 * stopped on pause and released on destroy. A HardQuestionEvent posted on the bus starts a
 * refresh.
 */
package im.dayi.app.android.module.question.hard;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.ViewUtils;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.event.HardQuestionEvent;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

public class HardQuestionFragment extends BaseRefreshableListViewFragment<QuestionModel> implements BaseRefreshableInterface {
    private MediaPlayer mMediaPlayer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventBus.getDefault().register(this);

        // Created before getDataFromCache so the player already exists when setListViewAdapter
        // passes it to a new adapter.
        mMediaPlayer = new MediaPlayer();
        initInterface(this);
        initListView();
        // The empty-state view is sized to the screen height minus 250dp.
        initEmptyLayout(R.drawable.public_empty, "暂时还没有难题", ViewUtils.getScreenHeightPixels(getActivity()) - ViewUtils.dp2px(getActivity(), 250));
        getDataFromCache(null);
    }

    private void initListView(){
        ListView listView = (ListView) getListView().getRefreshableView();
        if(listView != null) {
            // Drawing no divider but keeping a divider height of 30 pixels leaves plain gaps
            // between the cards.
            listView.setDivider(null);
            listView.setDividerHeight(30);
            listView.setSelector(R.drawable.selector_transparent);

            // A footer with a 30dp minimum height adds blank space below the last item.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.question_list_footer, null);
            view.setMinimumHeight(ViewUtils.dp2px(getActivity(), 30));
            listView.addFooterView(view);
        }
    }

    @Override
    public void setListViewAdapter() {
        // The adapter casts its context to Activity, so no adapter is built while the fragment is
        // detached.
        if(getActivity() != null) {
            HardQuestionListAdapter adapter = new HardQuestionListAdapter(getActivity(), getListData(), mMediaPlayer);
            setAdapter(adapter);
        }
    }

    @Override
    public String generateWebRequestUrl(int pageIndex, int pageSize) {
        // BaseApi builds the base URL; area and page are then appended, so pageIndex 2 ends in
        // "&area=difficult&page=2".
        String url = BaseApi.generateRequestUrl("http://t.example/api/app/teacher/new_workbench/", getActivity());
        url += "&area=difficult";
        url += "&page=" + pageIndex;
        Logger.d("DYJ", "GetHardQuestion: " + url);
        return url;
    }

    @Override
    public boolean getListDataFromJson(JSONObject response, boolean fromCache, boolean loadMore) throws Exception {
        boolean success = false;
        // getInteger returns an Integer, so a response without retcode fails on unboxing and the
        // exception leaves the method.
        int returnCode = response.getInteger("retcode");
        BaseApi.filterReturnCode(getActivity(), returnCode);
        if(returnCode == 1) {
            success = true;

            // Called before any item is added, so the temp list is set up for this response before
            // it is filled; loadMore is passed through.
            setTempListData(loadMore);

            JSONObject jsonData = response.getJSONObject("data");
            if(jsonData != null) {
                // getIntValue yields 0 when total_count is missing.
                setTotalPageCount(jsonData.getIntValue("total_count"));

                JSONArray questions = jsonData.getJSONArray("questions");
                if(questions != null) {
                    int count = questions.size();
                    for(int i = 0;i < count;i++) {
                        JSONObject questionJson = questions.getJSONObject(i);
                        QuestionModel question = QuestionModel.generateQuestion(questionJson);
                        addItemToTempListData(question);
                    }
                }
            }

            // A response with code 1 that leaves the temp list empty is still reported as failure.
            if(getTempListData().size() <= 0) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public void onListViewItemClick(int position) {
        // The adapter's getItem resolves the clicked position to the question that is opened in
        // the detail screen.
        HardQuestionListAdapter adapter = (HardQuestionListAdapter) getListAdapter();
        if(adapter != null && getActivity() != null) {
            QuestionModel question = adapter.getItem(position);
            if(question != null) {
                QuestionDetailActivity.gotoActivity(getActivity(), question.getId(), question.getToken(), true, QuestionDetailActivity.ENTRY_DETAIL);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a clip that is currently playing is stopped.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * EventBus delivers HardQuestionEvent here by the onEvent method name; the adapter posts it
     * when its last question is claimed.
     */
    public void onEvent(HardQuestionEvent event) {
        startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the register done in onActivityCreated, then frees the shared player and drops
        // the reference so the onPause check skips it.
        EventBus.getDefault().unregister(this);
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
