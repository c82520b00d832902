/*
 * Runs a dialog where the user answers a question with typed text, a recorded clip, or both, and
 * picks a key point when it is a first answer. Clicks go through onClick to record, play, delete,
 * cancel or submit. Two background timer threads drive recording (200 ms ticks) and playback
 * progress (50 ms ticks), and they reach the UI only by posting messages to mHandler. The shared
 * fields mRecordState, mPlayState, mRecordTime and mPlayTime decide what each button does and
 * whether submit is enabled. Submitting uploads the clip first and falls back to sending the file
 * directly; cancelling saves a draft per question and user, which the constructor reloads.
 */
package im.dayi.app.android.module.question.answer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.audio.AudioRecorder;
import com.minevia.android.common.audio.AudioPlayer;
import com.minevia.android.common.audio.PlaybackListener;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.PopupHelper;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.event.AudioAnswerEvent;
import im.dayi.app.android.manager.qiniu.UploadUtil;
import im.dayi.app.android.model.keypoint.KeyPoint;
import im.dayi.app.library.module.qiniu.CustomUploadCallback;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;

/**
 * Implements CustomUploadCallback so that UploadUtil can report back to this dialog after
 * verifyAndSubmit hands it the clip.
 */
public class AudioAnswerWindow extends Dialog implements View.OnClickListener, CustomUploadCallback {

    /**
     * Intent extra keys under which gotoActivity stores the question id, the subject id and the
     * supplement flag.
     */
    private static final String FIELD_QID = "qid";
    private static final String FIELD_SUBJECT_ID = "subject_id";
    private static final String FIELD_IS_SUPPLEMENT = "is_supplement";
    private Context mContext;
    private int mQuestionId;
    private int mSubjectId;
    private boolean mIsSupplement;

    /**
     * Keys of the JSON draft. saveDraft writes these names and loadDraft reads the same names, so
     * renaming only one side would drop that part of the draft.
     */
    private static final String DRAFT_FIELD_TEXT = "text";
    private static final String DRAFT_FIELD_AUDIO_PATH = "audio_path";
    private static final String DRAFT_FIELD_AUDIO_LENGTH = "audio_length";
    private static final String DRAFT_FIELD_KP_ID = "kp_id";
    private static final String DRAFT_FIELD_KP_TITLE = "kp_title";

    private TextView mCancelBtn;
    private TextView mSubmitBtn;
    private EditText mInputView;

    private TextView mAudioGreenBar;
    private TextView mAudioLengthView;

    private ImageView mDotView;
    private ImageView mStartBtn;
    private ImageView mVolumnView;
    private ImageView mFinishBtn;

    private RelativeLayout mKpLayout;
    private TextView mKpView;

    private AudioRecorder mRecorder;
    private AudioPlayer mAudioPlayer;

    private UserSession mUserUtils;
    private FileCache mFileCache;

    /**
     * Full pixel width of the progress bar, which is the screen width less 12 dp on each side. The
     * green bar and the playback dot are both scaled against it.
     */
    private int mRecordBarWidth;

    /**
     * Path of the current clip. Empty or null means there is no clip, and hasAudioRecord also
     * requires mRecordTime to be above zero.
     */
    private String mRecordPath;
    /**
     * Limits in seconds. Recording stops by itself at RECORD_MAX_TIME, and a clip must pass
     * RECORD_MIN_TIME before it can be finished, submitted or kept in a draft.
     */
    private final int RECORD_MAX_TIME = 180;
    private final int RECORD_MIN_TIME = 15;
    /**
     * Recorded length in seconds. The record timer thread counts it up in 0.2 s steps; it is not
     * read from the file.
     */
    private float mRecordTime = 0f;

    private final int RECORD_STATE_NONE = 0;
    private final int RECORD_STATE_DOING = 1;
    private final int RECORD_STATE_OVER = 2;
    /**
     * Volatile because the record timer thread polls it while the UI thread changes it.
     * RECORD_STATE_OVER is held only inside stopRecord, which then sets RECORD_STATE_NONE.
     */
    private volatile int mRecordState = RECORD_STATE_NONE;

    /**
     * Amplitude width of each of the six volume images that getVolumnResId chooses from.
     */
    private final int VOLUMN_LEVEL_STEP = 300;
    private double mVoiceVolumn = 0;

    private final int PLAY_STATE_NONE = 0;
    private final int PLAY_STATE_PLAYING = 1;
    private final int PLAY_STATE_PAUSED = 2;
    private int mPlayState = PLAY_STATE_NONE;
    /**
     * Holds the newest playback timer thread. An older thread that finds it has been replaced
     * exits, so pausing and resuming never leave two threads adding to mPlayTime.
     */
    private volatile Thread mPlayTimerThread;

    /**
     * Playback position in seconds, advanced in 0.05 s steps and used as the resume point.
     */
    private float mPlayTime = (float) 0.0;

    /**
     * Message codes for mHandler. The answer codes are passed together with mHandler to the API
     * calls.
     */
    private final int MSG_RECORD_OVER = 1;
    private final int MSG_RECORD_UPDATE_STATUS = 2;
    private final int MSG_PLAY_UPDATE_STATUS = 3;
    private final int MSG_ANSWER_SUCCESS = 11;
    private final int MSG_ANSWER_FAIL = 12;

    private KeyPoint mSelectedKeyPoint;
    private String mText;

    /**
     * Set once an answer is accepted, so a later cancel skips saveDraft and does not rewrite the
     * draft that was just deleted.
     */
    private boolean mAlreadSuccess;

	public AudioAnswerWindow(Context context, int qid, int subjectid, boolean isSupplement) {
		super(context, R.style.AudioAnswerDialog);
		mContext = context;
        mQuestionId = qid;
        mSubjectId = subjectid;
        mIsSupplement = isSupplement;

        // The layout must be built before initData runs, because loading the draft writes into the
        // views.
        initToolsAndLayout();
        initData();
	}

    private void initToolsAndLayout() {
        mAudioPlayer = new AudioPlayer(mPlayListener);
        mUserUtils = UserSession.getInstance();
        mFileCache = FileCache.getInstanc("/dayi.im/caches/");
        // The context must be an Activity: this cast and the keep-screen-on calls both depend on
        // it.
        mRecordBarWidth = ViewUtils.getScreenWidthPixels((Activity) mContext) - ViewUtils.dp2px(mContext, 12 * 2);

		View root = LayoutInflater.from(mContext).inflate(R.layout.answer_audio, null);

        mCancelBtn = (TextView)root.findViewById(R.id.answer_audio_btn_cancel);
        mSubmitBtn = (TextView)root.findViewById(R.id.answer_audio_btn_submit);
        mInputView = (EditText)root.findViewById(R.id.answer_audio_text);
        mAudioGreenBar = (TextView)root.findViewById(R.id.answer_audio_bar);
        mAudioLengthView = (TextView)root.findViewById(R.id.answer_audio_length);
        mDotView = (ImageView)root.findViewById(R.id.answer_audio_dot);
        mStartBtn = (ImageView)root.findViewById(R.id.answer_audio_btn_play);
        mVolumnView = (ImageView)root.findViewById(R.id.answer_audio_volumn);
        mFinishBtn = (ImageView)root.findViewById(R.id.answer_audio_btn_finish);
        mKpLayout = (RelativeLayout)root.findViewById(R.id.answer_audio_kp_layout);
        mKpView = (TextView)root.findViewById(R.id.answer_audio_kp);

        // Only the cancel, start and key point listeners are set here. The finish and submit
        // buttons get listeners later, once their state allows a click.
        mCancelBtn.setOnClickListener(this);
        mStartBtn.setOnClickListener(this);
        mKpLayout.setOnClickListener(this);
        mInputView.addTextChangedListener(mTextWatcher);

        setContentView(root);
    }

    public void initData() {
        // Supplementary answers skip the key point, so its row is hidden and the key point checks
        // elsewhere pass without one.
        mKpLayout.setVisibility(mIsSupplement ? View.GONE : View.VISIBLE);

        loadDraft();
    }

    /**
     * 加载草稿
     */
    private void loadDraft() {
        try {
            // The draft file name includes the question and the user, so each pair keeps its own
            // draft.
            String cache = mFileCache.readStrFromFile(generateCacheFileName());
            JSONObject cacheData = JSONUtil.toJSONObject(cache);

            // 文字部分
            String answerText = cacheData.getString(DRAFT_FIELD_TEXT);
            mInputView.setText(answerText);

            // 音频部分
            String recordpath = cacheData.getString(DRAFT_FIELD_AUDIO_PATH);
            float recordSecond = cacheData.getFloatValue(DRAFT_FIELD_AUDIO_LENGTH);
            // A clip is restored only when the path is set, the length is positive and the file is
            // still on disk. onRecordOver then draws the finished-clip state, as if recording had
            // just ended.
            if (!TextUtils.isEmpty(recordpath) && recordSecond > 0) {
                File audioFile = new File(recordpath);
                if (audioFile != null && audioFile.exists()) {
                    mRecordPath = recordpath;
                    mRecordTime = recordSecond;
                    onRecordOver();
                }
            }

            // 知识点部分
            int keypointId = cacheData.getIntValue(DRAFT_FIELD_KP_ID);
            String keypointTitle = cacheData.getString(DRAFT_FIELD_KP_TITLE);
            // A key point needs both a positive id and a title. saveDraft writes both whenever a
            // key point was selected.
            if (keypointId > 0 && !TextUtils.isEmpty(keypointTitle)) {
                mSelectedKeyPoint = new KeyPoint();
                mSelectedKeyPoint.setId(keypointId);
                mSelectedKeyPoint.setName(keypointTitle);
                setKeypointDisplay();
            }
        } catch (Exception e) {
            // Any exception while reading or parsing is logged and leaves later fields unset. The
            // submit button is still refreshed below.
            Logger.e("DYJ", "LoadDraft Exception", e);
        }

        updateSubmitBtnDisplay();
    }

    /**
     * Shows the key point name only when it has content; otherwise the view keeps its current
     * text.
     */
    private void setKeypointDisplay() {
        if (mSelectedKeyPoint != null && mSelectedKeyPoint.hasContent()) {
            mKpView.setText(mSelectedKeyPoint.getName());
        }
    }

//==================================================================================================
// ======== 点击相关 ========
//==================================================================================================
    @Override
    public void onClick(View v) {
        // The key point picker is not opened here. Instead an AudioAnswerEvent with code 2 is
        // posted for a listener to handle.
        if (v == mKpLayout) {
            EventBus.getDefault().post(new AudioAnswerEvent(2));
        } else if (v == mStartBtn) { // 点击了开始录音/播放/暂停播放/继续播放
            triggerRecordOrPlay();
        } else if (v == mFinishBtn) {
            triggerFinishOrDelete();
        } else if (v == mCancelBtn) {
            cancelAnswer();
        } else if (v == mSubmitBtn) {
            verifyAndSubmit();
        }
    }

    /**
     * 点击了语音条左边的按钮
     */
    private void triggerRecordOrPlay() {
        if (mRecordState == RECORD_STATE_DOING) { // 正在录音，点击的是“结束录音”
            stopRecord();
        } else if (!hasAudioRecord()) { // 没有录音记录，点击的是“开始录音”
            startRecord();
        } else { // 有录音记录
            // With a clip present, clicks cycle NONE to PLAYING, PLAYING to PAUSED, and PAUSED
            // back to PLAYING. The return to NONE happens on completion, on submit or on release.
            switch (mPlayState) {
                case PLAY_STATE_NONE: // 未播放，点击的是“开始播放”
                    startPlayAudio();
                    break;
                case PLAY_STATE_PLAYING: // 正在播放，点击的是“暂停播放”
                    pausePlayAudio();
                    break;
                case PLAY_STATE_PAUSED: // 暂停了，点击的是“继续播放”
                    continuePlayAudio();
                    break;
            }
        }
    }

    /**
     * 点击了语音条右边的按钮
     */
    private void triggerFinishOrDelete() {
        // During recording the finish button is clickable only after RECORD_MIN_TIME, so this stop
        // path always yields a clip longer than 15 s.
        if (mRecordState == RECORD_STATE_DOING) { // 正在录音，点击的是“结束录音”
            stopRecord();
        } else if (hasAudioRecord()) { // 有录音记录，点击的是“删除录音”
            deleteAudio();
        }
    }

    /**
     * 点击“删除录音”
     */
    private void deleteAudio() {
        // Deletion waits for confirmation in a popup, and doDelete runs from its callback.
        // onActivityRestart calls doDelete directly instead.
        PopupHelper.popDeleteAudioWindow(mContext, () -> doDelete());
    }

    /**
     * Resets to the empty state: playback stopped, no clip, bar and dot cleared, record icon
     * restored and finish disabled. Only the path and length are cleared; no file is removed here.
     */
    final void doDelete() {
        // 先停止播放
        if (mPlayState != PLAY_STATE_NONE) {
            mAudioPlayer.stop();
            mPlayState = PLAY_STATE_NONE;
        }

        // 删除录音
        mRecordTime = 0;
        mRecordPath = "";

        // 恢复初始界面
        setAudioGreenBarWidth(0);
        mDotView.setVisibility(View.GONE);
        // The label goes back to the recording format, elapsed time over the cap.
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr(RECORD_MAX_TIME));
        mStartBtn.setImageResource(R.drawable.answer_audio_record);
        mVolumnView.setVisibility(View.GONE);
        mFinishBtn.setImageResource(R.drawable.answer_audio_finish_disable);
        mFinishBtn.setOnClickListener(null);

        updateSubmitBtnDisplay();
    }

//==================================================================================================
// ======== 录音相关 ========
//==================================================================================================
    /**
     * 开始录音
     */
    private void startRecord() {
        if (mRecordState != RECORD_STATE_DOING) { // 不在录音状态中，则开始录音
            // A new recorder is built for each take, at the path given by
            // MediaUtil.getAudioSavePath.
            mRecordPath = MediaUtil.getAudioSavePath();
            mRecorder = new AudioRecorder(mRecordPath);
            // The state is set to DOING before the timer thread starts, because runRecordTimer
            // loops only while it reads DOING.
            mRecordState = RECORD_STATE_DOING;
            mRecorder.start();
            startRecordTimerThread();

            mDotView.setVisibility(View.GONE);
            mStartBtn.setImageResource(R.drawable.answer_audio_recording);
            // The start button is inert while recording. A take ends through the finish button or
            // the time cap.
            mStartBtn.setOnClickListener(null);
            mVolumnView.setVisibility(View.VISIBLE);

            ((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 结束录音
     */
    private synchronized void stopRecord() {
        // Synchronized with the amplitude read in runRecordTimer, so the recorder is not queried
        // after it is stopped. This may run on the timer thread when the cap is hit, so the UI
        // work is left to onRecordOver through MSG_RECORD_OVER.
        if (mRecordState == RECORD_STATE_DOING) { // 正在录音，则结束录音
            mRecordState = RECORD_STATE_OVER;
            mRecorder.stop();
            mVoiceVolumn = 0;
            mRecordState = RECORD_STATE_NONE;

            mHandler.sendEmptyMessage(MSG_RECORD_OVER);
        }
    }

    private void startRecordTimerThread() {
        new Thread(() -> runRecordTimer()).start();
    }

    final void runRecordTimer() {
        // Counting restarts at zero for each take. Each loop sleeps 200 ms and adds 0.2 s, so
        // about 900 loops reach 180 and the cap stops the recording. The length is counted, not
        // measured.
        mRecordTime = 0;
        while (mRecordState == RECORD_STATE_DOING) {
            if (mRecordTime >= RECORD_MAX_TIME) {
                stopRecord();
                break;
            }

            try {
                Thread.sleep(200);
                mRecordTime += 0.2F;

                // Re-checks the state under the lock, because stopRecord may have run during the
                // sleep; only then is the recorder asked for its amplitude.
                synchronized (this) {
                    if (mRecordState == RECORD_STATE_DOING) {
                        mVoiceVolumn = mRecorder.getAmplitude();
                        mHandler.sendEmptyMessage(MSG_RECORD_UPDATE_STATUS);
                    }
                }
            } catch (InterruptedException e) {
                Logger.e("DYJ", "AnswerActivity RecordTimer Exception", e);
            }
        }
    }

    private void updateRecordStatus() {
        // 期望时间：(已录音/最大录音时长)
        mAudioLengthView.setText(getRecordTimeStr((int)mRecordTime) + " / " + getRecordTimeStr(RECORD_MAX_TIME));

        // 若距离上限不足6s，则显示红色
        if (RECORD_MAX_TIME - mRecordTime < 6) {
            mAudioLengthView.setTextColor(Color.RED);
        } else {
            mAudioLengthView.setTextColor(mContext.getResources().getColor(R.color.public_hint));
        }

        // 绿条
        setAudioGreenBarWidth((int) (mRecordBarWidth * mRecordTime / RECORD_MAX_TIME));

        // 音量
        mVolumnView.setImageResource(getVolumnResId());

        // 结束录音按钮
        if (mRecordTime > RECORD_MIN_TIME) {
            mFinishBtn.setImageResource(R.drawable.answer_audio_finish_active);
            mFinishBtn.setOnClickListener(this);
        } else {
            mFinishBtn.setImageResource(R.drawable.answer_audio_finish_disable);
            mFinishBtn.setOnClickListener(null);
        }
    }

    /**
     * 设置录音/播放的进度
     */
    private void setAudioGreenBarWidth(int width) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mAudioGreenBar.getLayoutParams();
        params.width = width;
        mAudioGreenBar.setLayoutParams(params);
    }

    /**
     * 获取音量的资源
     */
    private int getVolumnResId() {
        // Six levels in steps of 300. An amplitude of 750 is under 900 and picks voice_3; 1500 or
        // more picks voice_6.
        return mVoiceVolumn < VOLUMN_LEVEL_STEP ? R.drawable.answer_voice_1 :
                mVoiceVolumn < VOLUMN_LEVEL_STEP * 2 ? R.drawable.answer_voice_2 :
                        mVoiceVolumn < VOLUMN_LEVEL_STEP * 3 ? R.drawable.answer_voice_3 :
                                mVoiceVolumn < VOLUMN_LEVEL_STEP * 4 ? R.drawable.answer_voice_4 :
                                        mVoiceVolumn < VOLUMN_LEVEL_STEP * 5 ? R.drawable.answer_voice_5 :
                                                R.drawable.answer_voice_6;
    }

    private String getRecordTimeStr(int time) {
        // Formats whole seconds with the pattern mm:ss.
        return AppUtils.getTimeStr(time, "mm:ss");
    }

    /**
     * 结束录音相应的处理
     */
    private void onRecordOver() {
        ((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keep-screen-on has just been cleared. The bar is now shown at full width as the clip's
        // track, and the dot is placed at its start as the playback cursor. The label switches to
        // position over clip length.
        setAudioGreenBarWidth(mRecordBarWidth);
        mDotView.setVisibility(View.VISIBLE);
        setDotMargin(0);
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr((int)mRecordTime));
        mAudioLengthView.setTextColor(mContext.getResources().getColor(R.color.public_hint));
        // Start becomes play and finish becomes delete, and both are clickable again.
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
        mStartBtn.setOnClickListener(this);
        mVolumnView.setVisibility(View.GONE);
        mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
        mFinishBtn.setOnClickListener(this);

        updateSubmitBtnDisplay();
    }

    private boolean hasAudioRecord() {
        // Both conditions are needed: doDelete clears the path and the time together, and
        // loadDraft restores them together.
        return !TextUtils.isEmpty(mRecordPath) && mRecordTime > 0;
    }

//==================================================================================================
// ======== 播放相关 ========
//==================================================================================================
    /**
     * 开始播放录音
     */
    private void startPlayAudio() {
        // Playback always begins at zero here; continuePlayAudio handles resuming.
        mAudioPlayer.play(mRecordPath);
        mPlayState = PLAY_STATE_PLAYING;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_pause);
        mStartBtn.setOnClickListener(this);

        mPlayTime = 0;
        startPlayTimerThread();
    }

    private void startPlayTimerThread() {
        // Assigning the field before start makes this the current thread, so any older timer exits
        // after its next sleep.
        mPlayTimerThread = new Thread(() -> runPlayTimer());
        mPlayTimerThread.start();
    }

    final void runPlayTimer() {
        // The loop ends when the state leaves PLAYING, through pause or stop, or when a newer
        // thread has replaced this one.
        while (mPlayState == PLAY_STATE_PLAYING) {
            try {
                Thread.sleep(50);
                if (Thread.currentThread() != mPlayTimerThread) {
                    break;
                }
                // The position advances 0.05 s per 50 ms tick. It is counted, not read from the
                // player.
                mPlayTime += 0.05F;

                // Re-checked after the sleep so that no update is posted once playback is paused
                // or stopped.
                if (mPlayState == PLAY_STATE_PLAYING) {
                    mHandler.sendEmptyMessage(MSG_PLAY_UPDATE_STATUS);
                }
            } catch (InterruptedException e) {
                Logger.e("DYJ", "AnswerActivity RecordTimer Exception", e);
            }
        }
    }

    private void updatePlayStatus() {
        // 圆点
        setDotMargin((int)(mRecordBarWidth * mPlayTime / mRecordTime));

        // 文字
        mAudioLengthView.setText(getRecordTimeStr((int)mPlayTime) + " / " + getRecordTimeStr((int)mRecordTime));
    }

    private void setDotMargin(int leftMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mDotView.getLayoutParams();
        params.setMargins(leftMargin, 0, 0, 0);
        mDotView.setLayoutParams(params);
    }

    /**
     * 暂停播放
     */
    private void pausePlayAudio() {
        mAudioPlayer.pause();
        // Setting PAUSED ends the timer loop, and mPlayTime is kept as the resume point.
        mPlayState = PLAY_STATE_PAUSED;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
    }

    /**
     * 继续播放
     */
    private void continuePlayAudio() {
        // The state is set first so that the new timer thread's loop condition holds.
        mPlayState = PLAY_STATE_PLAYING;
        mAudioPlayer.play(mRecordPath);
        // Resumes by playing from the start and then seeking to the counted position in
        // milliseconds: 12.35 s becomes 12350.
        mAudioPlayer.seekTo((int) (mPlayTime * 1000));
        startPlayTimerThread();
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_pause);
    }

    /**
     * 停止播放
     */
    final void stopPlayAudio() {
        // Also resets the label and the dot to the start. verifyAndSubmit calls this even when
        // nothing is playing.
        mAudioPlayer.stop();
        mPlayState = PLAY_STATE_NONE;
        mStartBtn.setImageResource(R.drawable.answer_audio_ope_play);
        mAudioLengthView.setText(getRecordTimeStr(0) + " / " + getRecordTimeStr((int)mRecordTime));
        setDotMargin(0);
    }

//==================================================================================================
// ======== 提交相关 ========
//==================================================================================================
    /**
     * 点击了“提交”
     */
    private void verifyAndSubmit() {
        if (mRecordState == RECORD_STATE_DOING) {
            ToastUtil.show("请先结束录音");
        } else {
            // The text is trimmed, so input of only whitespace counts as empty.
            mText = mInputView.getText().toString().trim();

            // This checks the path, not the length. The submit button itself is enabled only once
            // the clip reaches RECORD_MIN_TIME.
            if (TextUtils.isEmpty(mText) && TextUtils.isEmpty(mRecordPath)) { // 如果语音和文字都没有，则提示
                ToastUtil.show("请录入文字或语音解答");
            } else if (!mIsSupplement && (mSelectedKeyPoint == null || !mSelectedKeyPoint.hasContent())) { // 第一次回答
                ToastUtil.show("请选择知识点");
            } else {
                // 先停止播放，再执行操作
                stopPlayAudio();

                CustomProgressDialog.showProgressDialog(mContext, true, "正在提交");
                // With a clip, the upload callbacks below carry on the submission. Without one,
                // the text is sent directly with mHandler and the answer codes.
                if (!TextUtils.isEmpty(mRecordPath)) {
                    UploadUtil.uploadPrestore(null, null, new File(mRecordPath), null, null, this);
                } else {
                    DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId, mSubjectId,
                            mIsSupplement ? 0 : mSelectedKeyPoint.getId(), mUserUtils.getUserId(),
                            mText, null, null, mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
                }
            }
        }
    }

    @Override
    public void onUploadPrestoreFail() {
        // Both upload failures fall back to startAnswerInOldWay.
        startAnswerInOldWay();
    }

    @Override
    public void onUploadComplete(JSONArray prestoreArray, JSONArray array) {
        // Sends the answer with the upload result array placed under the key audio, as a JSON
        // string, instead of the raw file.
        JSONObject json = new JSONObject();
        json.put("audio", array);

        DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId, mSubjectId,
                mIsSupplement ? 0 : mSelectedKeyPoint.getId(), mUserUtils.getUserId(),
                mText, null, json.toString(), mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
    }

    @Override
    public void onUploadFail() {
        startAnswerInOldWay();
    }

    /**
     * 在老模式下提交（直接提交音频文件）
     */
    private void startAnswerInOldWay() {
        // Sends the file itself, with its length truncated to whole seconds.
        DayiWorkshopApplication.apiCenter.answerQuestionWithAudio(mQuestionId, mSubjectId,
                mIsSupplement ? 0 : mSelectedKeyPoint.getId(), mUserUtils.getUserId(),
                mText, new File(mRecordPath), (int)mRecordTime, mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
    }

    public void onKeypointSelected(Intent data) {
        // Reads the picker extras resultKpId, defaulting to 0, and resultKpName. A null intent
        // keeps the current selection.
        if (data != null) {
            mSelectedKeyPoint = new KeyPoint();
            mSelectedKeyPoint.setId(data.getIntExtra("resultKpId", 0));
            mSelectedKeyPoint.setName(data.getStringExtra("resultKpName"));

            setKeypointDisplay();
            updateSubmitBtnDisplay();
        }
    }

    /**
     * Runs each UI step handed over by the timer threads and the API calls. The progress dialog is
     * hidden on every message, including the timer updates.
     */
    private Handler mHandler = new Handler(msg -> {
        CustomProgressDialog.hideProgressDialog();
        switch (msg.what) {
            case MSG_ANSWER_SUCCESS:
                mAlreadSuccess = true;
                ToastUtil.show("提交成功！");
                mFileCache.deleteFile(generateCacheFileName()); // 先清零草稿，再发通知
                EventBus.getDefault().post(new AudioAnswerEvent(1));
                break;
            case MSG_ANSWER_FAIL:
                // The failure text comes from msg.obj when present; an empty reason shows the
                // plain message.
                String reason = msg.obj == null ? null : (String)msg.obj;
                ToastUtil.show(TextUtils.isEmpty(reason) ? "提交失败" : "提交失败：" + reason);
                break;
            case MSG_RECORD_OVER:
                onRecordOver();
                break;
            case MSG_RECORD_UPDATE_STATUS:
                updateRecordStatus();
                break;
            case MSG_PLAY_UPDATE_STATUS:
                updatePlayStatus();
                break;
        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    });

//==================================================================================================
// ======== 取消答疑 & 后台管理 ========
//==================================================================================================
    /**
     * 点击了”取消“
     */
    public void cancelAnswer() {
        // Cancel is refused while recording, the same rule that submit follows.
        if (mRecordState == RECORD_STATE_DOING) {
            ToastUtil.show("请先结束录音");
        } else {
            doCancelAnswer();
        }
    }

    /**
     * 离开界面相关操作
     */
    public void doCancelAnswer() {
        // Media is released before saveDraft, so the draft sees a finished clip; event code 3 is
        // posted afterwards.
        releaseMediaPlayer();
        saveDraft();

        EventBus.getDefault().post(new AudioAnswerEvent(3));
    }

    /**
     * 跳转
     */
    public static void gotoActivity(Activity activity, int qid, int subjectid, boolean isSupplement, int requestCode) {
        // A null activity does nothing. Otherwise AudioAnswerActivity is started for a result with
        // the three extras.
        if (activity != null) {
            Intent intent = new Intent(activity, AudioAnswerActivity.class);
            intent.putExtra(FIELD_QID, qid);
            intent.putExtra(FIELD_SUBJECT_ID, subjectid);
            intent.putExtra(FIELD_IS_SUPPLEMENT, isSupplement);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 从后台恢复时清空过短的录音
     */
    public void onActivityRestart() {
        // Clips under 15 s are dropped on return, in line with short clips being neither
        // submittable nor saved.
        if (mRecordState != RECORD_STATE_DOING && hasAudioRecord() && mRecordTime < RECORD_MIN_TIME) {
            doDelete();
        }
    }

    /**
     * 关闭窗口时需要停止播放/录音
     */
    public void releaseMediaPlayer() {
        // Each part runs only when its state is active, so calling this when idle does nothing.
        if (mRecordState == RECORD_STATE_DOING) {
            stopRecord();
        }

        if (mPlayState != PLAY_STATE_NONE) {
            stopPlayAudio();
        }
    }

//==================================================================================================
// ======== 缓存相关 ========
//==================================================================================================
    private void saveDraft() {
        // No draft is written after a successful submission.
        if (!mAlreadSuccess) {
            JSONObject cacheData = new JSONObject();

            // 文字部分
            String answerText = mInputView.getText().toString().trim();
            if (!TextUtils.isEmpty(answerText)) {
                cacheData.put(DRAFT_FIELD_TEXT, answerText);
            }

            // 音频部分
            if (!TextUtils.isEmpty(mRecordPath) && mRecordTime > RECORD_MIN_TIME) {
                cacheData.put(DRAFT_FIELD_AUDIO_PATH, mRecordPath);
                cacheData.put(DRAFT_FIELD_AUDIO_LENGTH, mRecordTime);
            }

            // 知识点部分
            if (mSelectedKeyPoint != null) {
                cacheData.put(DRAFT_FIELD_KP_ID, mSelectedKeyPoint.getId());
                cacheData.put(DRAFT_FIELD_KP_TITLE, mSelectedKeyPoint.getName());
            }

            // An empty object is still written, which replaces any earlier draft.
            String jsonStr = cacheData.toString();
            mFileCache.writeStrToFile(jsonStr, generateCacheFileName());
        }
    }

    private String generateCacheFileName() {
        // The name joins the question id and the user id: question 42 and user 7 give
        // cache_audio_answer_draft_42_7.
        return "cache_audio_answer_draft_" + mQuestionId + "_" + mUserUtils.getUserId();
    }

//==================================================================================================
// ======== 监听 ========
//==================================================================================================
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit rechecks the submit rule, because text alone can satisfy it.
            updateSubmitBtnDisplay();
        }
    };

    /**
     * Submit is enabled, by setting its listener, only when all three rules hold; otherwise the
     * listener is removed and the text is greyed. A supplement with no clip and the text "ok"
     * passes, while a first answer without a key point fails.
     */
    final void updateSubmitBtnDisplay() {
        // 录音中不允许提交
        boolean pass = mRecordState != RECORD_STATE_DOING;

        // 第一次回答，知识点必填
        pass &= mIsSupplement || (mSelectedKeyPoint != null && mSelectedKeyPoint.hasContent());

        // 录音或文字至少有一个
        pass &= (!TextUtils.isEmpty(mRecordPath) && !(mRecordTime < RECORD_MIN_TIME))
                || !TextUtils.isEmpty(mInputView.getText().toString().trim());

        if (pass) {
            mSubmitBtn.setTextColor(mContext.getResources().getColor(R.color.public_ab));
            mSubmitBtn.setOnClickListener(this);
        } else {
            mSubmitBtn.setTextColor(mContext.getResources().getColor(R.color.public_hint));
            mSubmitBtn.setOnClickListener(null);
        }
    }

    /**
     * 录音的播放控制
     */
    private PlaybackListener mPlayListener = new PlaybackListener() {
        // While audio plays, the delete action is disabled so the clip cannot be removed
        // mid-playback. Pausing, stopping, completing or an error restores the delete icon and its
        // listener.
        @Override
        public void onPlaybackStarted() {
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setOnClickListener(null);
        }

        @Override
        public void onPlaybackPaused() {
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
            mFinishBtn.setOnClickListener(AudioAnswerWindow.this);
        }

        @Override
        public void onPlaybackResumed() {
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setOnClickListener(null);
        }

        @Override
        public void onPlaybackStopped() {
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
            mFinishBtn.setOnClickListener(AudioAnswerWindow.this);
        }

        @Override
        public void onPlaybackCompleted() {
            // Completion resets the state, label and dot through stopPlayAudio, so the next click
            // plays from zero.
            stopPlayAudio();
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
            mFinishBtn.setOnClickListener(AudioAnswerWindow.this);
        }

        @Override
        public void onPlaybackError() {
            mStartBtn.setOnClickListener(AudioAnswerWindow.this);
            mFinishBtn.setImageResource(R.drawable.answer_audio_delete);
            mFinishBtn.setOnClickListener(AudioAnswerWindow.this);
        }
    };

}
