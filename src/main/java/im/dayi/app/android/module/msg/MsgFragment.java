package im.dayi.app.android.module.msg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.MsgUtil;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.module.web.WebActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class MsgFragment extends SherlockFragment implements View.OnClickListener, IMUtils.ImConnectListener {

    private MsgUtil           mMsgUtil;
    
    private RelativeLayout    mMsgLayout;
    private TextView          mMsgCountView;
    private RelativeLayout    mChatLayout;
    private TextView          mChatCountView;
    private RelativeLayout    mSystemLayout;
    private TextView          mSystemCountView;
    
    private final int         MSG_IM_SUCCESS    = 101;
    private final int         MSG_IM_FAIL       = 102;
    private final int         MSG_UPDATE_COUNT  = 103;
    
    private Handler mHandler = new Handler(msg -> {
        CustomProgressDialog.hideProgressDialog();
        switch (msg.what) {
        case MSG_IM_SUCCESS:
            startConversationListActivity();
            break;
        case MSG_IM_FAIL:
            if (getActivity() != null) {
                ToastUtil.show("初始化聊天失败，请稍后再试");
            }
            break;
        case MSG_UPDATE_COUNT:
            updateDiaplay();
            break;
        }
        return false;
    });
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.msg, null);
        mMsgLayout = (RelativeLayout) view.findViewById(R.id.msg_question_layout);
        mMsgCountView = (TextView) view.findViewById(R.id.msg_question_count);
        mChatLayout = (RelativeLayout) view.findViewById(R.id.msg_chat_layout);
        mChatCountView = (TextView) view.findViewById(R.id.msg_chat_count);
        mSystemLayout = (RelativeLayout) view.findViewById(R.id.msg_system_layout);
        mSystemCountView = (TextView) view.findViewById(R.id.msg_system_count);
        mMsgLayout.setOnClickListener(this);
        mChatLayout.setOnClickListener(this);
        mSystemLayout.setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMsgUtil = MsgUtil.getInstance();
        updateDiaplay();
    }

    public void updateDiaplay() {
        int chatCount = IMUtils.getChatUnreadCount();
        int msgCount = mMsgUtil.getAllMsgCount();
        int sysCount = mMsgUtil.getSystemMsgCount();
        setCountViewByCount(mChatCountView, chatCount);
        setCountViewByCount(mMsgCountView, msgCount);
        setCountViewByCount(mSystemCountView, sysCount);
    }
    
    private void setCountViewByCount(TextView countView, int count) {
        if (count > 0) {
            if (count > 99) {
                countView.setText("...");
            } else {
                countView.setText(String.valueOf(count));
            }
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
        if (getActivity() == null) return;
        if (v == mMsgLayout) {
            startActivity(new Intent(getActivity(), MsgListActivity.class));
        } else if (v == mChatLayout) {
            if (DayiWorkshopApplication.isIMOnline) {
                startConversationListActivity();
            } else {
                CustomProgressDialog.showProgressDialog(getActivity(), true, "初始化聊天");
                IMUtils.connectRongIMServer(this, null);
            }
        } else if (v == mSystemLayout) {
            WebActivity.gotoWebActivity(getActivity(), "系统消息", "http://t.tutorapp.example/api/app/sys/notify/");
            mMsgUtil.updateReadMaxSystemMsgId();
        }
    }
    
    private void startConversationListActivity() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("rong://im.dayi.app.android/conversationlist"));
        startActivity(intent);
    }
    
    @Override
    public void onGetTokenFail(String errorMessage) {
        mHandler.sendEmptyMessage(MSG_IM_FAIL);
    }

    @Override
    public void onConnectSuccess() {
        mHandler.sendEmptyMessage(MSG_IM_SUCCESS);
    }

    @Override
    public void onConnectFail(String errorMessage) {
        mHandler.sendEmptyMessage(MSG_IM_FAIL);
    }
    
}
