/*
 * Shows a question's image full screen, lets the user rotate it in 90-degree steps or close it
 * with a tap, and can offer controls for claiming the question. Callers start it through
 * gotoPicViewActivity, which packs the question id, token, image URL and status flags into intent
 * extras; initData reads them back into mQuestion. A claim opens a time panel through
 * QuestionUtil, and the panel's onSelectTime callback sends the claim request. Every network reply
 * comes back to mHandler as one of the MSG_ codes. In claim mode a broadcast receiver refetches
 * the question detail when a matching refresh broadcast arrives, and the MSG_UPDATE reply replaces
 * mQuestion and reruns displayInfo.
 */
package im.dayi.app.android.module.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.component.widget.ScalableImageView;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseActivity;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.QuestionUtil;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.Map;

public class PicViewActivity extends BaseActivity implements View.OnClickListener, QuestionUtil.SelectTimeCallback {

    /**
     * Extra keys written by gotoPicViewActivity and read by initData; the refresh receiver also
     * reads FIELD_QID and FIELD_QTOKEN from the broadcast intent.
     */
    private static final String FIELD_QID = "qid";
    private static final String FIELD_QTOKEN = "qtoken";
    private static final String FIELD_URL = "image_url";
    private static final String FIELD_FLAG_GET = "flag_get"; // 是否相关领取器件
    private static final String FIELD_GOT = "has_get"; // 是否已被领取
    private static final String FIELD_APPOINT = "is_appoint"; // 预约
    private static final String FIELD_IS_HARD = "is_hard"; // 难题
    private static final String FIELD_NEED_VOICE = "need_voice"; // 需要语音

    private ImageView mBackView;
    private ScalableImageView mImageView;
    private ImageView mRotateView;
    private RelativeLayout mGetLayout;
    private ImageView mGetView;
    private ImageView mGetAnimView;
    private TextView mSmallGetBtn;

    private ImageLoader mImageLoader;
    private RefreshQuestionDetailReceiver mRefreshReceiver;
    RelativeLayout mParentLayout;
    private QuestionUtil mQuestionUtil;

    /**
     * Starts empty and is filled from the extras, but the MSG_UPDATE case swaps in a whole new
     * object, so code should read this field each time rather than keep an earlier reference.
     */
    QuestionModel mQuestion = new QuestionModel();
    /**
     * Read from FIELD_FLAG_GET with a default of true, so an intent without that extra still shows
     * the claim controls; only an explicit false hides them.
     */
    private boolean mGetFlag = true;
    /**
     * When true, displayInfo shows the small claim button instead of the large claim layout.
     */
    private boolean mIsHard = false;

    /**
     * Passed to apiCenter as reply codes and dispatched in mHandler; MSG_NONE has no case there,
     * so such a reply only hides the progress dialog.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    private final int MSG_NEED_UPDATE_INFO = 3;
    private final int MSG_UPDATE = 4;
    private final int MSG_NONE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_view);

        mQuestionUtil = new QuestionUtil();
        mImageLoader = ImageLoader.getInstance();
        initView();
        initData();
    }

    protected void initView() {
        mParentLayout = (RelativeLayout) findViewById(R.id.pic_view_parent);
        mImageView = (ScalableImageView) findViewById(R.id.pic_view_image);
        mBackView = (ImageView) findViewById(R.id.pic_view_back);
        mRotateView = (ImageView) findViewById(R.id.pic_view_rotate);
        mGetLayout = (RelativeLayout) findViewById(R.id.pic_view_get_layout);
        mGetView = (ImageView) findViewById(R.id.pic_view_get);
        mGetAnimView = (ImageView) findViewById(R.id.pic_view_get_anim);
        mSmallGetBtn = (TextView) findViewById(R.id.pic_view_btn_claim);

        mImageView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mRotateView.setOnClickListener(this);
    }

    protected void initData() {
        Intent intent = getIntent();
        // A missing id becomes 0; the image-only overload of gotoPicViewActivity passes 0 and a
        // null token.
        mQuestion.setId(intent.getIntExtra(FIELD_QID, 0));
        mQuestion.setToken(intent.getStringExtra(FIELD_QTOKEN));
        mQuestion.setImageUrl(intent.getStringExtra(FIELD_URL));
        mQuestion.setIsGet(intent.getBooleanExtra(FIELD_GOT, false));
        mQuestion.setIsVoice(intent.getBooleanExtra(FIELD_NEED_VOICE, false));
        mQuestion.setIsAppoint(intent.getBooleanExtra(FIELD_APPOINT, false));

        mGetFlag = intent.getBooleanExtra(FIELD_FLAG_GET, true);
        mIsHard = intent.getBooleanExtra(FIELD_IS_HARD, false);

        // Runs on every launch, including image-only launches, where the token is null.
        DayiWorkshopApplication.apiCenter.reportViewQuestion(mQuestion.getToken());

        mImageLoader.displayImage(mQuestion.getImageUrl(), mImageView);
        // With claiming off, both claim controls are hidden and no refresh receiver is registered.
        if (!mGetFlag) {
            mGetLayout.setVisibility(View.GONE);
            mSmallGetBtn.setVisibility(View.GONE);
        } else {
            registerRefreshQuestionDetail();

            mSmallGetBtn.setVisibility(View.VISIBLE);
            mGetLayout.setVisibility(View.VISIBLE);
            displayInfo();
        }
    }

    /**
     * Picks one of four states from isGet and mIsHard. For example, a question that is not yet
     * claimed and not hard gets the large button, showing the appointment image when isAppoint is
     * set and the claim image with a spinner otherwise. Each branch sets the visibility of both
     * controls, so the method gives the right result when it runs again after a refresh.
     */
    final void displayInfo() {
        if (mQuestion.isGet()) {
            mSmallGetBtn.setVisibility(View.GONE);
            if (mIsHard) {
                mGetLayout.setVisibility(View.GONE);
            } else {
                mGetLayout.setVisibility(View.VISIBLE);
                mGetView.setImageResource(R.drawable.question_btn_claimed);
                // Removing the listener stops taps on the "claimed" image from reaching the claim
                // branch of onClick.
                mGetView.setOnClickListener(null);
                mGetAnimView.setVisibility(View.GONE);
            }
        } else {
            if (mIsHard) {
                mGetLayout.setVisibility(View.GONE);
                mSmallGetBtn.setVisibility(View.VISIBLE);
                mSmallGetBtn.setOnClickListener(this);
            } else {
                mGetLayout.setVisibility(View.VISIBLE);
                mSmallGetBtn.setVisibility(View.GONE);
                mGetView.setOnClickListener(this);
                if (mQuestion.isAppoint()) {
                    mGetView.setImageResource(R.drawable.question_btn_appoint);
                    mGetAnimView.setVisibility(View.GONE);
                } else {
                    mGetView.setImageResource(R.drawable.question_btn_claim);
                    mGetAnimView.setVisibility(View.VISIBLE);
                    // Spins about the view's own center, one full turn every 1000 ms, with no end
                    // and at constant speed.
                    RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(1000);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setInterpolator(new LinearInterpolator());
                    mGetAnimView.startAnimation(anim);
                }
            }
        }
    }

    private void registerRefreshQuestionDetail() {
        mRefreshReceiver = new RefreshQuestionDetailReceiver();
        IntentFilter filter = new IntentFilter("action_refresh_question_detail");
        registerReceiver(mRefreshReceiver, filter);
    }

    private void getQuestionDetail() {
        // The detail reply returns as MSG_UPDATE; the MSG_NONE code has no handler case.
        DayiWorkshopApplication.apiCenter.getQuestionDetail(mQuestion.getId(), mQuestion.getToken(), mHandler, MSG_UPDATE, MSG_NONE);
    }

    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every reply hides the progress dialog first, including replies to requests that
            // never showed one.
            CustomProgressDialog.hideProgressDialog();

            switch (msg.what) {
                case MSG_SUCCESS: {
                    ToastUtil.show("认领成功！");
                    QuestionDetailActivity.gotoActivity(PicViewActivity.this, mQuestion.getId(), mQuestion.getToken(), QuestionDetailActivity.ENTRY_DETAIL);
                }
                break;

                case MSG_NEED_UPDATE_INFO: {
                    // The notice window gets mHandler and MSG_FAIL, so failures from that window
                    // return through the MSG_FAIL case below.
                    QuestionUtil.popNoticeWindow(PicViewActivity.this, mParentLayout, mHandler, MSG_FAIL, msg.obj);
                }
                break;

                case MSG_FAIL: {
                    String errText = (String) msg.obj;
                    // An empty or null message gives the bare failure text; otherwise the server's
                    // text is appended after a colon.
                    ToastUtil.show(TextUtils.isEmpty(errText) ? "认领失败" : "认领失败：" + errText);
                }
                break;

                case MSG_UPDATE: {
                    // Expects a map whose "question" entry is a QuestionModel.
                    Map<String, ?> content = (Map<String, ?>) msg.obj;
                    mQuestion = (QuestionModel) content.get("question");
                    displayInfo();
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        // Tapping the image closes the viewer, just as the back button does.
        if (v == mBackView || v == mImageView) {
            finish();
        } else if (v == mRotateView) {
            rotateImage();
        } else if (v == mGetView || v == mSmallGetBtn) {
            claimQuestion();
        }
    }

    /**
     * Each tap builds a new bitmap from the one currently shown, turned 90 degrees clockwise, so
     * the turns add up: 90, 180, 270, then back to 0. If the image has not loaded or is not a
     * BitmapDrawable, the exception is swallowed and the view is left as it was. The Error catch
     * also absorbs allocation failures from createBitmap.
     */
    private void rotateImage() {
        try{
            BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
            Bitmap bmp = drawable.getBitmap();
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            mImageView.setImageBitmap(bmp);
        }
        catch (Exception e){
        }
        catch (Error err){
        }
    }

    private void claimQuestion() {
        // The panel reports the user's choice back through onSelectTime on this activity; the
        // question's voice flag is forwarded to it.
        mQuestionUtil.displayQuestionTimePanel(this, mImageView, mQuestion.isVoice(), this);
    }

    @Override
    public void onSelectTime(int money) {
        CustomProgressDialog.showProgressDialog(this, true, "正在认领");
        // The two zero arguments are fixed. The three reply codes lead to success, failure and the
        // notice window in mHandler.
        DayiWorkshopApplication.apiCenter.claimQuestion(mQuestion.getId(), mQuestion.getToken(), 0, 0, money,
                mHandler, MSG_SUCCESS, MSG_FAIL, MSG_NEED_UPDATE_INFO);
    }

    /**
     * Does nothing when activity is null. The value of flag becomes FIELD_FLAG_GET, which decides
     * whether claiming is possible.
     */
    public static void gotoPicViewActivity(Activity activity, int questionId, String questionToken,
                                           String imageUrl, boolean flag, boolean isHard, boolean hasGot, boolean isAppoint,
                                           boolean needVoice) {
        if (activity != null) {
            Intent intent = new Intent(activity, PicViewActivity.class);
            intent.putExtra(FIELD_QID, questionId);
            intent.putExtra(FIELD_QTOKEN, questionToken);
            intent.putExtra(FIELD_URL, imageUrl);
            intent.putExtra(FIELD_GOT, hasGot);
            intent.putExtra(FIELD_APPOINT, isAppoint);
            intent.putExtra(FIELD_FLAG_GET, flag);
            intent.putExtra(FIELD_IS_HARD, isHard);
            intent.putExtra(FIELD_NEED_VOICE, needVoice);

            activity.startActivity(intent);
        }
    }

    public static void gotoPicViewActivity(Activity activity, String imageUrl) {
        // Image-only entry: flag is false, so the claim controls and the refresh receiver are both
        // off.
        gotoPicViewActivity(activity, 0, null, imageUrl, false, false, false
                , false, false);
    }

    class RefreshQuestionDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast matches on the same id, or on a non-empty token equal to ours. A
            // broadcast without qid reads as 0 and matches by id only if this question's id is
            // also 0.
            int qid = intent.getIntExtra(FIELD_QID, 0);
            String qToken = intent.getStringExtra(FIELD_QTOKEN);

            if (mQuestion != null) {
                if (mQuestion.getId() == qid
                        || (!TextUtils.isEmpty(qToken) && qToken.equals(mQuestion.getToken()))) {
                    getQuestionDetail();
                }
            }
        }
    }
}
