package im.dayi.app.android.module.question.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.FloatingWindowHelper;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.ViewUtils;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.android.manager.event.AudioAnswerEvent;
import im.dayi.app.android.manager.event.AvTimerEvent;
import im.dayi.app.android.model.ConversationModel;
import im.dayi.app.android.model.EvaluationModel;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.QuestionUtil;
import im.dayi.app.android.module.question.answer.AnswerActivity;
import im.dayi.app.android.module.question.answer.AudioAnswerWindow;
import im.dayi.app.android.module.question.av.AvPopWindow;
import im.dayi.app.android.module.question.av.RefuseInviteActivity;
import im.dayi.app.android.module.question.keypoint.ChooseKpActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionDetailActivity extends BaseSherlockActionbarActivity implements QuestionUtil.SelectTimeCallback {
    public static final String FIELD_QID = "qid";
    public static final String FIELD_QTOKEN = "qtoken";
    public static final String FIELD_ENTRY = "entry"; //进入问题详情界面的入口
    public static final String FIELD_IS_HARD = "is_hard";

    public static final int ENTRY_DETAIL = 1; //普通入口
    public static final int ENTRY_AV = 2; //语音入口

    private int mEntry = ENTRY_DETAIL;

    RelativeLayout mParentLayout; //parent
    ListView mConversationListView; //问答list
    private ConversationListAdapter mConversationListAdapter;
    private RefreshQuestionDetailReceiver mRefreshReceiver;

    QuestionUtil mQuestionUtil;

    private TextView mTypeView;
    private TextView mPriceView;
    private TextView mPriceRewardView;
    private TextView mPointView;
    private LinearLayout mBottomLayout;
    private RelativeLayout mClaimLayout;
    private ImageView mInvalidBtn;
    private RelativeLayout mClaimBtnLayout;
    private ImageView mClaimBtn;
    private ImageView mClaimAnimView;
    private ImageView mRefuseBtn;
    private TextView mSmallClaimBtn;
    private RelativeLayout mSingleBtnLayout;
    private TextView mSingleBtn;
    private RelativeLayout mDoubleBtnLayout;
    private RelativeLayout mDouble1Btn;
    private TextView mDouble1BtnTextView;
    private RelativeLayout mDouble2Btn;
    private TextView mDouble2BtnTextView;
    private AvPopWindow mAVWindow;

    private final int OPE_COUNT_EXPLAIN = 0;
    private final int OPE_COUNT_SINGLE_BTN = 1;
    private final int OPE_COUNT_DOUBLE_BTN = 2;
    private final int OPE_COUNT_CLAIM = 3;
    private RelativeLayout mBottomInfoLayout; //info布局
    private TextView mBottomInfoView; //info
    private View mEvaluateLayout; //问题评论布局
    private TextView mEvaluateTimeView;
    private ImageView mEvaluateStarView;
    private TextView mEvaluateComplainBtn;
    private TextView mEvaluateTextView;
    private LinearLayout mEvaluateReplyLayout;
    private TextView mEvaluateReplyTimeView;
    private TextView mEvaluateReplyTextView;
    private View mEvaluateComplainStatusLayout;
    private TextView mEvaluateComplainStatusView;
    private TextView mEvaluateComplainContentView;

    private final int REQUESTCODE_REFUSE_APPOINT = 101;
    private final int REQUESTCODE_REPLY_EVALUATION = 102;
    private final int REQUESTCODE_ANSWER = 103;
    private final int REQUESTCODE_CHOOSE_KEYPOINT = 104;

    QuestionModel mQuestion; //question
    private QuestionModel mTempQuestion; //临时question,用于获取question detail
    List<ConversationModel> mConversationList; //问答list
    EvaluationModel mEvaluation;
    boolean mIsSupplement = false;
    private boolean mHasFooter;

    private boolean mIsHard = false; //是否为难题
    private AudioAnswerWindow mAudioAnswerWindow;

    //AV
    private AVChatHelper mAVHelper;
    private FloatingWindowHelper mAVWindowHelper;

    // MediaPlayer
    private MediaPlayer mMediaPlayer;

    private final int MSG_DETAIL_SUCCESS = 1;
    private final int MSG_DETAIL_FAIL = 2;
    private final int MSG_SUCCESS_TO_REFRESH = 3;
    private final int MSG_ACCEPT_SUCCESS = 4;
    private final int MSG_INVALID_SUCCESS = 5;
    private final int MSG_INVALID_FAIL = 6;
    private final int MSG_REFUSE_SUCCESS = 7;
    private final int MSG_REFUSE_FAIL = 8;
    private final int MSG_FAIL = -11;
    private final int MSG_NEED_UPDATE_INFO = 40;
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
            case MSG_DETAIL_SUCCESS:
                @SuppressWarnings("unchecked")
                Map<String, Object> info = (Map<String, Object>) msg.obj;
                mQuestion = (QuestionModel) info.get("question");
                mIsSupplement = (Boolean) info.get("isSupplement");
                mConversationList = (List<ConversationModel>) info.get("conversationList");
                mEvaluation = (EvaluationModel) info.get("evaluation");

                setQuestionDisplay();
                break;

            case MSG_DETAIL_FAIL:
                showFailText(msg, "获取问题详情失败");
                break;

            case MSG_SUCCESS_TO_REFRESH:
                ToastUtil.show("操作成功！");
                getQuestionDetail();
                break;

            case MSG_ACCEPT_SUCCESS:
                ToastUtil.show(mQuestion.isTemplate() ? "请主动了解学生状况，针对具体情况回答" : "认领成功！", Toast.LENGTH_LONG);
                getQuestionDetail();
                break;

            case MSG_INVALID_SUCCESS:
                ToastUtil.show("已将问题置为无效！");
                finish();
                break;

            case MSG_INVALID_FAIL:
                showFailText(msg, "操作失败");
                break;

            case MSG_REFUSE_SUCCESS:
                ToastUtil.show("拒绝成功！");
                finish();
                break;

            case MSG_REFUSE_FAIL:
                showFailText(msg, "操作失败");
                break;

            case MSG_FAIL:
                showFailText(msg, "操作失败");
                break;

            case MSG_NEED_UPDATE_INFO:
                QuestionUtil.popNoticeWindow(QuestionDetailActivity.this, mParentLayout, mHandler, MSG_FAIL, msg.obj);
                break;
            }
            return false;
        }

    });

    private View.OnClickListener mClaimListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //弹出选择时间的窗口
            mQuestionUtil.displayQuestionTimePanel(QuestionDetailActivity.this, mConversationListView, mQuestion.isVoice(),
                QuestionDetailActivity.this);
        }
    };

    private View.OnClickListener mInvalidListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QuestionUtil.popInvalidReasonWindow(QuestionDetailActivity.this, mParentLayout, mQuestion, mHandler,
                MSG_INVALID_SUCCESS, MSG_INVALID_FAIL);
        }
    };

    private View.OnClickListener mRefuseAppointListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QuestionUtil.popRefuseReasonWindow(QuestionDetailActivity.this, mParentLayout, mQuestion, mHandler,
                MSG_REFUSE_SUCCESS, MSG_REFUSE_FAIL);
        }
    };

    private View.OnClickListener mRefusePushListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mQuestion != null) {
                PopupHelper.popGeneralAlertWindow(QuestionDetailActivity.this, mParentLayout, null, "真的要拒绝吗？", "取消", null,
                    "确认", new PopupHelper.TriggerCallback() {

                        @Override
                        public void onTrigger() {
                            CustomProgressDialog.showProgressDialog(QuestionDetailActivity.this, false, "正在请求");

                            DayiWorkshopApplication.apiCenter.refusePushQuestion(-1, null, mQuestion, mHandler, MSG_REFUSE_SUCCESS,
                                MSG_REFUSE_FAIL);
                        }
                    }, null, true);
            }
        }
    };

    private View.OnClickListener mAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mQuestion != null) {
                if (mQuestion.getType() == 1 && mQuestion.isMustAnswerWithAudio()) {
                    popAudioAnswerWindow();
                } else {
                    AnswerActivity.gotoActivity(QuestionDetailActivity.this, mQuestion.getId(), mQuestion.getType(),
                        mQuestion.getSubjectId(), mIsSupplement, mQuestion.isTemplate(), REQUESTCODE_ANSWER);
                }
            }
        }
    };

    private View.OnClickListener mEvaluateComplainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ComplainEvaluationActivity.gotoActivity(QuestionDetailActivity.this, mQuestion.getToken(), (ArrayList)
                    mQuestion.getComplainReasons());
        }
    };

    private View.OnClickListener mGiveupAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mQuestion != null) {
                new AlertDialog.Builder(QuestionDetailActivity.this).setTitle("放弃作答").setMessage("确认要放弃作答此题吗？每天不能放弃超过3个题目")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CustomProgressDialog.showProgressDialog(QuestionDetailActivity.this, false, "正在操作");
                            DayiWorkshopApplication.apiCenter.giveupAnswer(mQuestion.getId(), mHandler, MSG_SUCCESS_TO_REFRESH,
                                MSG_FAIL);
                        }
                    }).setNegativeButton("否", null).create().show();
            }
        }
    };

    private View.OnClickListener mReanswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mQuestion != null) {
                PopupHelper.popGeneralAlertWindow(QuestionDetailActivity.this, mParentLayout, null, "确定重新作答该问题吗?", "否", null, "是",
                    new PopupHelper.TriggerCallback() {
                        @Override
                        public void onTrigger() {
                            CustomProgressDialog.showProgressDialog(QuestionDetailActivity.this, false, "正在操作");
                            DayiWorkshopApplication.apiCenter.reAnswer(mQuestion.getId(), 1, mHandler, MSG_SUCCESS_TO_REFRESH, MSG_FAIL);
                        }
                    }, null, true);
            }
        }
    };

    private View.OnClickListener mReplyEvaluateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mQuestion != null) {
                ResponseEvaluationActivity.gotoActivity(QuestionDetailActivity.this, mQuestion.getId(), REQUESTCODE_REPLY_EVALUATION);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_detail);
        EventBus.getDefault().register(this);
        initView();
        initData();
    }

    private void initView() {
        setAbTitle("问题详情");
        mParentLayout = (RelativeLayout) findViewById(R.id.question_detail_parent);
        mTypeView = (TextView) findViewById(R.id.question_detail_type);
        mPriceView = (TextView) findViewById(R.id.question_detail_price);
        mPriceRewardView = (TextView) findViewById(R.id.question_detail_platform_price);
        mPointView = (TextView) findViewById(R.id.question_detail_point);
        mConversationListView = (ListView) findViewById(R.id.question_detail_list);
        mBottomLayout = (LinearLayout) findViewById(R.id.question_detail_bottom_layout);

        //认领layout
        mClaimLayout = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_claim);
        mInvalidBtn = (ImageView) findViewById(R.id.question_detail_btn_invalid);
        mClaimBtnLayout = (RelativeLayout) findViewById(R.id.question_detail_btn_claim_layout);
        mClaimBtn = (ImageView) findViewById(R.id.question_detail_btn_claim);
        mClaimAnimView = (ImageView) findViewById(R.id.question_detail_btn_claim_anim);
        mRefuseBtn = (ImageView) findViewById(R.id.question_detail_btn_refuse);
        mSmallClaimBtn = (TextView) findViewById(R.id.question_detail_btn_claim_small);
        mSingleBtnLayout = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_singlebtn);
        mSingleBtn = (TextView) findViewById(R.id.question_detail_ope_layout_singlebtn_btn);
        mDoubleBtnLayout = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_doublebtn);
        mDouble1Btn = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_doublebtn_btn1);
        mDouble1BtnTextView = (TextView) findViewById(R.id.question_detail_ope_layout_doublebtn_btn1_text);
        mDouble2Btn = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_doublebtn_btn2);
        mDouble2BtnTextView = (TextView) findViewById(R.id.question_detail_ope_layout_doublebtn_btn2_text);
        mBottomInfoLayout = (RelativeLayout) findViewById(R.id.question_detail_ope_layout_infolayout);
        mBottomInfoView = (TextView) findViewById(R.id.question_detail_ope_layout_infolayout_info);

        //评论部分
        mEvaluateLayout = LayoutInflater.from(this).inflate(R.layout.question_evaluation, null);
        mEvaluateTimeView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_time);
        mEvaluateStarView = (ImageView) mEvaluateLayout.findViewById(R.id.question_evaluate_star);
        mEvaluateComplainBtn = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_complain);
        mEvaluateTextView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_text);
        mEvaluateReplyLayout = (LinearLayout) mEvaluateLayout.findViewById(R.id.question_evaluate_reply_layout);
        mEvaluateReplyTimeView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_reply_time);
        mEvaluateReplyTextView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_reply_text);
        mEvaluateComplainStatusLayout = mEvaluateLayout.findViewById(R.id.question_evaluate_complain_status_layout);
        mEvaluateComplainStatusView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_complain_status_view);
        mEvaluateComplainContentView = (TextView) mEvaluateLayout.findViewById(R.id.question_evaluate_complain_reason_view);
        mEvaluateComplainBtn.setOnClickListener(mEvaluateComplainListener);
    }

    private void initData() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mQuestionUtil = new QuestionUtil();
        if (Build.VERSION.SDK_INT >= 14) {
            mAVHelper = AVChatHelper.getInstance();
            mAVWindowHelper = FloatingWindowHelper.getInstance();
        }

        registerRefreshQuestionDetail();

        Intent intent = getIntent();
        mQuestion = new QuestionModel(intent.getIntExtra(FIELD_QID, -1));
        mQuestion.setToken(intent.getStringExtra(FIELD_QTOKEN));
        mTempQuestion = new QuestionModel();
        mTempQuestion.setId(mQuestion.getId());
        mTempQuestion.setToken(mQuestion.getToken());
        mEntry = intent.getIntExtra(FIELD_ENTRY, ENTRY_DETAIL);
        mIsHard = intent.getBooleanExtra("is_hard", false);

        DayiWorkshopApplication.apiCenter.reportViewQuestion(mQuestion.getToken()); //上报已读
        getQuestionDetail();
        if (mEntry == ENTRY_AV && Build.VERSION.SDK_INT >= 14) {
            displayAvWindow();
        }
    }

    @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void displayAvWindow() {
        if (mAVWindow == null) {
            mAVWindow = new AvPopWindow(this, mParentLayout);
        } else {
            mAVWindow.updateWindowDisplay();
        }

        mParentLayout.post(new Runnable() {
            @Override
            public void run() {
                mAVWindow.showAtLocation(mParentLayout, Gravity.CENTER, 0, 0);
                mAVWindowHelper.hideFloatingWindow();
                mAVWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mAVHelper.toggleAVChatFloatingView(QuestionDetailActivity.this, false);
                    }
                });
            }
        });
    }

    final void getQuestionDetail() {
        CustomProgressDialog.showProgressDialog(this, true, "获取数据");
        DayiWorkshopApplication.apiCenter.getQuestionDetail(mTempQuestion.getId(), mTempQuestion.getToken(), mHandler, MSG_DETAIL_SUCCESS,
            MSG_DETAIL_FAIL);
    }

    final void setQuestionDisplay() {
        if (mQuestion != null) {
            setAbTitle(mQuestion.getSubjectName() + "【题号：" + mQuestion.getId() + "】");
            mPriceView.setText(mQuestion.getPriceStr() + "元");
            mPriceRewardView.setVisibility(mQuestion.getPlatformPrice() > 0 ? View.VISIBLE : View.GONE);
            mPointView.setText(mQuestion.getPoint() + "积分");
            mTypeView.setText((mQuestion.getType() == 1) ? "只给思路" : "要给详解");
            mConversationListView.setAdapter(null);

            //评论部分显示
            if (mEvaluation == null || !mEvaluation.hasContent()) {
                if (mHasFooter) {
                    mConversationListView.removeFooterView(mEvaluateLayout);
                    mHasFooter = false;
                }
            } else {
                mEvaluateTimeView.setText(mEvaluation.getEvaluateTime());
                displayEvaluateStarView(mEvaluation.getScore());
                mEvaluateTextView.setText(mEvaluation.getEvaluateText());

                if (mQuestion.isCanComplain()) {
                    mEvaluateComplainBtn.setVisibility(View.VISIBLE);
                } else {
                    mEvaluateComplainBtn.setVisibility(View.GONE);
                }
                if (mEvaluation.hasReply()) {
                    mEvaluateReplyLayout.setVisibility(View.VISIBLE);
                    mEvaluateReplyTimeView.setText(mEvaluation.getResponseTime());
                    mEvaluateReplyTextView.setText(mEvaluation.getResponseText());
                } else {
                    mEvaluateReplyLayout.setVisibility(View.GONE);
                }

                if (mQuestion.isComplaint()) {
                    mEvaluateComplainStatusLayout.setVisibility(View.VISIBLE);
                    mEvaluateComplainContentView.setText("申诉原因: " + mQuestion.getComplainContent());
                    mEvaluateComplainStatusView.setText(mQuestion.getComplainStatusStr());
                } else {
                    mEvaluateComplainStatusLayout.setVisibility(View.GONE);
                }

                if (!mHasFooter) {
                    mConversationListView.addFooterView(mEvaluateLayout);
                    mHasFooter = true;
                }
            }

            mConversationListAdapter = new ConversationListAdapter(this, mConversationList, mQuestion, mMediaPlayer);
            mConversationListView.setAdapter(mConversationListAdapter);

            //初始化按钮
            mBottomLayout.setVisibility(View.VISIBLE);
            if (mQuestion.isCanClaim()) {
                displayClaimOpe();
            } else if (mQuestion.isCanAnswer() && mQuestion.isCanRefuseAnswer()) {
                displayAnswerDoubleOpe(); //需要放弃作答的doubleLayoutOpe
            } else if (mQuestion.isCanAnswer()) {
                displayAnswerOpe();
            } else if (mQuestion.isCanResponseEvaluate()) {
                displayReplyEvaluateOpe();
            } else if (mQuestion.isCanReanswer()) {
                displayReanswerOpe();
            } else {
                displayExplainOpe();
            }
        }
    }

    private void displayClaimOpe() {
        displayBottomOpeLayout(OPE_COUNT_CLAIM);

        mClaimBtn.setOnClickListener(mClaimListener);
        mSmallClaimBtn.setOnClickListener(mClaimListener);

        if (mIsHard) {
            mSmallClaimBtn.setVisibility(View.VISIBLE);
            mClaimBtnLayout.setVisibility(View.GONE);
            mRefuseBtn.setVisibility(View.GONE);
            mInvalidBtn.setVisibility(View.GONE);
        } else {
            mSmallClaimBtn.setVisibility(View.GONE);
            mClaimBtnLayout.setVisibility(View.VISIBLE);
            mRefuseBtn.setVisibility(View.VISIBLE);
            mInvalidBtn.setVisibility(View.VISIBLE);

            if (mQuestion.isAddon()) {
                mClaimBtn.setImageResource(R.drawable.question_btn_claim);
                mClaimAnimView.clearAnimation();
                mClaimAnimView.setVisibility(View.GONE);
                mRefuseBtn.setImageResource(R.drawable.question_btn_refuse_disable);
                mRefuseBtn.setOnClickListener(null);
                mInvalidBtn.setImageResource(R.drawable.question_btn_invalid_disable);
                mInvalidBtn.setOnClickListener(null);
            } else if (mQuestion.isAppoint()) {
                //是指定时的样式
                mClaimBtn.setImageResource(R.drawable.question_btn_appoint);
                mClaimAnimView.clearAnimation();
                mClaimAnimView.setVisibility(View.GONE);
                mRefuseBtn.setImageResource(R.drawable.question_btn_not_appoint);
                mRefuseBtn.setOnClickListener(mRefuseAppointListener); //拒绝
                mInvalidBtn.setImageResource(R.drawable.question_btn_invalid_disable);
                mInvalidBtn.setOnClickListener(null);
            } else {
                //非指定时的样式
                mClaimBtn.setImageResource(R.drawable.question_btn_claim);
                mClaimAnimView.setVisibility(View.VISIBLE);
                RotateAnimation rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
                rotateAnim.setDuration(1000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setInterpolator(new LinearInterpolator());
                mClaimAnimView.startAnimation(rotateAnim);

                mRefuseBtn.setImageResource(R.drawable.question_btn_refuse);
                mRefuseBtn.setOnClickListener(mRefusePushListener); //拒绝
                mInvalidBtn.setImageResource(R.drawable.question_btn_invalid);
                mInvalidBtn.setOnClickListener(mInvalidListener); //置为无效
            }
        }
    }

    private void displayAnswerDoubleOpe() {
        displayBottomOpeLayout(OPE_COUNT_DOUBLE_BTN);

        displayOpeBtn(mDouble1BtnTextView, getString(R.string.question_detail_answer), R.drawable.question_ope_answer);
        displayOpeBtn(mDouble2BtnTextView, getString(R.string.question_detail_giveup), R.drawable.question_ope_giveup);

        mDouble1Btn.setOnClickListener(mAnswerListener);
        mDouble2Btn.setOnClickListener(mGiveupAnswerListener);
    }

    private void displayAnswerOpe() {
        displayBottomOpeLayout(OPE_COUNT_SINGLE_BTN);

        displayOpeBtn(mSingleBtn, getString(R.string.question_detail_answer), R.drawable.question_ope_answer);
        mSingleBtnLayout.setOnClickListener(mAnswerListener);
    }

    private void displayReanswerOpe() {
        displayBottomOpeLayout(OPE_COUNT_SINGLE_BTN);

        displayOpeBtn(mSingleBtn, getString(R.string.question_detail_reanswer), R.drawable.question_ope_reanswer);
        mSingleBtnLayout.setOnClickListener(mReanswerListener);
    }

    private void displayReplyEvaluateOpe() {
        displayBottomOpeLayout(OPE_COUNT_SINGLE_BTN);

        displayOpeBtn(mSingleBtn, getString(R.string.question_detail_evaluate_reply), R.drawable.question_ope_reply);
        mSingleBtnLayout.setOnClickListener(mReplyEvaluateListener);
    }

    @Override
    public void onSelectTime(int time) {
        if (mQuestion != null) {
            CustomProgressDialog.showProgressDialog(this, false, "正在认领");
            DayiWorkshopApplication.apiCenter.claimQuestion(mQuestion.getId(), mQuestion.getToken(), 0, 0, time, mHandler,
                MSG_ACCEPT_SUCCESS, MSG_FAIL, MSG_NEED_UPDATE_INFO);
        }
    }

    final void popAudioAnswerWindow() {
        if (mAudioAnswerWindow == null) {
            mAudioAnswerWindow = new AudioAnswerWindow(this, mQuestion.getId(), mQuestion.getSubjectId(), mIsSupplement);
            mAudioAnswerWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAudioAnswerWindow.doCancelAnswer();
                    mAudioAnswerWindow = null;
                }
            });
            
            Window window = mAudioAnswerWindow.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        } else {
            mAudioAnswerWindow.initData();
        }
        
        try {
            mAudioAnswerWindow.show();
        } catch (Throwable e) {
            AnswerActivity.gotoActivity(this, mQuestion.getId(), mQuestion.getType(), mQuestion.getSubjectId(), mIsSupplement,
                    mQuestion.isTemplate(), REQUESTCODE_ANSWER);
        }

    }

    private void displayExplainOpe() {
        displayBottomOpeLayout(OPE_COUNT_EXPLAIN);

        if (mQuestion != null) {
            mBottomInfoView.setText(mQuestion.getExplain());
        }
    }

    private void displayBottomOpeLayout(int infoCount) {
        mBottomInfoLayout.setVisibility(infoCount == OPE_COUNT_EXPLAIN ? View.VISIBLE : View.GONE);
        mSingleBtnLayout.setVisibility(infoCount == OPE_COUNT_SINGLE_BTN ? View.VISIBLE : View.GONE);
        mDoubleBtnLayout.setVisibility(infoCount == OPE_COUNT_DOUBLE_BTN ? View.VISIBLE : View.GONE);
        mClaimLayout.setVisibility(infoCount == OPE_COUNT_CLAIM ? View.VISIBLE : View.GONE);
    }

    private void displayEvaluateStarView(int score) {
        if (score >= 5) {
            mEvaluateStarView.setImageResource(R.drawable.question_star_5);
        } else if (score == 4) {
            mEvaluateStarView.setImageResource(R.drawable.question_star_4);
        } else if (score == 3) {
            mEvaluateStarView.setImageResource(R.drawable.question_star_3);
        } else if (score == 2) {
            mEvaluateStarView.setImageResource(R.drawable.question_star_2);
        } else {
            mEvaluateStarView.setImageResource(R.drawable.question_star_1);
        }
    }

    private void displayOpeBtn(TextView view, String text, int resId) {
        view.setText(text);
        view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        view.setCompoundDrawablePadding(18);
    }

    private void registerRefreshQuestionDetail() {
        mRefreshReceiver = new RefreshQuestionDetailReceiver();
        IntentFilter filter = new IntentFilter("action_refresh_question_detail");
        registerReceiver(mRefreshReceiver, filter);
    }

    public void onEvent(final AudioAnswerEvent event) {
        switch (event.getAction()) {
        case 1:
            if (mAudioAnswerWindow != null && mAudioAnswerWindow.isShowing()) {
                mAudioAnswerWindow.dismiss();
            }
            getQuestionDetail();
            break;

        case 3:
            if (mAudioAnswerWindow != null && mAudioAnswerWindow.isShowing()) {
                mAudioAnswerWindow.dismiss();
            }
            break;

        case 2:
            Intent intent = new Intent(this, ChooseKpActivity.class);
            startActivityForResult(intent, REQUESTCODE_CHOOSE_KEYPOINT);
            break;
        }
    }

    @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onEvent(AvTimerEvent event) {
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        switch (event.getCategory()) {
        case AvTimerEvent.CAT_TIMER_TICK:
            if (mAVWindow != null && mAVWindow.isShowing()) {
                //单位：秒
                mAVWindow.updateTime((int) (event.getExtraData() / 1000));
            }
            break;
        }
    }

    @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onEventMainThread(AVChatEvent event) {
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }

        switch (event.getType()) {
        case AVChatEvent.TYPE_INVITED:
        case AVChatEvent.TYPE_SHOW_AV_QUESTION:
            int qid = event.getIntData("qid");

            if (qid > 0 && (mQuestion == null || mQuestion.getId() != qid)) {
                mTempQuestion = new QuestionModel(qid);
                getQuestionDetail();
            }

            displayAvWindow();
            break;

        case AVChatEvent.TYPE_INVITE_TO_REJECT:
            Logger.d("DYJ", "QuestionDetailActivity INVITE_TO_REJECT: " + (mQuestion == null));
            if (mQuestion != null) {
                RefuseInviteActivity.gotoActivity(QuestionDetailActivity.this, mQuestion.getId(), mQuestion.getSubjectName());
            }
            break;

        case AVChatEvent.TYPE_INVITE_CANCELED:
            ViewUtils.dismissPopupWindow(mAVWindow);
            FloatingWindowHelper.getInstance().hideFloatingWindow();
            ToastUtil.show("学生已拒绝语音邀请");
            break;

        case AVChatEvent.TYPE_CANCEL_AV:
            ViewUtils.dismissPopupWindow(mAVWindow);
            FloatingWindowHelper.getInstance().hideFloatingWindow();
            String aborted = event.getStringData("reason");
            if (!TextUtils.isEmpty(aborted)) {
                ToastUtil.show(aborted);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUESTCODE_CHOOSE_KEYPOINT:
                if (mAudioAnswerWindow != null) {
                    mAudioAnswerWindow.onKeypointSelected(data);
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getQuestionDetail();
        if (mAudioAnswerWindow != null) {
            mAudioAnswerWindow.onActivityRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 14) {
            //从其他界面跳转回来，需要判断是否直接隐藏悬浮窗
            mAVHelper.toggleAVChatFloatingView(this, mAVWindow != null && mAVWindow.isShowing());
        }
    }

    public static void gotoActivity(Activity activity, int qid, String qToken, int entry) {
        gotoActivity(activity, qid, qToken, false, entry);
    }

    public static void gotoActivity(Activity activity, int qid, String qToken, boolean isHard, int entry) {
        if (activity != null) {
            Intent intent = new Intent(activity, QuestionDetailActivity.class);
            intent.putExtra(FIELD_QID, qid);
            intent.putExtra(FIELD_QTOKEN, qToken);
            intent.putExtra(FIELD_ENTRY, entry);
            intent.putExtra("is_hard", isHard);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        if (mConversationListAdapter != null) {
            mConversationListAdapter.clearMediaPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        if (mAudioAnswerWindow != null && mAudioAnswerWindow.isShowing()) {
            mAudioAnswerWindow.cancelAnswer();
        } else if (mAVWindow != null && mAVWindow.isShowing()) {
            ViewUtils.dismissPopupWindow(mAVWindow);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRefreshReceiver != null) {
            unregisterReceiver(mRefreshReceiver);
        }
        EventBus.getDefault().unregister(this);

        if (mAudioAnswerWindow != null) {
            mAudioAnswerWindow.releaseMediaPlayer();
        }
    }

    class RefreshQuestionDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int qid = intent.getIntExtra(FIELD_QID, 0);
            String qToken = intent.getStringExtra(FIELD_QTOKEN);

            if (mQuestion != null && (mQuestion.getId() == qid || (!TextUtils.isEmpty(qToken) && qToken.equals(mQuestion.getToken())))) {
                getQuestionDetail();
            }
        }
    }
}
