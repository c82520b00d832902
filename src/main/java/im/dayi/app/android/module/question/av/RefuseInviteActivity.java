package im.dayi.app.android.module.question.av;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

/**
 * 拒绝语音邀请：填写原因后上报，成功后结束这次通话邀请。
 */
public class RefuseInviteActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
    private static final String FIELD_QID = "qid";
    private static final String FIELD_SUBJECT_NAME = "subject_name";

    private int mQuestionId;
    private EditText mReasonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_refuse_invite);

        setAbTitle("拒绝语音邀请");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("提交");
        setAbMenuOnClickListener(this);

        mQuestionId = getIntent().getIntExtra(FIELD_QID, 0);
        String subjectName = getIntent().getStringExtra(FIELD_SUBJECT_NAME);

        TextView hintView = (TextView) findViewById(R.id.question_refuse_invite_hint);
        hintView.setText(getString(R.string.refuse_invite_hint, TextUtils.isEmpty(subjectName) ? "" : subjectName));
        mReasonView = (EditText) findViewById(R.id.question_refuse_invite_reason);
    }

    @Override
    public void onClick(View v) {
        if (v == abMenuView) {
            submitRefuse();
        }
    }

    private void submitRefuse() {
        String reason = mReasonView.getText().toString().trim();
        if (TextUtils.isEmpty(reason)) {
            ToastUtil.show("请输入拒绝原因");
            return;
        }
        CustomProgressDialog.showProgressDialog(this, false, "正在提交");
        AVChatHelper.getInstance().refuseAVConnection(mQuestionId, reason, new CommonResponseHandler("RefuseAVInvite", true) {
            @Override
            public void onSuccess(CommonResponse response) {
                CustomProgressDialog.hideProgressDialog();
                if (response != null && response.isSucceed()) {
                    AVChatHelper.getInstance().cancelAVConnection("已拒绝语音邀请", 1);
                    finish();
                } else {
                    ToastUtil.show(response != null && !TextUtils.isEmpty(response.getMsg()) ? response.getMsg() : "提交失败");
                }
            }

            @Override
            public void onFailure() {
                CustomProgressDialog.hideProgressDialog();
                ToastUtil.show("提交失败，请检查网络");
            }
        });
    }

    public static void gotoActivity(Activity activity, int qid, String subjectName) {
        if (activity != null) {
            Intent intent = new Intent(activity, RefuseInviteActivity.class);
            intent.putExtra(FIELD_QID, qid);
            intent.putExtra(FIELD_SUBJECT_NAME, subjectName);
            activity.startActivity(intent);
        }
    }
}
