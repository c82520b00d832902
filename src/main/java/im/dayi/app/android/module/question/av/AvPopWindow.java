package im.dayi.app.android.module.question.av;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.AVChatTimer;
import com.minevia.android.common.avchat.AvChatEventHandler;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.event.AVChatEvent;

/**
 * 问题详情上的语音邀请弹窗：显示学生和规则，可接听、拒绝；接听后可挂断，接通后显示通话时长。
 */
public class AvPopWindow extends PopupWindow implements View.OnClickListener {

    private Activity mActivity;
    private View mParentView;
    private Preferences mPref;
    private AVChatHelper mAVHelper;

    private ImageView mPortraitView;
    private TextView mNameView;
    private TextView mStatusView;
    private TextView mTimeView;
    private TextView mRuleView;
    private View mInviteLayout;
    private TextView mRefuseBtn;
    private TextView mAcceptBtn;
    private TextView mHangupBtn;

    public AvPopWindow(Activity activity, View parent) {
        super(LayoutInflater.from(activity).inflate(R.layout.question_av_pop, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        mActivity = activity;
        mParentView = parent;
        mPref = Preferences.getInstance();
        mAVHelper = AVChatHelper.getInstance();

        View view = getContentView();
        mPortraitView = (ImageView) view.findViewById(R.id.question_av_pop_portrait);
        mNameView = (TextView) view.findViewById(R.id.question_av_pop_name);
        mStatusView = (TextView) view.findViewById(R.id.question_av_pop_status);
        mTimeView = (TextView) view.findViewById(R.id.question_av_pop_time);
        mRuleView = (TextView) view.findViewById(R.id.question_av_pop_rule);
        mInviteLayout = view.findViewById(R.id.question_av_pop_invite_layout);
        mRefuseBtn = (TextView) view.findViewById(R.id.question_av_pop_refuse);
        mAcceptBtn = (TextView) view.findViewById(R.id.question_av_pop_accept);
        mHangupBtn = (TextView) view.findViewById(R.id.question_av_pop_hangup);

        mRefuseBtn.setOnClickListener(this);
        mAcceptBtn.setOnClickListener(this);
        mHangupBtn.setOnClickListener(this);

        updateWindowDisplay();
    }

    /**
     * 按当前邀请和通话状态刷新弹窗。
     */
    public void updateWindowDisplay() {
        mNameView.setText(mPref.getString("pref_current_av_student_name"));
        ImageLoader.getInstance().displayImage(mPref.getString("pref_current_av_student_portrait"), mPortraitView);
        mRuleView.setText(mPref.getString("pref_current_av_rule_content"));

        boolean isAccepted = mAVHelper.isAccepted();
        mInviteLayout.setVisibility(isAccepted ? View.GONE : View.VISIBLE);
        mHangupBtn.setVisibility(isAccepted ? View.VISIBLE : View.GONE);
        if (mAVHelper.getState() == AvChatEventHandler.STATE_CONNECTED) {
            updateTime((int) AVChatTimer.getInstance().getCurrentTimeInSeconds());
        } else {
            mStatusView.setText(isAccepted ? R.string.av_pop_status_connecting : R.string.av_pop_status_invited);
            mTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示通话时长（秒），如 75 显示为 01:15。
     */
    public void updateTime(int seconds) {
        mStatusView.setText(R.string.av_pop_status_connected);
        mTimeView.setVisibility(View.VISIBLE);
        mTimeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onClick(View v) {
        if (v == mAcceptBtn) {
            mAVHelper.acceptAVConnection();
            updateWindowDisplay();
        } else if (v == mRefuseBtn) {
            EventBus.getDefault().post(new AVChatEvent(AVChatEvent.TYPE_INVITE_TO_REJECT));
        } else if (v == mHangupBtn) {
            PopupHelper.popGeneralAlertWindow(mActivity, mParentView, null, "确定挂断语音通话吗？", "取消", null, "挂断",
                    () -> mAVHelper.hangUpAVConnection(), null, true);
        }
    }
}
