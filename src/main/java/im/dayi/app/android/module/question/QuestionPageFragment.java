/*
 * Shows a question list under three drop-down filters (subject, category, status), with a rotating
 * banner of notices above it. Each filter opens a popup list that is built on first use; a pick
 * stores the chosen id, relabels the filter and asks the child list fragment to reload with all
 * three current ids, and only the status choice is saved to preferences. Notices are driven by two
 * CountDownTimers. One requests the notice list every five minutes, and the response arrives
 * through mHandler, which refills mNoticeQueue and starts the second timer that rotates one notice
 * into the TextSwitcher every two seconds. onActivityCreated loads mPref, which the notice and
 * status setup then read, so it must follow onCreateView.
 */
package im.dayi.app.android.module.question;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.alibaba.fastjson.JSONArray;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.data.FilterProvider;
import im.dayi.app.android.manager.data.SubjectProvider;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.android.module.general.adapter.KeyValueListAdapter;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class QuestionPageFragment extends SherlockFragment implements View.OnClickListener {

    /**
     * Child fragment created in onActivityCreated; it is null before that, so the methods that
     * forward to it check for null first.
     */
    private QuestionListFragment mQuestionListFragment;

    private RelativeLayout mSubjectFilterLayout;
    private RelativeLayout mCategoryFilterLayout;
    private RelativeLayout mStatusFilterLayout;

    TextView mSubjectFilter;
    TextView mCategoryFilter;
    TextView mStatusFilter;

    private TextView mDividerLayout;

    /**
     * Each popup is built on its first opening and reused afterwards, so its adapter keeps the
     * initial selection it was given at that moment.
     */
    private PopupWindow mSubjectWindow;
    private PopupWindow mCategoryWindow;
    PopupWindow mStatusWindow;

    /**
     * Starts equal to the initial selection handed to the subject adapter in popupSubjectWindow;
     * it is never read from or saved to preferences.
     */
    private int mSelectedSubject = 100;
    private int mSelectedCategory = FilterProvider.getDefaultQuestionCategory();
    /**
     * Replaced in initStatus by the saved preference before the list fragment is created.
     */
    int mSelectedStatus = FilterProvider.getDefaultQuestionStatus();

    // Notice
    TextSwitcher mNoticeView;
    private RelativeLayout mNoticeLayout;
    private ImageView mNoticeHideView;

    /**
     * Milliseconds between notice rotations: 2000 ms, so a queue of three notices comes back to
     * the first after six seconds.
     */
    private final int NOTICE_DISPLAY_INTERVAL = 2000;
    /**
     * Milliseconds between notice list requests: 300000 ms is five minutes.
     */
    private final int NOTICE_GET_INTERVAL = 300000;

    /**
     * Holds the current notices in display order. The rotation timer takes from the head and
     * appends to the tail, and each fresh response clears and refills it.
     */
    Queue<String> mNoticeQueue = new LinkedBlockingQueue<String>();
    private CountDownTimer mGetNoticeTimer;
    CountDownTimer mTransferNoticeTimer;
    /**
     * These flags are set true inside onTick, not at start(), so they report a timer as running
     * only once it has ticked. clearTimers relies on them to decide what to cancel.
     */
    boolean mIsTransferNoticeTimerRunning = false;
    boolean mIsGetNoticeTimerRunning = false;

    private AnimationSet mShowNoticeAnimationSet;
    private AnimationSet mHideNoticeAnimationSet;

    private final int MSG_DISPLAY_NOTICE = 1;

    Preferences mPref;

    /**
     * Receives the notice list requested in the fetch timer's onTick; the message carries a
     * JSONArray of strings in obj.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISPLAY_NOTICE:
                    // Drops a response that arrives after clearTimers reset the flag, so a late
                    // reply cannot restart the rotation after notices were switched off.
                    if (!mIsGetNoticeTimerRunning) {
                        break;
                    }
                    JSONArray notice_array = (JSONArray) msg.obj;
                    int length = notice_array.size();
                    // Clearing first makes each response replace the earlier notices instead of
                    // adding duplicates to them.
                    mNoticeQueue.clear();
                    for (int i = 0; i < length; i++) {
                        mNoticeQueue.add(notice_array.getString(i));
                    }
                    // If the rotation timer is already running, this only changes the queue
                    // contents it reads from.
                    startShowNoticeTimer();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        View v = inflater.inflate(R.layout.question_page, null);
        mDividerLayout = (TextView) v.findViewById(R.id.question_page_top_divider);

        mSubjectFilterLayout = (RelativeLayout) v.findViewById(R.id.question_page_filter_subject);
        mSubjectFilter = (TextView) v.findViewById(R.id.question_page_filter_subject_text);

        mCategoryFilterLayout = (RelativeLayout) v.findViewById(R.id.question_page_filter_category);
        mCategoryFilter = (TextView) v.findViewById(R.id.question_page_filter_category_text);

        mStatusFilterLayout = (RelativeLayout) v.findViewById(R.id.question_page_filter_status);
        mStatusFilter = (TextView) v.findViewById(R.id.question_page_filter_status_text);

        // Notice
        mNoticeLayout = (RelativeLayout) v.findViewById(R.id.question_page_notice_layout);
        mNoticeView = (TextSwitcher) v.findViewById(R.id.question_page_notice);
        mNoticeHideView = (ImageView) v.findViewById(R.id.question_page_notice_delete);
        // Must run after mNoticeView is found, since it installs the factory and animations on
        // that switcher.
        createNoticeView();

        mSubjectFilterLayout.setOnClickListener(this);
        mCategoryFilterLayout.setOnClickListener(this);
        mStatusFilterLayout.setOnClickListener(this);
        mNoticeHideView.setOnClickListener(this);
        return v;
    }

    /**
     * Sets up the TextSwitcher so that setText alternates between two single-line, white, 14sp
     * TextViews.
     */
    private void createNoticeView() {
        initAnimationSet();
        mNoticeView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(getActivity());
                t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                t.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                t.setTextColor(getResources().getColor(R.color.white));
                t.setSingleLine(true);
                return t;
            }
        });

        Animation slide_in_left = AnimationUtils.loadAnimation(getActivity(), R.anim.pushin_fromright);
        Animation slide_out_right = AnimationUtils.loadAnimation(getActivity(), R.anim.pushout_toleft);
        // Each setText plays these animations on the incoming and outgoing TextViews.
        mNoticeView.setInAnimation(slide_in_left);
        mNoticeView.setOutAnimation(slide_out_right);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mPref has to be assigned before initNoticeLayout and initStatus, which both read it.
        mPref = Preferences.getInstance();
        initNoticeLayout();

        // initStatus runs first so the list fragment starts with the saved status rather than the
        // field's default.
        initStatus();
        mQuestionListFragment = new QuestionListFragment();
        mQuestionListFragment.initStatus(mSelectedStatus);
        // commitAllowingStateLoss lets the replace go through even if the activity state has
        // already been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.question_page_frame, mQuestionListFragment).commitAllowingStateLoss();

    }

    /**
     * Calling this again leaves a running fetch timer alone. With the preference off, both timers
     * stop and the banner hides.
     */
    public void initNoticeLayout() {
        boolean is_display_notice = mPref.getBoolean("pref_display_notice");
        if (is_display_notice) {
            if (!mIsGetNoticeTimerRunning) {
                startGetNoticeListTimer();
            }
        } else {
            clearNotice();
        }
    }

    /**
     * Both sets fade the whole notice layout over 500 ms with deceleration. showNoticeView and
     * hideNoticeView play them only when the visibility actually changes.
     */
    private void initAnimationSet() {
        mShowNoticeAnimationSet = new AnimationSet(true);
        mShowNoticeAnimationSet.setInterpolator(new DecelerateInterpolator());
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);// 初始化淡入动画
        fadeInAnimation.setDuration(500);
        mShowNoticeAnimationSet.addAnimation(fadeInAnimation);

        mHideNoticeAnimationSet = new AnimationSet(true);
        mHideNoticeAnimationSet.setInterpolator(new DecelerateInterpolator());
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);// 初始化淡出动画
        fadeOutAnimation.setDuration(500);
        mHideNoticeAnimationSet.addAnimation(fadeOutAnimation);
    }

    private void initStatus() {
        // Restores the last status picked in the status popup, which mSelectStatusCallback saves
        // under the same key.
        mSelectedStatus = mPref.getInteger("pref_question_default_status");
        mStatusFilter.setText(FilterProvider.getStatusStrById(mSelectedStatus));
    }

    /**
     * Sends all three current filter ids at once, so changing one filter keeps the other two. Does
     * nothing until onActivityCreated has created the list fragment.
     */
    public void updateQuestionList() {
        if (mQuestionListFragment != null) {
            mQuestionListFragment.updateQuestionList(mSelectedSubject, mSelectedCategory, mSelectedStatus);
        }
    }

    /**
     * Views are matched by identity against the four views given this listener in onCreateView.
     */
    @Override
    public void onClick(View v) {
        if (v == mSubjectFilterLayout) {
            popupSubjectWindow();
        } else if (v == mCategoryFilterLayout) {
            popupCategoryWindow();
        } else if (v == mStatusFilterLayout) {
            popupStatusWindow();
        } else if (v == mNoticeHideView) {
            onHideNoticeClick();
        }
    }

    private void popupSubjectWindow() {
        if (mSubjectWindow == null) {
            KeyValueListAdapter adapter = new KeyValueListAdapter(getActivity(), SubjectProvider.generateSubjectList(),
                    100, new SelectSubjectCallback());
            mSubjectWindow = ViewUtils.createCustomFilterPopupWindow(getActivity(), adapter, mDismissPopupWindowListener);
        }
        // The arrow points up while the popup is open; mDismissPopupWindowListener turns it back
        // down.
        mSubjectFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.question_arrow_up, 0);
        // All three popups drop down from the same divider view, so they appear in the same place.
        ViewUtils.showPopupWindowAsDropdown(mSubjectWindow, mDividerLayout, 0, 0);
    }

    private void popupCategoryWindow() {
        if (mCategoryWindow == null) {
            KeyValueListAdapter adapter = new KeyValueListAdapter(
                    getActivity(), FilterProvider.generateCategoryList(),
                    FilterProvider.getDefaultQuestionCategory(),
                    new SelectCategoryCallback());
            mCategoryWindow = ViewUtils.createCustomFilterPopupWindow(getActivity(), adapter, mDismissPopupWindowListener);
        }
        mCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.question_arrow_up, 0);
        ViewUtils.showPopupWindowAsDropdown(mCategoryWindow, mDividerLayout, 0, 0);
    }

    private void popupStatusWindow() {
        if (mStatusWindow == null) {
            // mSelectedStatus here is the value read in initStatus, so the saved status is marked
            // as selected when the popup is first built.
            KeyValueListAdapter adapter = new KeyValueListAdapter(getActivity(), FilterProvider.generateStatusList(),
                    mSelectedStatus, mSelectStatusCallback);
            mStatusWindow = ViewUtils.createCustomFilterPopupWindow(getActivity(), adapter, mDismissPopupWindowListener);
        }
        mStatusFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.question_arrow_up, 0);
        ViewUtils.showPopupWindowAsDropdown(mStatusWindow, mDividerLayout, 0, 0);
    }

    /**
     * Null selections are ignored; otherwise the pick is stored and shown, the popup closed and
     * the list reloaded.
     */
    class SelectSubjectCallback implements KeyValueListAdapter.KeyValueCallback {
        @Override
        public void onKeyValueSelected(KeyValueModel key_value) {
            if (key_value != null) {
                mSelectedSubject = key_value.getId();
                mSubjectFilter.setText(key_value.getName());
                ViewUtils.dismissPopupWindow(mSubjectWindow);
                updateQuestionList();
            }
        }
    }

    class SelectCategoryCallback implements KeyValueListAdapter.KeyValueCallback {
        @Override
        public void onKeyValueSelected(KeyValueModel key_value) {
            if (key_value != null) {
                mSelectedCategory = key_value.getId();
                mCategoryFilter.setText(key_value.getName());
                ViewUtils.dismissPopupWindow(mCategoryWindow);
                updateQuestionList();
            }
        }
    }

    /**
     * Unlike the subject and category callbacks, this one also saves the choice so that initStatus
     * restores it on the next start.
     */
    private KeyValueListAdapter.KeyValueCallback mSelectStatusCallback = new KeyValueListAdapter.KeyValueCallback() {

        @Override
        public void onKeyValueSelected(KeyValueModel key_value) {
            if (key_value != null) {
                mSelectedStatus = key_value.getId();
                mStatusFilter.setText(key_value.getName());
                ViewUtils.dismissPopupWindow(mStatusWindow);
                mPref.set("pref_question_default_status", mSelectedStatus);
                updateQuestionList();
            }
        }
    };

    /**
     * 暂停播放器
     */
    public void pauseMediaPlayer() {
        // Before onActivityCreated there is no list fragment and the call does nothing.
        if (mQuestionListFragment != null) {
            mQuestionListFragment.pauseMediaPlayer();
        }
    }

    /**
     * Builds the fetch timer once and reuses it. Each tick asks the API center to post
     * MSG_DISPLAY_NOTICE with the notice array to mHandler.
     */
    private void startGetNoticeListTimer() {
        if (mGetNoticeTimer == null) {
            mGetNoticeTimer = new CountDownTimer(Long.MAX_VALUE, NOTICE_GET_INTERVAL) {

                @Override
                public void onTick(long millisUntilFinished) {
                    mIsGetNoticeTimerRunning = true;
                    DayiWorkshopApplication.apiCenter.getQuestionNotices(mHandler, MSG_DISPLAY_NOTICE);
                }

                @Override
                public void onFinish() {
                    mIsGetNoticeTimerRunning = false;
                }
            };
        }

        // Guarded so that a second call while ticking does not restart the countdown.
        if (!mIsGetNoticeTimerRunning) {
            mGetNoticeTimer.start();
        }
    }

    /**
     * Starts the rotation timer, which shows one queued notice per tick. When that timer finishes,
     * it drops itself and calls this method again to build a new one.
     */
    final void startShowNoticeTimer() {
        if (mTransferNoticeTimer == null) {
            mTransferNoticeTimer = new CountDownTimer(Long.MAX_VALUE, NOTICE_DISPLAY_INTERVAL) {

                @Override
                public void onTick(long millisUntilFinished) {
                    mIsTransferNoticeTimerRunning = true;
                    // Rotate: show the head notice and move it to the tail
                    String notice = mNoticeQueue.poll();
                    // An empty queue leaves the current text in place and skips this tick.
                    if (notice == null) {
                        return;
                    }
                    mNoticeView.setText(notice);
                    // Re-adding the shown notice gives round-robin order: with [A, B, C], this
                    // tick shows A and leaves [B, C, A].
                    mNoticeQueue.add(notice);
                    // Only the first notice shown makes the banner visible and fades it in; later
                    // calls find it visible and do nothing.
                    showNoticeView();
                }

                @Override
                public void onFinish() {
                    mIsTransferNoticeTimerRunning = false;
                    mTransferNoticeTimer = null;
                    startShowNoticeTimer();
                }
            };
        }

        if (!mIsTransferNoticeTimerRunning) {
            mTransferNoticeTimer.start();
        }
    }

    final void showNoticeView() {
        if (mNoticeLayout.getVisibility() != View.VISIBLE) {
            mNoticeLayout.setVisibility(View.VISIBLE);
            mNoticeLayout.startAnimation(mShowNoticeAnimationSet);
        }
    }

    private void hideNoticeView() {
        if (mNoticeLayout.getVisibility() == View.VISIBLE) {
            // Visibility goes to GONE before the fade-out starts.
            mNoticeLayout.setVisibility(View.GONE);
            mNoticeLayout.startAnimation(mHideNoticeAnimationSet);
        }
    }

    private void onHideNoticeClick() {
        // The dialog asks whether to stop showing live notices and points to the "mine" page for
        // the same setting; "No" just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("是否不再显示实时信息播报\n你也可以在【我的】界面控制")
                .setNegativeButton("否", null)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving false keeps initNoticeLayout from starting the fetch timer again
                        // on a later call.
                        mPref.set("pref_display_notice", false);
                        clearNotice();
                    }
                });
        try {
            // Showing the dialog is wrapped so that a failure is logged instead of thrown.
            builder.create().show();
        } catch (Exception e) {
            Logger.e("DYJ", "QuestionPageFragment ShowDialog Exception", e);
        }
    }

    private void clearNotice() {
        clearTimers();
        hideNoticeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both timers so that no tick updates this fragment's views after it is destroyed.
        clearTimers();
    }

    private void clearTimers() {
        // The flag is reset by hand because cancel() does not call onFinish.
        if (mIsGetNoticeTimerRunning) {
            mGetNoticeTimer.cancel();
            mIsGetNoticeTimerRunning = false;
        }

        if (mIsTransferNoticeTimerRunning) {
            mTransferNoticeTimer.cancel();
            mIsTransferNoticeTimerRunning = false;
        }
    }

    /**
     * Shared by all three popups; whichever one closes, all three filter arrows are reset to point
     * down.
     */
    private PopupWindow.OnDismissListener mDismissPopupWindowListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            mSubjectFilter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.question_arrow_down, 0);
            mCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.question_arrow_down, 0);
            mStatusFilter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.question_arrow_down, 0);
        }
    };
}
