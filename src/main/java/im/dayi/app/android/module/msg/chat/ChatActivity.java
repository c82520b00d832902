/*
 * Shows one chat conversation in a RongIM conversation fragment, driven by the URI in the
 * launching intent. If the RongIM instance or its client is missing, onCreate shows a progress
 * dialog and starts a connection instead of loading. This activity implements the connect
 * listener: on success it hides the dialog and loads the conversation, and on either failure it
 * hides the dialog and shows a toast. loadConversation sets the title, attaches the fragment and
 * wires the menu button that opens the chat partner's student profile.
 */
package im.dayi.app.android.module.msg.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.IMUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockIconActionbarActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;

/**
 * 会话Activity
 */

public class ChatActivity extends BaseSherlockIconActionbarActivity implements IMUtils.ImConnectListener {

    /**
     * Set only from the targetId query parameter of a non-customer-service URI; it stays null
     * otherwise, and the menu click resolves a student id from it.
     */
    private String mTargetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_frag);

        // Both the instance and its client must exist before the fragment is attached; otherwise
        // loading waits for onConnectSuccess.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            loadConversation();
        } else {
            Logger.d("DYJ", "ChatActivity onCreate: reconnect RongIM.");
            CustomProgressDialog.showProgressDialog(this, true, "正在连接");
            IMUtils.connectRongIMServer(this,null);
        }
    }

    private void loadConversation() {
        Intent intent = getIntent();
        Uri uri = getIntent().getData();
        if (uri != null) {
            // Customer service chats get a fixed title and skip the targetId lookup, so mTargetId
            // stays null for them.
            if (intent.getData().toString().contains("customer_service")) {
                setAbTitle("客服咨询");
            } else {
                mTargetId = uri.getQueryParameter("targetId");
                String targetName = IMUtils.getUserInfo(mTargetId).getName();
                // Title fallback order is the looked-up user name, then the title query parameter,
                // then the raw target id; with no known name and no title the bar shows the id.
                if (TextUtils.isEmpty(targetName)) {
                    String title = uri.getQueryParameter("title");
                    if (!TextUtils.isEmpty(title)) {
                        setAbTitle(title);
                    } else {
                        setAbTitle(mTargetId);
                    }
                } else {
                    setAbTitle(targetName);
                }
            }
        }

        ConversationFragment fragment = new ConversationFragment();
        // The fragment gets the same URI, which may be null here.
        fragment.setUri(uri);
        // loadConversation can also run from the connect callback after state is saved, where a
        // plain commit would throw IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.chat_new_frame, fragment).commitAllowingStateLoss();

        setAbMenuImageResource(R.drawable.im_icon_user);
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int studentId = IMUtils.resolveStudentId(mTargetId);
                // Non-positive ids do nothing, so the button is inert when no student matches.
                if (studentId > 0) {
                    StudentInfoActivity.gotoStudentInfoActivity(ChatActivity.this, studentId, 2);
                }
            }
        });
    }

    @Override
    public void onGetTokenFail(String errorInfo) {
        CustomProgressDialog.hideProgressDialog();
        // The server's error text is shown when present, otherwise a generic retry message;
        // onConnectFail uses the same wording.
        ToastUtil.show((!TextUtils.isEmpty(errorInfo)) ? ("连接失败：" + errorInfo) : "连接失败，请稍后再试...");
    }

    @Override
    public void onConnectSuccess() {
        CustomProgressDialog.hideProgressDialog();
        Logger.d("DYJ", "ChatActivity Connect Success.");
        loadConversation();
    }

    @Override
    public void onConnectFail(String errorInfo) {
        CustomProgressDialog.hideProgressDialog();
        ToastUtil.show((!TextUtils.isEmpty(errorInfo)) ? ("连接失败：" + errorInfo) : "连接失败，请稍后再试...");
    }
}
