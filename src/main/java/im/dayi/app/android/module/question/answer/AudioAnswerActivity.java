/*
 * Records a spoken answer to a question, lets the user play it back, and submits it together with
 * a chosen key point. The record button starts an AudioRecorder and a background timer thread that
 * every 200 ms advances the elapsed time, samples the amplitude and posts messages to mHandler,
 * whose main-thread callback redraws the bar, the time text and the volume icon. Stopping the
 * recording posts a message that switches the screen into playback mode, where a second timer
 * thread moves a dot along the bar. Submission first tries a prestore upload whose callbacks
 * either send the uploaded audio reference or fall back to posting the file directly, with both
 * outcomes returning through the same handler. A JSON draft keyed by question and user is written
 * on back press and read on creation.
 */
package im.dayi.app.android.module.question.answer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.audio.AudioRecorder;
import com.minevia.android.common.audio.AudioPlayer;
import com.minevia.android.common.audio.PlaybackListener;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.qiniu.UploadUtil;
import im.dayi.app.android.model.keypoint.KeyPoint;
import im.dayi.app.android.module.question.keypoint.ChooseKpActivity;
import im.dayi.app.library.module.qiniu.CustomUploadCallback;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the click listener for every interactive view and as the upload callback target passed
 * to UploadUtil in verifyAndSubmit.
 */
public class AudioAnswerActivity extends BaseSherlockActionbarActivity implements View.OnClickListener, CustomUploadCallback {

    /**
     * Intent extra keys written by gotoActivity and read back in initData.
     */
    private static final String FIELD_QID = "qid";
    private static final String FIELD_SUBJECT_ID = "subject_id";
    private static final String FIELD_IS_SUPPLEMENT = "is_supplement";

    /**
     * Keys of the draft JSON object written by saveDraft and read by loadDraft.
     */
    private static final String DRAFT_FIELD_AUDIO_PATH = "audio_path";
    private static final String DRAFT_FIELD_AUDIO_LENGTH = "audio_length";
    private static final String DRAFT_FIELD_KP_ID = "kp_id";
    private static final String DRAFT_FIELD_KP_TITLE = "kp_title";

    private final int REQUEST_CODE_CHOOSE_KP = 1;

    private int mQuestionId;
    private int mSubjectId;
    private boolean mIsSupplement;

    private UserSession mUserUtils;
    private AudioPlayer mAudioPlayer;
    private FileCache mFileCache;
    private KeyPoint mSelectedKeyPoint;

    private LinearLayout mParentLayout;

    private TextView mAudioGreenBar;
    private TextView mAudioLengthView;
    private ImageView mDotView;
    private ImageView mStartBtn;
    private ImageView mVolumnView;
    private ImageView mFinishBtn;
    private RelativeLayout mKpLayout;
    private TextView mKpView;

    private int mRecordBarWidth;

    /**
     * Durations in seconds. At the maximum the timer thread stops recording by itself.
     */
    private final int RECORD_MAX_TIME = 180;
    /**
     * A recording must be longer than this to enable the finish button and to be kept in the
     * draft. onRestart discards shorter ones.
     */
    private final int RECORD_MIN_TIME = 15;
    private String mRecordPath;
    private AudioRecorder mRecorder;
    /**
     * Elapsed recording seconds, advanced by the timer thread or restored from the draft, and
     * later used as the total length during playback.
     */
    private float mRecordTime = 0;

    /**
     * stopRecord passes through OVER back to NONE, so after a recording ends the state alone does
     * not say whether audio exists; hasAudioRecord decides that.
     */
    private final int RECORD_STATE_NONE = 0;
    private final int RECORD_STATE_DOING = 1;
    private final int RECORD_STATE_OVER = 2;
    private int mRecordState = RECORD_STATE_NONE;

    /**
     * Amplitude units per volume icon level, giving six levels in getVolumnResId.
     */
    private final int VOLUMN_LEVEL_STEP = 300;
    private double mVoiceVolumn = 0;

    private final int PLAY_STATE_NONE = 0;
    private final int PLAY_STATE_PLAYING = 1;
    private final int PLAY_STATE_PAUSED = 2;
    private int mPlayState = PLAY_STATE_NONE;
    /**
     * Playback position in seconds, advanced 0.05 per timer tick and kept across a pause so
     * continuePlayAudio can seek back to it.
     */
    private float mPlayTime = 0;
    /**
     * Volatile so a running timer thread sees a newer assignment and can tell that it has been
     * replaced.
     */
    private volatile Thread mPlayTimerThread;

    private final int MSG_RECORD_OVER = 1;
    private final int MSG_RECORD_UPDATE_STATUS = 2;
    private final int MSG_PLAY_UPDATE_STATUS = 3;
    private final int MSG_ANSWER_SUCCESS = 11;
    private final int MSG_ANSWER_FAIL = 12;
    /**
     * Created together with the activity on the main thread, so UI work posted from timer threads
     * and API callbacks runs on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD_OVER:
                    onRecordOver();
                    break;
                case MSG_RECORD_UPDATE_STATUS:
                    updateRecordStatus();
                    break;
                case MSG_PLAY_UPDATE_STATUS:
                    updatePlayStatus();
                    break;
                case MSG_ANSWER_SUCCESS:
                    ToastUtil.show("提交成功！");
                    // The draft is removed only on success. A failed submission keeps it for a
                    // later attempt.
                    mFileCache.deleteFile(generateCacheFileName());
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_ANSWER_FAIL:
                    showFailText(msg, "提交失败");
                    break;
            }
            return false;
        }
    });

    private PlaybackListener mPlayListener = new PlaybackListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resets the button, time text and dot when the file plays to its end.
            stopPlayAudio();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_audio);
        // initData must run first because initViews reads mIsSupplement, and loadDraft must run
        // after initViews because it updates the bound views.
        initData();
        initViews();
        loadDraft();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        // Width of the bar when it is full, which stands for RECORD_MAX_TIME while recording and
        // for the whole recording during playback.
        mRecordBarWidth = ViewUtils.getScreenWidthPixels(this) - ViewUtils.dp2px(this, 24.0f);
        setAbTitle("解答");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("发送");
        setAbMenuOnClickListener(this);
        mParentLayout = (LinearLayout) bindView(R.id.answer_audio_parent);
        mAudioGreenBar = (TextView) bindView(R.id.answer_audio_bar);
        mAudioLengthView = (TextView) bindView(R.id.answer_audio_length);
        mDotView = (ImageView) bindView(R.id.answer_audio_dot);
        mStartBtn = (ImageView) bindView(R.id.answer_audio_btn_play);
        mVolumnView = (ImageView) bindView(R.id.answer_audio_volumn);
        mFinishBtn = (ImageView) bindView(R.id.answer_audio_btn_finish);
        mKpLayout = (RelativeLayout) bindView(R.id.answer_audio_kp_layout);
        mKpView = (TextView) bindView(R.id.answer_audio_kp);

        // The finish button gets no listener here. It is wired only in updateRecordStatus once the
        // minimum is passed, or in onRecordOver, so it ignores clicks at first.
        mStartBtn.setOnClickListener(this);

        // Kp related
        mKpLayout.setOnClickListener(this);
        // Supplementary answers skip the key point. verifyAndSubmit does not require one and the
        // submit calls send 0 instead of its id.
        if (mIsSupplement) {
            mKpLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        mAudioPlayer = new AudioPlayer(mPlayListener);
        mUserUtils = UserSession.getInstance();
        mFileCache = FileCache.getInstanc("/dayi.im/caches/");
        Intent intent = getIntent();
        mQuestionId = intent.getIntExtra(FIELD_QID, 0);
        mSubjectId = intent.getIntExtra(FIELD_SUBJECT_ID, 0);
        mIsSupplement = intent.getBooleanExtra(FIELD_IS_SUPPLEMENT, false);
    }

    private void loadDraft() {
        try {
            // Any exception thrown while reading or parsing the draft is caught below and only
            // logged, so the screen then starts empty.
            String draft = mFileCache.readStrFromFile(generateCacheFileName());
            JSONObject jo = JSONUtil.toJSONObject(draft);
            String audioPath = jo.getString(DRAFT_FIELD_AUDIO_PATH);
            float audioLength = jo.getFloatValue(DRAFT_FIELD_AUDIO_LENGTH);
            // Audio is restored only if the path is non-empty, the length is positive and the file
            // still exists. onRecordOver then shows the screen as if a recording had just ended.
            if (!TextUtils.isEmpty(audioPath) && audioLength > 0) {
                File file = new File(audioPath);
                if (file != null && file.exists()) {
                    mRecordPath = audioPath;
                    mRecordTime = audioLength;
                    onRecordOver();
                }
            }
            // fastjson's getIntValue yields 0 for a missing key, so a draft without a key point
            // fails the kpId > 0 check.
            int kpId = jo.getIntValue(DRAFT_FIELD_KP_ID);
            String kpTitle = jo.getString(DRAFT_FIELD_KP_TITLE);
            if (kpId > 0 && !TextUtils.isEmpty(kpTitle)) {
                mSelectedKeyPoint = new KeyPoint();
                mSelectedKeyPoint.setId(kpId);
                mSelectedKeyPoint.setName(kpTitle);
                setKeypointDisplay();
            }
        } catch (Exception e) {
            com.anchorer.lib.util.Logger.e("DYJ", "LoadDraft Exception", e);
        }
    }

    private void setKeypointDisplay() {
        // The label changes only when the key point reports content. Otherwise any earlier text
        // stays.
        if (mSelectedKeyPoint != null && mSelectedKeyPoint.hasContent()) {
            mKpView.setText(mSelectedKeyPoint.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mKpLayout) {
            Intent intent = new Intent(this, ChooseKpActivity.class);
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_KP);
            return;
        }
        if (v == mStartBtn) {
            triggerRecordOrPlay();
            return;
        }
        if (v == mFinishBtn) {
            triggerFinishOrDelete();
            return;
        }
        if (v == abMenuView) {
            verifyAndSubmit();
            return;
        }
    }

    // ********************************** Play and Record Related Logic **********************************

    private void triggerRecordOrPlay() {
        // One button cycles through the steps. While recording it stops the recording, without a
        // recording it starts one, and otherwise it plays, pauses or resumes according to
        // mPlayState.
        if (mRecordState == RECORD_STATE_DOING) {
            stopRecord();
            return;
        }
        if (!hasAudioRecord()) {
            startRecord();
            return;
        }
        switch (mPlayState) {
            case PLAY_STATE_NONE:
                startPlayAudio();
                break;
            case PLAY_STATE_PLAYING:
                pausePlayAudio();
                break;
            case PLAY_STATE_PAUSED:
                continuePlayAudio();
                break;
        }
    }

    /**
     * Once a recording exists, the finish button acts as a delete button.
     */
    private void triggerFinishOrDelete() {
        if (mRecordState == RECORD_STATE_DOING) {
            stopRecord();
            return;
        }
        if (hasAudioRecord()) {
            deleteAudio();
        }
    }

    private void deleteAudio() {
        // The audio is cleared only after the user confirms in the popup.
        PopupHelper.popDeleteAudioWindow(this, new PopupHelper.TriggerCallback() {

            @Override
            public void onTrigger() {
                doDelete();
            }
        });
    }

    /**
     * Returns the screen to its fresh state. Afterwards hasAudioRecord is false and the finish
     * button ignores clicks. It is reached from the delete popup and from onRestart.
     */
    final void doDelete() {
        // Stop play if playing
        if (mPlayState != PLAY_STATE_NONE) {
            mAudioPlayer.stop();
            mPlayState = PLAY_STATE_NONE;
        }
        // Restore initial state
        mRecordTime = 0;
        mRecordPath = "";
        setAudioGreenBarWidth(0);
        mDotView.setVisibility(View.GONE);
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr(RECORD_MAX_TIME));
        mStartBtn.setImageResource(R.drawable.answer_audio_record);
        mVolumnView.setVisibility(View.GONE);
        mFinishBtn.setImageResource(R.drawable.answer_audio_finish_disable);
        mFinishBtn.setOnClickListener(null);
    }

    private void startRecord() {
        if (mRecordState == RECORD_STATE_DOING) {
            return;
        }
        // Each recording gets a new save path, and mRecordPath no longer points to any earlier
        // file.
        mRecordPath = MediaUtil.getAudioSavePath();
        mRecorder = new AudioRecorder(mRecordPath);
        mRecordState = RECORD_STATE_DOING;
        mRecorder.start();
        startRecordTimerThread();
        mDotView.setVisibility(View.GONE);
        mStartBtn.setImageResource(R.drawable.answer_audio_recording);
        // While recording, the start button ignores clicks. Recording ends through the finish
        // button once past the minimum, through the timer at the maximum, or in onStop.
        mStartBtn.setOnClickListener(null);
        mVolumnView.setVisibility(View.VISIBLE);
        // Keeps the display awake while recording. onRecordOver clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Synchronized with the timer thread's locked block so getAmplitude is never called on a
     * recorder that has been stopped. Both the main thread and the timer thread, at the maximum,
     * may call this method.
     */
    private synchronized void stopRecord() {
        if (mRecordState != RECORD_STATE_DOING) {
            return;
        }
        mRecordState = RECORD_STATE_OVER;
        mRecorder.stop();
        mVoiceVolumn = 0;
        mRecordState = RECORD_STATE_NONE;
        // The UI switch goes through the handler because this method may run on the timer thread.
        mHandler.sendEmptyMessage(MSG_RECORD_OVER);
    }

    private void startRecordTimerThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                mRecordTime = 0;
                while (mRecordState == RECORD_STATE_DOING) {
                    // The limit is checked before each sleep. Once the accumulated time reaches
                    // 180, the thread ends the recording and leaves the loop.
                    if (mRecordTime >= RECORD_MAX_TIME) {
                        stopRecord();
                        break;
                    }
                    try {
                        Thread.sleep(200);
                        mRecordTime += 0.2f;
                        // The state is checked again under the lock because stopRecord may have
                        // run during the sleep.
                        synchronized (AudioAnswerActivity.this) {
                            if (mRecordState == RECORD_STATE_DOING) {
                                mVoiceVolumn = mRecorder.getAmplitude();
                                mHandler.sendEmptyMessage(MSG_RECORD_UPDATE_STATUS);
                            }
                        }
                    } catch (InterruptedException e) {
                        com.anchorer.lib.util.Logger.e("DYJ", "AnswerActivity RecordTimer Exception", e);
                    }
                }
            }
        }).start();
    }

    private void updateRecordStatus() {
        // Seconds are truncated for display, so 45.4 s shows as "00:45 / 03:00".
        mAudioLengthView.setText(getRecordTimeStr((int) mRecordTime) + " / " + getRecordTimeStr(RECORD_MAX_TIME));
        // Turns red in the last six seconds. For example, 174.2 s leaves 5.8 s.
        if ((RECORD_MAX_TIME - mRecordTime) < 6) {
            mAudioLengthView.setTextColor(Color.RED);
        } else {
            mAudioLengthView.setTextColor(getResources().getColor(R.color.public_hint));
        }
        // Bar width is proportional to elapsed time. For example, with a 1000 px bar at 45 s the
        // width is 1000 * 45 / 180 = 250 px.
        setAudioGreenBarWidth((int) ((mRecordBarWidth * mRecordTime) / RECORD_MAX_TIME));
        mVolumnView.setImageResource(getVolumnResId());
        // Strictly greater, so the button stays disabled at 15.0 s and becomes active on the next
        // tick at 15.2 s.
        if (mRecordTime > RECORD_MIN_TIME) {
            mFinishBtn.setImageResource(R.drawable.answer_audio_finish_active);
            mFinishBtn.setOnClickListener(this);
        } else {
            mFinishBtn.setImageResource(R.drawable.answer_audio_finish_disable);
            mFinishBtn.setOnClickListener(null);
        }
    }

    private void setAudioGreenBarWidth(int width) {
        // The cast requires the bar to sit in a RelativeLayout. The width is changed on the params
        // and then reapplied so the layout updates.
        LayoutParams greenBarLayoutParams = (LayoutParams) mAudioGreenBar.getLayoutParams();
        greenBarLayoutParams.width = width;
        mAudioGreenBar.setLayoutParams(greenBarLayoutParams);
    }

    private int getVolumnResId() {
        // Picks the first level whose upper bound exceeds the amplitude. For example, 750 is below
        // 900 and gives voice_3, and 1500 or more gives voice_6.
        return mVoiceVolumn < VOLUMN_LEVEL_STEP * 1 ? R.drawable.answer_voice_1
                : mVoiceVolumn < VOLUMN_LEVEL_STEP * 2 ? R.drawable.answer_voice_2
                        : mVoiceVolumn < VOLUMN_LEVEL_STEP * 3 ? R.drawable.answer_voice_3
                                : mVoiceVolumn < VOLUMN_LEVEL_STEP * 4 ? R.drawable.answer_voice_4
                                        : mVoiceVolumn < VOLUMN_LEVEL_STEP * 5 ? R.drawable.answer_voice_5 : R.drawable.answer_voice_6;
    }

    @SuppressLint("SimpleDateFormat")
    private String getRecordTimeStr(int second) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // Format a duration, not a wall-clock time
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        // The seconds become milliseconds after the epoch. For example, 75 becomes 75000 ms, which
        // formats as "01:15".
        date.setTime(second * 1000);
        String dateString = sdf.format(date);
        return dateString;
    }

    /**
     * Runs from the handler after stopRecord and from loadDraft. It shows a full bar, puts the dot
     * at the start and displays "00:00 / total".
     */
    private void onRecordOver() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setAudioGreenBarWidth(mRecordBarWidth);
        mDotView.setVisibility(View.VISIBLE);
        setDotMargin(0);
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr((int) mRecordTime));
        mAudioLengthView.setTextColor(getResources().getColor(R.color.public_hint));
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
        mStartBtn.setOnClickListener(this);
        mVolumnView.setVisibility(View.GONE);
        mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
        mFinishBtn.setOnClickListener(this);
    }

    private boolean hasAudioRecord() {
        // Both parts are needed. doDelete clears the path to "" and the time to 0.
        return !TextUtils.isEmpty(mRecordPath) && mRecordTime > 0;
    }

    private void startPlayAudio() {
        // Starts playback from the beginning, so the position counter is reset before the timer
        // starts.
        mAudioPlayer.play(mRecordPath);
        mPlayState = PLAY_STATE_PLAYING;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_pause);
        mStartBtn.setOnClickListener(this);
        mPlayTime = 0;
        startPlayTimerThread();
    }

    private void startPlayTimerThread() {
        // Each start replaces the stored thread. A thread left from before a pause exits on its
        // next tick, so a pause and resume never leaves two threads advancing mPlayTime.
        mPlayTimerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (mPlayState == PLAY_STATE_PLAYING) {
                    try {
                        Thread.sleep(50);
                        // This thread has been replaced by a newer one, so it stops without adding
                        // time.
                        if (Thread.currentThread() != mPlayTimerThread) {
                            break;
                        }
                        mPlayTime += 0.05f;
                        // The state is checked again after the sleep so that a pause made during
                        // the sleep does not post a late update.
                        if (mPlayState == PLAY_STATE_PLAYING) {
                            mHandler.sendEmptyMessage(MSG_PLAY_UPDATE_STATUS);
                        }
                    } catch (InterruptedException e) {
                        com.anchorer.lib.util.Logger.e("DYJ", "AnswerActivity RecordTimer Exception", e);
                    }
                }
            }
        });
        mPlayTimerThread.start();
    }

    private void updatePlayStatus() {
        // The dot moves in proportion to progress. For example, with a 1000 px bar, 10 s played of
        // 40 s gives a 250 px margin.
        setDotMargin((int) (mRecordBarWidth * mPlayTime / mRecordTime));
        mAudioLengthView.setText(getRecordTimeStr((int) mPlayTime) + " / " + getRecordTimeStr((int) mRecordTime));
    }

    private void setDotMargin(int leftMargin) {
        LayoutParams dotMarginLayoutParams = (LayoutParams) mDotView.getLayoutParams();
        dotMarginLayoutParams.setMargins(leftMargin, 0, 0, 0);
        mDotView.setLayoutParams(dotMarginLayoutParams);
    }

    /**
     * The timer thread is not stopped here. Its loop condition fails once the state is PAUSED, and
     * mPlayTime keeps the position.
     */
    private void pausePlayAudio() {
        mAudioPlayer.pause();
        mPlayState = PLAY_STATE_PAUSED;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
    }

    private void continuePlayAudio() {
        // The state is set before the timer thread starts so that its loop condition holds. The
        // file is played again and then seeks to the saved position, for example 12.35 s becomes
        // 12350 ms.
        mPlayState = PLAY_STATE_PLAYING;
        mAudioPlayer.play(mRecordPath);
        mAudioPlayer.seekTo((int) (mPlayTime * 1000));
        startPlayTimerThread();
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_pause);
    }

    final void stopPlayAudio() {
        mAudioPlayer.stop();
        // Only the display returns to 00:00 here. mPlayTime itself is reset when startPlayAudio
        // runs next.
        mPlayState = PLAY_STATE_NONE;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr((int) mRecordTime));
        setDotMargin(0);
    }

    // ********************************** Submit Related Logic **********************************

    private void verifyAndSubmit() {
        // The checks run in this order, so the first unmet one produces the single toast shown.
        if (mRecordState == RECORD_STATE_DOING) {
            ToastUtil.show("请先结束录音");
            return;
        }
        // After doDelete the path is "", so a deleted recording blocks submission here.
        if (TextUtils.isEmpty(mRecordPath)) {
            ToastUtil.show("请录入语音解答");
            return;
        }
        if (!mIsSupplement && (mSelectedKeyPoint == null || !mSelectedKeyPoint.hasContent())) {
            ToastUtil.show("请选择知识点");
            return;
        }
        CustomProgressDialog.showProgressDialog(AudioAnswerActivity.this, true, "正在提交");
        // Only the audio file is passed. The result arrives through onUploadComplete, onUploadFail
        // or onUploadPrestoreFail.
        UploadUtil.uploadPrestore(null, null, new File(mRecordPath), null, null, this);
    }

    @Override
    public void onUploadPrestoreFail() {
        // If prestore fails, the answer falls back to sending the file directly.
        startAnswerInOldWay();
    }

    @Override
    public void onUploadComplete(JSONArray picArray, JSONArray audioArray) {
        // Builds a payload of the form {"audio": [...]}, holding the uploaded audio entries, and
        // passes it as a string to answerQuestion.
        JSONObject prestoreResultObject = new JSONObject();
        prestoreResultObject.put("audio", audioArray);
        // For a non-supplementary answer, verifyAndSubmit has already ensured mSelectedKeyPoint is
        // set.
        DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId, mSubjectId,
                mIsSupplement ? 0 : mSelectedKeyPoint.getId(), mUserUtils.getUserId(), null, null,
                prestoreResultObject.toString(), mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
    }

    @Override
    public void onUploadFail() {
        startAnswerInOldWay();
    }

    private void startAnswerInOldWay() {
        // Sends the file itself with its length truncated to whole seconds, so 47.8 s is sent as
        // 47.
        DayiWorkshopApplication.apiCenter.answerQuestionWithAudio(mQuestionId, mSubjectId,
                mIsSupplement ? 0 : mSelectedKeyPoint.getId(), mUserUtils.getUserId(), new File(mRecordPath),
                (int) mRecordTime, mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A returned key point replaces the current one, and an id
        // missing from the extras defaults to 0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_KP:
                    if (data != null) {
                        mSelectedKeyPoint = new KeyPoint();
                        mSelectedKeyPoint.setId(data.getIntExtra("resultKpId", 0));
                        mSelectedKeyPoint.setName(data.getStringExtra("resultKpName"));
                        setKeypointDisplay();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void gotoActivity(Activity activity, int qid, int subjectId, boolean isSupplement,
            int requestCode) {
        // A null activity makes this a no-op. The caller's requestCode receives RESULT_OK after a
        // successful submission.
        if (activity != null) {
            Intent intent = new Intent(activity, AudioAnswerActivity.class);
            intent.putExtra(FIELD_QID, qid);
            intent.putExtra(FIELD_SUBJECT_ID, subjectId);
            intent.putExtra(FIELD_IS_SUPPLEMENT, isSupplement);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends a recording but only pauses playback, so the position survives
        // for a later resume.
        if (mRecordState == RECORD_STATE_DOING) {
            stopRecord();
        }
        if (mPlayState == PLAY_STATE_PLAYING) {
            pausePlayAudio();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in initData.
        mAudioPlayer.release();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Discards recordings that did not reach the minimum, such as one cut off at 8 s by
        // onStop, when the user returns.
        if (mRecordState != RECORD_STATE_DOING && hasAudioRecord() && mRecordTime < RECORD_MIN_TIME) {
            doDelete();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        saveDraft();
    }

    private void saveDraft() {
        JSONObject jo = new JSONObject();
        // Only recordings longer than the minimum are stored. Without audio or a key point an
        // empty object is written, replacing any earlier draft.
        if (!TextUtils.isEmpty(mRecordPath) && mRecordTime > RECORD_MIN_TIME) {
            jo.put(DRAFT_FIELD_AUDIO_PATH, mRecordPath);
            jo.put(DRAFT_FIELD_AUDIO_LENGTH, mRecordTime);
        }
        if (mSelectedKeyPoint != null) {
            jo.put(DRAFT_FIELD_KP_ID, mSelectedKeyPoint.getId());
            jo.put(DRAFT_FIELD_KP_TITLE, mSelectedKeyPoint.getName());
        }
        mFileCache.writeStrToFile(jo.toString(), generateCacheFileName());
    }

    private String generateCacheFileName() {
        // The name is unique per question and user. For example, question 42 and user 7 give
        // "cache_audio_answer_draft_42_7".
        return "cache_audio_answer_draft_" + mQuestionId + "_" + mUserUtils.getUserId();
    }
}
