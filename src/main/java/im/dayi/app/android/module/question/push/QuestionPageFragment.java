/*
 * Shows the questions pushed to the current user and the switch for answer mode, whose state is
 * read from Preferences under "pref_push_question_switch" plus the user id. Fetches go through
 * apiCenter with mHandler and message codes; on success the handler stores the result in
 * mTempQuestionListData and displayListView shows either the list or a placeholder layout whose
 * text and image follow the switch. Toggling reports the opposite of the stored mode and, on
 * success, refreshes the switch text, shows a toast and refetches. After onActivityCreated,
 * EventBus events insert, update or remove single questions, with visible rows animated out. One
 * MediaPlayer is shared with the list adapter, stopped in onPause and released in onDestroy.
 */
package im.dayi.app.android.module.question.push;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.PopupHelper;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;
import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

/**
 * 推送问题fragment
 */
public class QuestionPageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so every instance shares it; category 2 events read it to choose animated or
     * immediate removal, and onStop sets it to false.
     */
    public static boolean isOnQuestionPage = true;

    /**
     * ViewHolder
     */
    private RelativeLayout mParentLayout;
    private LinearLayout mPushLayout;
    private TextView mPushTextView;
    private ImageView mPushImageView;
    private TextView mPushSwitchView;
    private ListView mListView;

    /**
     * 数据
     */
    private PushQuestionListAdapter mListAdapter;
    /**
     * mQuestionListData is the list given to the adapter; mTempQuestionListData holds the latest
     * fetch result, which displayListView copies into it.
     */
    private List<QuestionModel> mQuestionListData;
    private List<QuestionModel> mTempQuestionListData;

    private Preferences mPref;
    private UserSession mUserUtils;
    final String TEXT_PUSH_MODE_OFF = "点击按钮，进入答题模式\n系统自动推送题目，作答后将继续推送";
    final String TEXT_PUSH_MODE_ON = "您已进入答题模式！\n系统会通知您，请及时响应\n退出答题模式，系统将不再推题";
    /**
     * Created in onActivityCreated, passed to the PushQuestionListAdapter, stopped in onPause, and
     * released and nulled in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.question_page, null);
        mParentLayout = (RelativeLayout) bindView(view, R.id.question_page_parent);
        mListView = (ListView) bindView(view, R.id.question_page_list);
        mPushLayout = (LinearLayout) bindView(view, R.id.question_page_push_layout);
        mPushImageView = (ImageView) bindView(view, R.id.question_page_push_image);
        mPushTextView = (TextView) bindView(view, R.id.question_page_push_text);
        mPushSwitchView = (TextView) bindView(view, R.id.question_page_push_switch);

        mListView.setOnItemClickListener(this);
        mPushSwitchView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread receives
        // PushQuestionEvents from this point until the fragment is destroyed.
        EventBus.getDefault().register(this);

        mPref = Preferences.getInstance();
        mUserUtils = UserSession.getInstance();

        // The null check keeps a single player if onActivityCreated runs again on the same
        // instance.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.question_list_footer, null);
        // The footer is given a minimum height of 60dp, converted to pixels for the screen
        // density.
        footerView.setMinimumHeight(ViewUtils.dp2px(getActivity(), 60.0f));
        mListView.addFooterView(footerView);

        // The switch text is set from preferences before the fetch starts, and the guide check
        // runs last.
        displayPushQuestionSwitch();
        updatePage();
        displayGuide();

    }

    //显示向导
    private void displayGuide() {
        // When answer mode is already on, the guide flag is set without popping the guide;
        // otherwise the guide pops while that flag is false, and its trigger toggles the mode. The
        // guide key has no user id, unlike the switch key, so it is shared by every user on the
        // device.
        if (mPref.getBoolean("pref_push_question_switch" + mUserUtils.getUserId())) {
            //设置已显示
            mPref.set("pref_has_shown_push_guide", true);
        } else {
            if (!mPref.getBoolean("pref_has_shown_push_guide")) {
                PopupHelper.popPushGuide(getActivity(), mParentLayout, new PopupHelper.TriggerCallback() {
                    @Override
                    public void onTrigger() {
                        triggerPushQuestionSwitch();
                    }
                });
            }
        }
    }

    public void updatePage() {
        // The placeholder is refreshed only while no rows are shown; the fetch always starts, and
        // its result settles what is visible in displayListView.
        if (mListAdapter == null || mListAdapter.getCount() == 0) {
            setPushLayoutBySwitch();
        }

        getQuestionList();
    }

    private void setPushLayoutBySwitch() {
        if (pushSwitchIsOn()) {
            setPushlayout(View.VISIBLE, true, "您已进入答题模式！\n系统会通知您，请及时响应\n退出答题模式，系统将不再推题");
        } else {
            setPushlayout(View.VISIBLE, false, "点击按钮，进入答题模式\n系统自动推送题目，作答后将继续推送");
        }
    }

    /**
     * ofLayout is a View visibility constant. In push mode the image is set to
     * question_push_images and its drawable is cast to AnimationDrawable and started, so that
     * resource must be an animation list; otherwise the still image is restored.
     */
    private void setPushlayout(int ofLayout, boolean isOnPushMode, String text) {
        mPushLayout.setVisibility(ofLayout);
        mPushTextView.setText(text);
        if (isOnPushMode) {
            mPushImageView.setImageResource(R.drawable.question_push_images);
            ((AnimationDrawable) mPushImageView.getDrawable()).start();
        } else {
            mPushImageView.clearAnimation();
            mPushImageView.setImageResource(R.drawable.question_push_image);
        }
    }

    /**
     * 获取推送的问题
     */
    private void getQuestionList() {
        // The result arrives later on mHandler as MSG_GET_QUESTIONS_SUCCESS with the list in
        // msg.obj, or as MSG_GET_QUESTIONS_FAIL.
        DayiWorkshopApplication.apiCenter.getPushQuestionList(mHandler, MSG_GET_QUESTIONS_SUCCESS, MSG_GET_QUESTIONS_FAIL);
    }

    /**
     * 显示问题列表
     */
    private void displayListView() {
        // A null or empty result clears the held list and shows the placeholder instead of the
        // list.
        if (mTempQuestionListData != null && mTempQuestionListData.size() > 0) {
            // Once an adapter exists, the list it was built with is cleared and refilled and the
            // adapter notified, rather than building a new adapter.
            if (mListAdapter != null && mQuestionListData != null) {
                mQuestionListData.clear();
                mQuestionListData.addAll(mTempQuestionListData);
                mListAdapter.notifyDataSetChanged();
            } else {
                // The first non-empty result is assigned directly and handed to a new adapter
                // together with the shared MediaPlayer.
                mQuestionListData = mTempQuestionListData;
                mListAdapter = new PushQuestionListAdapter(getActivity(), mQuestionListData, true, mParentLayout, mMediaPlayer);
                mListView.setAdapter(mListAdapter);
            }
            setLayoutVisibility(View.GONE, View.VISIBLE);
        } else {
            if (mQuestionListData != null) {
                mQuestionListData.clear();
            }
            setLayoutVisibility(View.VISIBLE, View.GONE);
            setPushLayoutBySwitch();
        }
    }

    private void setLayoutVisibility(int ofPushLayout, int ofListLayout) {
        mPushLayout.setVisibility(ofPushLayout);
        mListView.setVisibility(ofListLayout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListAdapter != null) {
            // Opens the detail screen for the tapped question by its id and token, entered as
            // ENTRY_DETAIL.
            QuestionModel question = mListAdapter.getItem(position);
            if (question != null) {
                QuestionDetailActivity.gotoActivity(getActivity(), question.getId(), question.getToken(), QuestionDetailActivity.ENTRY_DETAIL);
            }
        }
    }

    /**
     * 回调method
     */
    @Override
    public void onClick(View v) {
        if (v == mPushSwitchView) {
            triggerPushQuestionSwitch();
        }
    }

    final void triggerPushQuestionSwitch() {
        // The requested mode is always the opposite of the stored one; leaving answer mode asks
        // for confirmation first, while entering reports at once.
        final boolean isOnQuestionMode = mPref.getBoolean("pref_push_question_switch" + mUserUtils.getUserId());

        if (isOnQuestionMode) {
            PopupHelper.popGeneralAlertWindow(
                    getActivity(),
                    mParentLayout,
                    null,
                    "确定退出答题模式吗？\n退出后系统将不再推送题目",
                    "否",
                    null,
                    "是",
                    new PopupHelper.TriggerCallback() {
                        @Override
                        public void onTrigger() {
                            triggerPushQuestionSwitch(!isOnQuestionMode);
                        }
                    },
                    null,
                    true);
        } else {
            triggerPushQuestionSwitch(!isOnQuestionMode);
        }
    }

    private void triggerPushQuestionSwitch(boolean enterPushMode) {
        // The dialog is hidden by mHandler, which hides it for every message it receives, success
        // or failure.
        CustomProgressDialog.showProgressDialog(getActivity(), false, "正在请求");

        DayiWorkshopApplication.apiCenter.reportPushMode(enterPushMode, mHandler, MSG_REPORT_PUSH_MODE_SUCCESS, MSG_REPORT_PUSH_MODE_FAIL);
    }

    /**
     * Reads the mode back from preferences rather than from the request, so the switch text and
     * toast show whatever is stored when this runs; the refetch then redraws the page.
     */
    private void updatePushState() {
        displayPushQuestionSwitch();
        ToastUtil.show(mPref.getBoolean("pref_push_question_switch" + mUserUtils.getUserId()) ? "已进入答题模式" : "已退出答题模式");
        updatePage();
    }

    private void displayPushQuestionSwitch() {
        boolean isActive = mPref.getBoolean("pref_push_question_switch" + mUserUtils.getUserId());
        updatePushModeIcon(isActive);
    }

    /**
     * 更新答题模式图标及提示
     */
    private void updatePushModeIcon(boolean isActive) {
        mPushSwitchView.setText(isActive ? R.string.push_mode_hint_exit : R.string.push_mode_hint_enter);
    }

    /*****************************************************
     * handler define
     *****************************************************/
    private static final int MSG_GET_QUESTIONS_SUCCESS = 1;
    private static final int MSG_GET_QUESTIONS_FAIL = 2;
    private static final int MSG_REPORT_PUSH_MODE_SUCCESS = 11;
    private static final int MSG_REPORT_PUSH_MODE_FAIL = 12;
    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the fragment.
     * Every message hides the progress dialog first; MSG_GET_QUESTIONS_FAIL falls to the default
     * branch and changes nothing else. Returning false also passes the message on to the Handler's
     * own handleMessage.
     */
    private Handler mHandler = new Handler(msg -> {
        CustomProgressDialog.hideProgressDialog();

        switch (msg.what) {
            case MSG_GET_QUESTIONS_SUCCESS:
                // msg.obj is cast unchecked to the question list before displayListView reads it.
                mTempQuestionListData = (List<QuestionModel>) msg.obj;
                displayListView();
                displayPushQuestionSwitch();
                break;

            case MSG_REPORT_PUSH_MODE_SUCCESS:
                updatePushState();
                break;

            case MSG_REPORT_PUSH_MODE_FAIL:
                showFailText("操作失败", msg);
                break;

            default:
                break;
        }
        return false;
    });


    /**
     * EventBus calls this on the main thread. Category 1 refreshes the mode display, 3 refetches
     * the list, and 2 carries one question and is acted on only while answer mode is on.
     */
    public void onEventMainThread(PushQuestionEvent event) {
        switch (event.getCategory()) {
            case 1:
                updatePushState();
                break;

            case 2:
                if (pushSwitchIsOn()) {
                    QuestionModel question = event.getQuestionModel();
                    if (question != null) {
                        // With no adapter yet, the whole list is fetched instead of inserting this
                        // question.
                        if (mListAdapter == null) {
                            getQuestionList();
                        } else {
                            // A question not yet listed goes to the top and the list is shown;
                            // reportViewQuestion is sent only when its push count is exactly 1.
                            if (!mListAdapter.hasItem(question)) {
                                mQuestionListData.add(0, question);
                                mListAdapter.notifyDataSetChanged();
                                setLayoutVisibility(View.GONE, View.VISIBLE);

                                // 第一次收到该问题
                                if (question.getPushCount() == 1) {
                                    DayiWorkshopApplication.apiCenter.reportViewQuestion(question.getToken());
                                }
                            } else {
                                // For a listed question, the position returned by updateItem is
                                // removed when it is 0 or more, with animation while
                                // isOnQuestionPage is true and immediately otherwise.
                                int pos = mListAdapter.updateItem(question);
                                if (pos >= 0) {
                                    if (isOnQuestionPage) {
                                        removeQuestion(pos);
                                    } else {
                                        mListAdapter.removeItem(pos);
                                        checkListAdapterCount();
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case 3:
                getQuestionList();
                break;

            default:
                break;
        }
    }

    /**
     * Rows outside the visible range are removed at once. A visible row fades out while sliding
     * one width to the right over 1000 ms, and its item is captured first and found again by
     * indexOf when the animation ends, since a question inserted at the top in the meantime shifts
     * the indices: an item at 2 would then be at 3.
     */
    public void removeQuestion(final int position) {
        if (mListAdapter == null) {
            return;
        }

        if (position < mListView.getFirstVisiblePosition() || position > mListView.getLastVisiblePosition()) {
            mListAdapter.removeItem(position);
            checkListAdapterCount();
            return;
        }

        // Child views are counted from the first visible position: with first visible 4 and
        // position 6, the row is child 2.
        int childIndex = position - mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(childIndex);
        // If no child view is found, nothing is removed.
        if (view != null) {
            AnimationSet amin = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(1000);
            amin.addAnimation(alphaAnimation);

            TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(1000);
            amin.addAnimation(translateAnimation);

            view.startAnimation(amin);
            final QuestionModel item = mListAdapter.getItem(position);

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    int index = mQuestionListData.indexOf(item);
                    if (index >= 0) {
                        mListAdapter.removeItem(index);
                    }
                    checkListAdapterCount();
                }
            }, amin.getDuration());
        }
    }

    /**
     * Once the last row is gone, shows the placeholder layout matching the switch; mListAdapter
     * must be non-null here.
     */
    private void checkListAdapterCount() {
        if (mListAdapter.getCount() == 0) {
            setLayoutVisibility(View.VISIBLE, View.GONE);
            setPushLayoutBySwitch();
        }
    }

    private boolean pushSwitchIsOn () {
        return mPref.getBoolean("pref_push_question_switch" + UserSession.getInstance().getUserId());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches on every resume, so the first resume after creation follows the fetch already
        // started in onActivityCreated.
        getQuestionList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment leaves the foreground; the player itself is released
        // only in onDestroy.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("DYJ", "QuestionPageFragment onStop.");
        // While this stays false, category 2 removals take the immediate path without animation.
        isOnQuestionPage = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before releasing the player keeps events from reaching the fragment after
        // its player is gone.
        EventBus.getDefault().unregister(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

}
