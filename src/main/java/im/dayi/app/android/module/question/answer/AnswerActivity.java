/*
 * Lets the user compose an answer to one question from text, up to two pictures, up to three voice
 * clips, a "point" note and a chosen key point, then submits it. onCreate reads the extras written
 * by gotoActivity, binds the views and restores a draft from the file cache, keyed by question id
 * and user token; onBackPressed writes that draft back. Recording is a toggle: a timer thread
 * samples the recorder and posts to mHandler, which redraws the meter and, when recording ends,
 * stores the clip in the first empty RecordSet. verifyAndSubmit checks the input and then submits
 * directly or uploads attachments first; the upload callbacks either submit with attachment URLs
 * or fall back to sending raw files. The API reports back through mHandler, which on success
 * deletes the draft and finishes with RESULT_OK.
 */
package im.dayi.app.android.module.question.answer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.anchorer.lib.util.BaseViewUtils;
import com.minevia.android.common.audio.AudioPlayer;
import com.minevia.android.common.audio.AudioRecorder;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.qiniu.UploadUtil;
import im.dayi.app.android.model.keypoint.KeyPoint;
import im.dayi.app.android.module.question.QuestionUtil;
import im.dayi.app.android.module.question.keypoint.ChooseKpActivity;
import im.dayi.app.library.module.qiniu.CustomUploadCallback;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.MathUtil;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;

/**
 * Acts as the click listener for the action-bar send button, the picture slots, the record button,
 * the key-point row and the picture-source popup. It also receives deletions from the three
 * RecordSets and the attachment-upload results from UploadUtil.
 */
public class AnswerActivity extends BaseSherlockActionbarActivity implements View.OnClickListener, RecordSet.DeleteRecordCallback, CustomUploadCallback {
    /**
     * Extra keys shared by gotoActivity, which writes them, and init, which reads them back.
     */
    private static final String FIELD_QID = "qid";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_SUBJECT_ID = "subject_id";
    private static final String FIELD_IS_SUPPLEMENT = "is_supplement";
    private static final String FIELD_IS_TEMPLATE = "is_template";
    /**
     * Request codes that onActivityResult uses to tell the key-point chooser, the gallery pick and
     * the camera apart.
     */
    private final int REQUEST_CODE_CHOOSE_KEYPOINT = 11;
    private final int REQUEST_CODE_SELECT_IMAGE = 21;
    private final int REQUEST_CODE_TAKE_PHOTO = 31;
    /**
     * Slot indexes handed to each RecordSet; onDeleteRecord compares them with 1 and 2 to decide
     * which later clips shift forward.
     */
    private final int AUDIO_INDEX_1 = 1;
    private final int AUDIO_INDEX_2 = 2;
    private final int AUDIO_INDEX_3 = 3;
    /**
     * Divisor that scales a recorder amplitude to the meter width, e.g. an amplitude of 7000 on a
     * 400 px track gives 7000 * 400 / 28000 = 100 px.
     */
    private final double AUDIO_MAX_VOLUMN = 28000;
    /**
     * Checked with String.length(), so it counts UTF-16 chars, not words.
     */
    private final int POINT_MIN_LENGTH = 10;
    /**
     * Keys read by loadDraft. saveDraft writes the same literal strings instead of these
     * constants, so a renamed key must be changed in both places.
     */
    private final String DRAFT_FIELD_TEXT = "text";
    private final String DRAFT_FIELD_PIC_FIRST = "first_pic";
    private final String DRAFT_FIELD_PIC_SECOND = "second_pic";
    private final String DRAFT_FIELD_AUDIO_1 = "audio_1";
    private final String DRAFT_FIELD_AUDIO_LENGTH_1 = "audio_length_1";
    private final String DRAFT_FIELD_AUDIO_2 = "audio_2";
    private final String DRAFT_FIELD_AUDIO_LENGTH_2 = "audio_length_2";
    private final String DRAFT_FIELD_AUDIO_3 = "audio_3";
    private final String DRAFT_FIELD_AUDIO_LENGTH_3 = "audio_length_3";
    private final String DRAFT_FIELD_POINT = "point";
    private final String DRAFT_FIELD_KP_ID = "kp_id";
    private final String DRAFT_FIELD_KP_TITLE = "kp_title";
    /**
     * The timer adds 0.2 s per tick, so after 300 ticks (about 60 s) mRecordTime reaches this
     * limit and the recording stops itself.
     */
    private final float RECORD_MAX_TIME = 59.99f;
    /**
     * OVER is set only inside stopRecord, between the check and the reset to NONE, so from outside
     * the state is usually either NONE or DOING.
     */
    private final int RECORD_STATE_NONE = 0;
    private final int RECORD_STATE_DOING = 1;
    private final int RECORD_STATE_OVER = 2;
    /**
     * The MSG_ANSWER_* codes are also passed to the API call, which posts them back to mHandler
     * when the request finishes.
     */
    private final int MSG_RECORD_OVER = 1;
    private final int MSG_RECORD_UPDATE_VOLUMN = 2;
    private final int MSG_ANSWER_SUCCESS = 3;
    private final int MSG_ANSWER_FAIL = 4;


    private ScrollView mParentLayout;
    private EditText mTextView;
    private ImageView mFirstPicView, mSecondPicView;
    private RecordSet mRecord1Set, mRecord2Set, mRecord3Set;
    private TextView mRecordDivider;
    private RelativeLayout mRecordLayout;
    private ImageView mRecordBtn;
    private TextView mRecordTimeView, mRecordVolumnBarView, mRecordVolumnView;
    private LinearLayout mExtraLayout;
    private EditText mPointView;
    private RelativeLayout mKpLayout;
    private TextView mKpView;

    /**
     * A type of 1 triggers the idea hint popup in initView.
     */
    private int mType, mSubjectId;
    private boolean mIsSupplement, mIsTemplate;

    /**
     * Picture slot (1 or 2) chosen in startGetPic. It is forwarded to the crop screen as "des"
     * after a gallery pick or a photo.
     */
    private int mCurrentPicDes;
    private RelativeLayout mPopParentLayout;
    private TextView mPopFromCameraView, mPopFromAlbumView;
    private PopupWindow mPopupWindow;

    private AudioPlayer mAudioPlayer;
    private AudioRecorder mRecorder;
    /**
     * Output file of the current recording; the handler reads it on MSG_RECORD_OVER to attach the
     * clip.
     */
    String mRecordPath;
    /**
     * Seconds recorded so far. The timer thread writes it; the UI thread reads it for the
     * countdown and as the saved clip length.
     */
    float mRecordTime = (float) 0.00;
    /**
     * volatile because the timer thread polls it while the UI thread and stopRecord change it.
     */
    private volatile int mRecordState = RECORD_STATE_NONE;
    /**
     * Last amplitude sample from the recorder; reset to 0 when recording stops.
     */
    private double mVoiceVolumn = 0;
    /**
     * Measured width of the meter track. It stays 0 until the track has been laid out, which keeps
     * the meter at 0 width.
     */
    private int mRecordBarWidth;
    /**
     * The timer loop runs only while this still points at its own thread, so starting a newer
     * timer makes the older one exit.
     */
    private volatile Thread mRecordThread;

    /**
     * Null until a key point is chosen or restored from the draft; it is required unless the
     * answer is a supplement.
     */
    private KeyPoint mSelectedKeyPoint;

    /**
     * Path returned by MediaUtil.startCamera where the photo is expected once the camera returns.
     */
    private String mPicFilePath;

    private Preferences mPref;
    /**
     * Combined with the user token, it forms the draft cache key.
     */
    int mQuestionId;
    FileCache mFileCache;
    UserSession mUserUtils;

    /**
     * Static, so the pictures outlive a single instance and the public static clear methods can
     * change them. When exactly one picture exists, setPicsDisplay shows it in the first slot.
     */
    public static Bitmap mFirstPicBitmap, mSecondPicBitmap;
    /**
     * Files paired with the bitmaps above; these are what is uploaded and what saveDraft stores as
     * paths.
     */
    public static File mFirstPicFile, mSecondPicFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.answer);

        // init must run first because initView reads mIsSupplement, mType, mPref and mAudioPlayer.
        // loadDraft runs last because it writes into the views that initView binds.
        init();
        initView();
        loadDraft();
    }

    private void init() {
        // Drafts are stored as strings in this cache directory.
        mFileCache = FileCache.getInstanc("/answers.example/caches/");
        mUserUtils = UserSession.getInstance();
        mPref = Preferences.getInstance();
        // One player shared by all three RecordSets, which lets onPause stop any playing clip
        // through a single check.
        mAudioPlayer = new AudioPlayer(null);

        Intent intent = getIntent();
        // Missing extras fall back to 0 or false, so a launch without a qid reads and writes the
        // draft under id 0.
        mQuestionId = intent.getIntExtra(FIELD_QID, 0);
        mType = intent.getIntExtra(FIELD_TYPE, 0);
        mSubjectId = intent.getIntExtra(FIELD_SUBJECT_ID, 0);
        mIsSupplement = intent.getBooleanExtra(FIELD_IS_SUPPLEMENT, false);
        mIsTemplate = intent.getBooleanExtra(FIELD_IS_TEMPLATE, false);
    }

    private void initView() {
        // The menu button is labelled "send"; its clicks reach onClick as abMenuView.
        setAbTitle("解答");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("发送");
        setAbMenuOnClickListener(this);

        mParentLayout = (ScrollView) this.findViewById(R.id.answer_parent);
        mTextView = (EditText) this.findViewById(R.id.answer_text);
        mFirstPicView = (ImageView) this.findViewById(R.id.answer_pic_1);
        mSecondPicView = (ImageView) this.findViewById(R.id.answer_pic_2);

        // Each RecordSet groups one clip slot's layout, play button, time label and delete button,
        // together with its index, the shared player and this class as delete callback.
        mRecord1Set = new RecordSet(AUDIO_INDEX_1, (RelativeLayout) this.findViewById(R.id.answer_audio_1_layout), (ImageView) this.findViewById(R.id.answer_audio_1_play), (TextView) this.findViewById(R.id.answer_audio_1_time), (ImageView) this.findViewById(R.id.answer_audio_1_delete), mAudioPlayer, this);
        mRecord2Set = new RecordSet(AUDIO_INDEX_2, (RelativeLayout) this.findViewById(R.id.answer_audio_2_layout), (ImageView) this.findViewById(R.id.answer_audio_2_play), (TextView) this.findViewById(R.id.answer_audio_2_time), (ImageView) this.findViewById(R.id.answer_audio_2_delete), mAudioPlayer, this);
        mRecord3Set = new RecordSet(AUDIO_INDEX_3, (RelativeLayout) this.findViewById(R.id.answer_audio_3_layout), (ImageView) this.findViewById(R.id.answer_audio_3_play), (TextView) this.findViewById(R.id.answer_audio_3_time), (ImageView) this.findViewById(R.id.answer_audio_3_delete), mAudioPlayer, this);

        mRecordDivider = (TextView) this.findViewById(R.id.answer_audio_record_divider);
        mRecordLayout = (RelativeLayout) this.findViewById(R.id.answer_audio_record_layout);
        mRecordBtn = (ImageView) this.findViewById(R.id.answer_audio_record);
        mRecordTimeView = (TextView) this.findViewById(R.id.answer_audio_record_time);
        mRecordVolumnBarView = (TextView) this.findViewById(R.id.answer_audio_record_bar);
        mRecordVolumnView = (TextView) this.findViewById(R.id.answer_audio_record_bar_progress);

        mExtraLayout = (LinearLayout) this.findViewById(R.id.answer_extra_layout);

        mPointView = (EditText) this.findViewById(R.id.answer_point);
        mKpLayout = (RelativeLayout) this.findViewById(R.id.answer_kp_layout);
        mKpView = (TextView) this.findViewById(R.id.answer_kp);


        mFirstPicView.setOnClickListener(this);
        mSecondPicView.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mKpLayout.setOnClickListener(this);


        //若是补充回答，将下方三项隐藏
        if (mIsSupplement) {
            // Supplement answers hide the point and key-point section, which matches
            // verifyAndSubmit skipping those checks for them.
            mExtraLayout.setVisibility(View.GONE);
        }

        // 若为Idea问题，根据设置显示提示窗口
        if (mType == 1 && !mPref.getBoolean("pref_do_not_show_idea_window")) {
            // Shown for type 1 questions unless the user has turned the hint off through the
            // "pref_do_not_show_idea_window" preference.
            QuestionUtil.popIdeaHintWindow(this, mParentLayout);
        }
    }

    private void loadDraft() {
        // The same key is built in saveDraft and on MSG_ANSWER_SUCCESS, so a draft is tied to both
        // the question and the logged-in user.
        String draftUrl = "cache_answer_draft_" + mQuestionId + "_" + mUserUtils.getUserToken();
        String json = mFileCache.readStrFromFile(draftUrl);

        // With no cached draft, or an empty one, the screen starts blank.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = JSONUtil.toJSONObject(json);
                if (jsonObject != null) {
                    mTextView.setText(jsonObject.getString(DRAFT_FIELD_TEXT));

                    String firstPicPath = jsonObject.getString(DRAFT_FIELD_PIC_FIRST);
                    // The same decode options are reused for both pictures.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    if (!TextUtils.isEmpty(firstPicPath)) {
                        File file = new File(firstPicPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(firstPicPath, opt);
                        // A picture is restored only if its file still exists and decodes;
                        // otherwise that slot keeps whatever the static field already held.
                        if (file != null && file.exists() && bitmap != null) {
                            mFirstPicFile = file;
                            mFirstPicBitmap = bitmap;
                        }
                    }

                    String secondPicPath = jsonObject.getString(DRAFT_FIELD_PIC_SECOND);
                    if (!TextUtils.isEmpty(secondPicPath)) {
                        File file = new File(secondPicPath);
                        Bitmap bitmap = BitmapFactory.decodeFile(secondPicPath, opt);
                        if (file != null && file.exists() && bitmap != null) {
                            mSecondPicFile = file;
                            mSecondPicBitmap = bitmap;
                        }
                    }

                    // Called once, after both slots are resolved, so the three display cases see
                    // the final pair.
                    setPicsDisplay();

                    String audio1 = jsonObject.getString(DRAFT_FIELD_AUDIO_1);
                    // fastjson's getFloatValue returns 0 for a missing key, so an absent clip
                    // restores with length 0.
                    float audioLength1 = jsonObject.getFloatValue(DRAFT_FIELD_AUDIO_LENGTH_1);
                    mRecord1Set.displayAudio(audio1, audioLength1);

                    String audio2 = jsonObject.getString(DRAFT_FIELD_AUDIO_2);
                    float audioLength2 = jsonObject.getFloatValue(DRAFT_FIELD_AUDIO_LENGTH_2);
                    mRecord2Set.displayAudio(audio2, audioLength2);

                    String audio3 = jsonObject.getString(DRAFT_FIELD_AUDIO_3);
                    float audioLength3 = jsonObject.getFloatValue(DRAFT_FIELD_AUDIO_LENGTH_3);
                    mRecord3Set.displayAudio(audio3, audioLength3);
                    // Hides the recorder when all three slots came back filled.
                    updateRecordLayoutDisplay();

                    String point = jsonObject.getString(DRAFT_FIELD_POINT);
                    mPointView.setText(point);

                    // getIntValue returns 0 for a missing key, so the key point is restored only
                    // when both a positive id and a non-empty title were saved.
                    int kpId = jsonObject.getIntValue(DRAFT_FIELD_KP_ID);
                    String kpTitle = jsonObject.getString(DRAFT_FIELD_KP_TITLE);
                    if (kpId > 0 && !TextUtils.isEmpty(kpTitle)) {
                        mSelectedKeyPoint = new KeyPoint();
                        mSelectedKeyPoint.setId(kpId);
                        mSelectedKeyPoint.setName(kpTitle);
                        mKpView.setText(kpTitle);
                    }
                }
            } catch (Exception e) {
                // Any parse or decode error ends the restore at that step; fields restored before
                // it are kept.
                Logger.e("DYJ", "AnswerActivity Load Draft Exception", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // abMenuView is the action-bar "send" button set up in initView.
        if (v == abMenuView) {
            verifyAndSubmit();
        } else if (v == mFirstPicView) {
            // View index 0 or 1 maps to picture slot 1 or 2 inside openPic.
            openPic(0);
        } else if (v == mSecondPicView) {
            openPic(1);
        } else if (v == mRecordBtn) {
            triggerRecord();
        } else if (v == mKpLayout) {
            startActivityForResult(new Intent(this, ChooseKpActivity.class), REQUEST_CODE_CHOOSE_KEYPOINT);
        } else if (v == mPopFromCameraView) {
            // Each popup choice dismisses the popup before starting its action.
            BaseViewUtils.dismissPopupWindow(mPopupWindow);
            startCameraActivity();
        } else if (v == mPopParentLayout) {
            BaseViewUtils.dismissPopupWindow(mPopupWindow);
        } else if (v == mPopFromAlbumView) {
            BaseViewUtils.dismissPopupWindow(mPopupWindow);
            // The picked image comes back under REQUEST_CODE_SELECT_IMAGE and goes through
            // cropping.
            Intent selectImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(selectImageIntent, REQUEST_CODE_SELECT_IMAGE);
        }
    }

    /**
     * 录音按钮的点击操作，开始录音或结束录音
     */
    private void triggerRecord() {
        // Works as a toggle: the icon switches to "finish" while recording and back to "start"
        // when stopped.
        if (mRecordState == RECORD_STATE_DOING) {
            mRecordBtn.setImageResource(R.drawable.answer_record_start);
            stopRecord();
        } else {
            mRecordBtn.setImageResource(R.drawable.answer_record_finish);
            startRecord();
        }
    }

    /**
     * 开始录音
     */
    private void startRecord() {
        // Guards against a second start. A fresh file path is taken each time, and the state
        // becomes DOING before the timer starts, because the timer loop exits at once in any other
        // state.
        if (mRecordState != RECORD_STATE_DOING) {
            mRecordPath = MediaUtil.getAudioSavePath();
            mRecorder = new AudioRecorder(mRecordPath);
            mRecordState = RECORD_STATE_DOING;
            mRecorder.start();
            startTimerThread(mHandler);
            // The flag is cleared again when MSG_RECORD_OVER is handled.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 停止录音
     */
    private synchronized void stopRecord() {
        // synchronized because the button, onPause and the timer thread (at the time limit) can
        // all call it; the check-and-set stops the recorder only once. The clip is saved through
        // the handler so that view work happens on the UI thread.
        if (mRecordState == RECORD_STATE_DOING) {
            mRecordState = RECORD_STATE_OVER;
            mRecorder.stop();
            mVoiceVolumn = 0;
            mRecordState = RECORD_STATE_NONE;
            mHandler.sendEmptyMessage(MSG_RECORD_OVER);
        }
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * activity, the UI thread. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs for every message, including the meter updates posted about five times a
            // second, not only for submit results.
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_RECORD_OVER:
                    resetRecordLayout();
                    // The clip length is whatever mRecordTime holds when this message is handled.
                    saveRecord(mRecordPath, mRecordTime);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case MSG_RECORD_UPDATE_VOLUMN:
                    updateRecordDisplay();
                    break;
                case MSG_ANSWER_SUCCESS:
                    ToastUtil.show("提交成功！");
                    // A submitted answer drops its draft so the next visit starts empty.
                    mFileCache.deleteFile("cache_answer_draft_" + mQuestionId + "_" + mUserUtils.getUserToken());
                    // Reported to the caller that started this screen through gotoActivity's
                    // startActivityForResult.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_ANSWER_FAIL:
                    // Hands the message to the base class's showFailText with a default failure
                    // text.
                    showFailText(msg, "提交失败");
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 新建子线程开始计时、更新音量
     */
    private void startTimerThread(final Handler handler) {
        // Runs off the UI thread. Every 200 ms it adds 0.2 s to mRecordTime and samples the
        // recorder amplitude. It only posts messages to the handler and never touches views
        // itself. The loop ends once mRecordState leaves RECORD_STATE_DOING or a newer timer
        // thread replaces this one.
        mRecordThread = new Thread(() -> {
            // Each timer restarts the clock from 0.
            mRecordTime = 0;
            while (mRecordState == RECORD_STATE_DOING && mRecordThread == Thread.currentThread()) {
                // Reaching the limit stops the recording from this thread; stopRecord then posts
                // MSG_RECORD_OVER to the UI thread.
                if (mRecordTime >= RECORD_MAX_TIME) {
                    stopRecord();
                    break;
                } else {
                    try {
                        Thread.sleep(200);
                        // Checked again after sleeping so a replaced thread does not add one more
                        // tick to the shared time.
                        if (mRecordThread != Thread.currentThread()) {
                            break;
                        }
                        mRecordTime += 0.2;
                        // Inside a lambda, this is the activity, so this is the same monitor as
                        // the synchronized stopRecord. The amplitude is therefore never read from
                        // a recorder that stopRecord has just stopped.
                        synchronized (this) {
                            if (mRecordState == RECORD_STATE_DOING) {
                                mVoiceVolumn = mRecorder.getAmplitude();
                                handler.sendEmptyMessage(MSG_RECORD_UPDATE_VOLUMN);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop then re-checks its conditions and
                        // carries on if still recording.
                        Logger.e("DYJ", "AnswerActivity RecordTimer Exception", e);
                    }
                }
            }
        });
        mRecordThread.start();
    }

    /**
     * 重置录音相关view
     */
    final void resetRecordLayout() {
        // Returns the meter to 0 width, the timer label to 0 in the normal colour, and the button
        // to its start icon.
        ViewGroup.LayoutParams params = mRecordVolumnView.getLayoutParams();
        params.width = 0;
        mRecordVolumnView.setLayoutParams(params);

        mRecordTimeView.setTextColor(this.getResources().getColor(R.color.question_answer_record));
        mRecordTimeView.setText("0\"");

        mRecordBtn.setImageResource(R.drawable.answer_record_start);
    }

    /**
     * 更新音量和剩余时间显示
     */
    final void updateRecordDisplay() {
        // Measured again on each update because the track has no width until it has been laid out.
        initRecordBarWidth();

        // 更新音量显示
        ViewGroup.LayoutParams params = mRecordVolumnView.getLayoutParams();
        // For example, an amplitude of 14000 on a 300 px track gives 150 px. An amplitude above
        // AUDIO_MAX_VOLUMN makes the meter wider than the track.
        params.width = (int) (mVoiceVolumn * mRecordBarWidth / AUDIO_MAX_VOLUMN);
        mRecordVolumnView.setLayoutParams(params);

        // 更新剩余时间显示
        float remainTime = RECORD_MAX_TIME - mRecordTime;
        // For the last five seconds the countdown turns red, e.g. at mRecordTime 55 the remaining
        // 4.99 s is shown in red.
        if (remainTime <= 5.0) {
            mRecordTimeView.setTextColor(this.getResources().getColor(R.color.question_answer_record_red));
        } else {
            mRecordTimeView.setTextColor(this.getResources().getColor(R.color.question_answer_record));
        }
        // The remaining seconds are formatted to one decimal and followed by a double quote as the
        // seconds mark.
        mRecordTimeView.setText(MathUtil.formatFloat(remainTime, 1) + "\"");
    }

    /**
     * 初始化录音进度条总长
     */
    private void initRecordBarWidth() {
        // Keeps the previous width while the track is not yet measured.
        if (mRecordVolumnView != null && mRecordVolumnBarView.getMeasuredWidth() > 0) {
            mRecordBarWidth = mRecordVolumnBarView.getMeasuredWidth();
        }
    }

    /**
     * A filled slot opens the viewer for that picture; an empty slot opens the camera or album
     * chooser. The second slot is visible only once a picture exists.
     */
    private void openPic(int index) {
        switch (index) {
            case 0:
                if (mFirstPicBitmap != null) {
                    startPicViewActivity(1);
                } else {
                    startGetPic(1);
                }
                break;
            case 1:
                if (mSecondPicBitmap != null) {
                    startPicViewActivity(2);
                } else {
                    startGetPic(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The slot is remembered so the later result can be routed to it. The background drawable is
     * set so that outside touches can dismiss the popup, and its three clickable views feed
     * onClick.
     */
    private void startGetPic(int des) {
        mCurrentPicDes = des;
        LayoutInflater inflater = LayoutInflater.from(this);
        View pop = inflater.inflate(R.layout.pop_user_modify_avatar, null);
        mPopupWindow = new PopupWindow(pop, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        mPopupWindow.showAtLocation(mParentLayout, Gravity.CENTER, 0, 0);

        TextView titleView = (TextView) pop.findViewById(R.id.pop_user_modify_avatar_title);
        titleView.setText("选择图片");
        mPopParentLayout = (RelativeLayout) pop.findViewById(R.id.pop_user_modify_avatar_parent);
        mPopFromAlbumView = (TextView) pop.findViewById(R.id.pop_user_modify_avatar_from_album);
        mPopFromCameraView = (TextView) pop.findViewById(R.id.pop_user_modify_avatar_from_camera);
        mPopParentLayout.setOnClickListener(this);
        mPopFromAlbumView.setOnClickListener(this);
        mPopFromCameraView.setOnClickListener(this);
    }

    private void startCameraActivity() {
        // Keeps the path the camera will write to; the REQUEST_CODE_TAKE_PHOTO branch needs it.
        mPicFilePath = MediaUtil.startCamera(this, REQUEST_CODE_TAKE_PHOTO);
    }

    private void startPicViewActivity(int des) {
        Intent intent = new Intent(this, AnswerPicViewActivity.class);
        // "entry" tells the viewer which slot (1 or 2) to show.
        intent.putExtra("entry", des);
        startActivity(intent);
    }

    /**
     * Recycles the first bitmap and moves the second picture into the first slot, keeping pictures
     * packed at the front so one picture is always the first.
     */
    public static void clearFirstPic() {
        if (mFirstPicBitmap != null) {
            mFirstPicBitmap.recycle();
        }
        mFirstPicBitmap = mSecondPicBitmap;
        mFirstPicFile = mSecondPicFile;
        mSecondPicBitmap = null;
        mSecondPicFile = null;
    }

    /**
     * Only the second slot is emptied; the first slot is untouched.
     */
    public static void clearSecondPic() {
        if (mSecondPicBitmap != null) {
            mSecondPicBitmap.recycle();
            mSecondPicBitmap = null;
        }
        mSecondPicFile = null;
    }

    /**
     * Three cases: both pictures are shown; with none, only the first slot shows the add
     * placeholder; with one, the first slot shows it and the second slot shows the placeholder for
     * adding another.
     */
    private void setPicsDisplay() {
        if ((mFirstPicBitmap != null) && (mSecondPicBitmap != null)) {
            mFirstPicView.setImageBitmap(mFirstPicBitmap);
            mSecondPicView.setVisibility(View.VISIBLE);
            mSecondPicView.setImageBitmap(mSecondPicBitmap);
        } else if ((mFirstPicBitmap == null) && (mSecondPicBitmap == null)) {
            mSecondPicView.setVisibility(View.GONE);
            mFirstPicView.setImageResource(R.drawable.selector_answer_pic);
        } else {
            mFirstPicView.setImageBitmap(mFirstPicBitmap);
            mSecondPicView.setVisibility(View.VISIBLE);
            mSecondPicView.setImageResource(R.drawable.selector_answer_pic);
        }
    }

    private void setKeypointDisplay() {
        if (mSelectedKeyPoint != null && mSelectedKeyPoint.hasContent()) {
            mKpView.setText(mSelectedKeyPoint.getName());
        }
    }

    /**
     * 录音停止后，保存录音文件
     */
    final void saveRecord(String filePath, float length) {
        if (!mRecord1Set.hasRecord()) {
            mRecord1Set.displayAudio(filePath, length);
        } else if (!mRecord2Set.hasRecord()) {
            mRecord2Set.displayAudio(filePath, length);
        } else if (!mRecord3Set.hasRecord()) {
            mRecord3Set.displayAudio(filePath, length);
        }
        updateRecordLayoutDisplay();
    }

    /**
     * The recorder is hidden only when all three slots hold a clip, which caps an answer at three
     * clips.
     */
    private void updateRecordLayoutDisplay() {
        if (mRecord1Set.hasRecord() && mRecord2Set.hasRecord()
                && mRecord3Set.hasRecord()) {
            mRecordDivider.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.GONE);
        } else {
            mRecordDivider.setVisibility(View.VISIBLE);
            mRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeleteRecord(int index) {
        if (index <= 1) {
            mRecord1Set.displayAudio(mRecord2Set);
        }
        if (index <= 2) {
            mRecord2Set.displayAudio(mRecord3Set);
        }

        mRecord3Set.clear();
        updateRecordLayoutDisplay();
    }

    /**
     * 校验数据
     */
    private void verifyAndSubmit() {
        String text = mTextView.getText().toString();
        // Rejects an answer that has no text, no picture and no clip.
        if (TextUtils.isEmpty(text) && mFirstPicFile == null
                && mSecondPicFile == null && !mRecord1Set.hasRecord()
                && !mRecord2Set.hasRecord() && !mRecord3Set.hasRecord()) {
            Toast.makeText(this, "请输入解答内容", Toast.LENGTH_SHORT).show();
        } else {
            String point = mPointView.getText().toString();
            // Full answers need a point of at least POINT_MIN_LENGTH chars and a chosen key point;
            // supplements skip both checks.
            if (!mIsSupplement) {
                if (TextUtils.isEmpty(point) || point.length() < POINT_MIN_LENGTH) {
                    Toast.makeText(this, "请输入不少于10个字的注意点", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mSelectedKeyPoint == null || !mSelectedKeyPoint.hasContent()) {
                    Toast.makeText(this, "请选择知识点", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Template questions need at least one voice clip, whatever else the answer contains.
            if (mIsTemplate && !mRecord1Set.hasRecord() && !mRecord2Set.hasRecord() && !mRecord3Set.hasRecord()) {
                ToastUtil.show("该问题必须有语音回答");
                return;
            }
            // The dialog stays up until the next mHandler message, which may come after an upload
            // as well as the API call.
            CustomProgressDialog.showProgressDialog(this, false, "正在提交解答");
            // Without any attachment the answer is sent with a null attachment. Otherwise the
            // pictures and clips are uploaded first, and the result arrives through the callbacks
            // below.
            if (mFirstPicFile == null && mSecondPicFile == null && !mRecord1Set.hasRecord() && !mRecord2Set.hasRecord() && !mRecord3Set.hasRecord()) {
                submitAnswer(text, point, null);
            } else {
                // 上传附件到七牛，并获取地址
                UploadUtil.uploadPrestore(mFirstPicFile, mSecondPicFile, mRecord1Set.getRecordFile(), mRecord2Set.getRecordFile(), mRecord3Set.getRecordFile(), this);
            }
        }
    }

    /**
     * If storage cannot be prepared, the answer is sent with the raw files instead.
     */
    @Override
    public void onUploadPrestoreFail() {
        startAnswerInOldWay();
    }

    @Override
    public void onUploadComplete(JSONArray pics, JSONArray audios) {
        boolean hasPics = !JSONUtil.isEmpty(pics);
        boolean hasAudios = !JSONUtil.isEmpty(audios);

        if (hasPics || hasAudios) {
            JSONObject attachInfo = new JSONObject();
            if (hasPics) {
                attachInfo.put("pic", pics);
            }
            if (hasAudios) {
                attachInfo.put("audio", audios);
            }
            submitAnswer(mTextView.getText().toString(), mPointView.getText().toString(), attachInfo.toString());
        }
    }

    /**
     * A failed upload also falls back to sending the raw files.
     */
    @Override
    public void onUploadFail() {
        startAnswerInOldWay();
    }

    /**
     * Supplements send key-point id 0 and an empty point. Full answers use the selected key point,
     * which verifyAndSubmit has already required to be present.
     */
    private void submitAnswer(String text, String point, String attachment) {
        if (mIsSupplement) {
            DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId,
                    mSubjectId, 0, mUserUtils.getUserId(),
                    text, "", attachment, mHandler, MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
        } else {
            DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId,
                    mSubjectId, mSelectedKeyPoint.getId(),
                    mUserUtils.getUserId(),
                    text, point, attachment, mHandler,
                    MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
        }
    }

    /**
     * Sends files and clip lengths in one request, using the same success and failure message
     * codes as submitAnswer.
     */
    private void startAnswerInOldWay() {
        Logger.d("DYJ", "Answer Upload Fail. Try Old Way.");
        // 补充回答时未选择知识点
        int kpId = mSelectedKeyPoint == null ? 0 : mSelectedKeyPoint.getId();
        DayiWorkshopApplication.apiCenter.answerQuestion(mQuestionId,
                mSubjectId, kpId,
                mUserUtils.getUserId(),
                mTextView.getText().toString(),
                mPointView.getText().toString(), mFirstPicFile,
                mSecondPicFile, mRecord1Set.getRecordFile(),
                mRecord1Set.getRecordLength(),
                mRecord2Set.getRecordFile(),
                mRecord2Set.getRecordLength(),
                mRecord3Set.getRecordFile(),
                mRecord3Set.getRecordLength(), mHandler,
                MSG_ANSWER_SUCCESS, MSG_ANSWER_FAIL);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; super is called in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_KEYPOINT:
                    // The chooser returns the key point as the "resultKpId" and "resultKpName"
                    // extras.
                    if (data != null) {
                        mSelectedKeyPoint = new KeyPoint();
                        mSelectedKeyPoint.setId(data.getIntExtra("resultKpId", 0));
                        mSelectedKeyPoint.setName(data.getStringExtra("resultKpName"));
                        setKeypointDisplay();
                    }
                    break;
                case REQUEST_CODE_SELECT_IMAGE:
                    // The gallery result is resolved to a file path and sent to cropping as a file
                    // URI along with the target slot.
                    String imgFilePath = MediaUtil.resolveFilePathOnActivityResult(this, data);
                    if (!TextUtils.isEmpty(imgFilePath)) {
                        File file = new File(imgFilePath);
                        Uri fileUri = Uri.fromFile(file);
                        gotoPicCrop(fileUri);
                    } else {
                        Toast.makeText(this, "图片未找到", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    try {
                        // Uses the path saved when the camera was started. The crop screen is
                        // started without a result, and the pictures are redrawn in onRestart.
                        if (!TextUtils.isEmpty(mPicFilePath)) {
                            Uri pic = Uri.fromFile(new File(mPicFilePath));
                            Intent intent = new Intent(this, PicCropActivity.class);
                            intent.putExtra("pic", pic);
                            intent.putExtra("des", mCurrentPicDes);
                            Logger.d("DYJ", "AskActivity goto Crop: " + mPicFilePath + ", " + mCurrentPicDes);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Logger.e("DYJ", "AskActivity onActivityResult TAKE_PHOTO Exception", e);
                        Toast.makeText(this, "获取图片失败，请稍后再试...", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops the picture for the slot stored in mCurrentPicDes.
     */
    private void gotoPicCrop(Uri pic) {
        Intent intent = new Intent(this, PicCropActivity.class);
        intent.putExtra("pic", pic);
        intent.putExtra("des", mCurrentPicDes);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback and any recording. A stopped recording is still saved,
        // because stopRecord posts MSG_RECORD_OVER.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.stop();
        }

        if (mRecordState == RECORD_STATE_DOING) {
            stopRecord();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws from the static picture fields, which can change while another activity is on
        // top, e.g. through clearFirstPic or clearSecondPic.
        setPicsDisplay();
    }

    @Override
    protected void onDestroy() {
        // Recycles and clears the static pictures. Because they are static, this affects any other
        // instance too; a saved draft still holds the file paths for reloading.
        super.onDestroy();
        if (mFirstPicBitmap != null) {
            mFirstPicBitmap.recycle();
            mFirstPicBitmap = null;
        }
        if (mSecondPicBitmap != null) {
            mSecondPicBitmap.recycle();
            mSecondPicBitmap = null;
        }
        mFirstPicFile = null;
        mSecondPicFile = null;
    }

    @Override
    public void onBackPressed() {
        // A draft is saved only on back, after the finish has started. A successful submit deletes
        // the draft instead.
        super.onBackPressed();
        saveDraft();
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // Absent pictures give null paths, which fastjson leaves out of the output by default, so
        // loadDraft then sees empty strings and skips them.
        String picUrl1 = (mFirstPicFile == null) ? null : mFirstPicFile.getPath();
        String picUrl2 = (mSecondPicFile == null) ? null : mSecondPicFile.getPath();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("text", mTextView.getText().toString());
        jsonObject.put("first_pic", picUrl1);
        jsonObject.put("second_pic", picUrl2);
        // Each slot stores its path and length, even when empty, so loadDraft can restore every
        // slot by position.
        if (mRecord1Set != null) {
            jsonObject.put("audio_1", mRecord1Set.getRecordPath());
            jsonObject.put("audio_length_1", mRecord1Set.getRecordLength());
        }
        if (mRecord2Set != null) {
            jsonObject.put("audio_2", mRecord2Set.getRecordPath());
            jsonObject.put("audio_length_2", mRecord2Set.getRecordLength());
        }
        if (mRecord3Set != null) {
            jsonObject.put("audio_3", mRecord3Set.getRecordPath());
            jsonObject.put("audio_length_3", mRecord3Set.getRecordLength());
        }
        jsonObject.put("point", mPointView.getText().toString());
        // The key point is saved only if one was chosen; loadDraft also requires a positive id and
        // a title.
        if (mSelectedKeyPoint != null) {
            jsonObject.put("kp_id", mSelectedKeyPoint.getId());
            jsonObject.put("kp_title", mSelectedKeyPoint.getName());
        }
        String draft = jsonObject.toString();

        // Overwrites any earlier draft for the same question and user.
        String draftUrl = "cache_answer_draft_" + mQuestionId + "_" + mUserUtils.getUserToken();
        mFileCache.writeStrToFile(draft, draftUrl);
    }

    /**
     * Does nothing for a null activity. The caller's requestCode comes back with RESULT_OK after a
     * successful submit.
     */
    public static void gotoActivity(Activity activity, int qid, int type, int subjectId, boolean isSupplement, boolean isTemplate, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, AnswerActivity.class);
            intent.putExtra(FIELD_QID, qid);
            intent.putExtra(FIELD_TYPE, type);
            intent.putExtra(FIELD_SUBJECT_ID, subjectId);
            intent.putExtra(FIELD_IS_SUPPLEMENT, isSupplement);
            intent.putExtra(FIELD_IS_TEMPLATE, isTemplate);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
