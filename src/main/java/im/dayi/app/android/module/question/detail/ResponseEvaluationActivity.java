/*
 * Lets the user write a reply to an evaluation of the question whose id arrives in the qid extra,
 * and sends it through the application's API center. submitResponse shows a progress dialog and
 * passes mHandler, MSG_SUCCESS and MSG_FAIL to the request. The handler hides the dialog for any
 * message, and on success reports RESULT_OK to the caller and closes. Callers open it with
 * gotoActivity so that this result reaches them.
 */
package im.dayi.app.android.module.question.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class ResponseEvaluationActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
    /**
     * Intent extra key shared by gotoActivity, which writes it, and init, which reads it.
     */
    private static final String FIELD_QID = "qid";

    private int mQuestionId;
    private EditText mEditText;

    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    /**
     * Created with the activity on the main thread, so this handler uses the main looper and API
     * replies are handled on the UI thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();

            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("回复成功！");
                    setResult(RESULT_OK, null);
                    finish();
                    break;

                case MSG_FAIL:
                    // On failure the screen stays open with the text intact, so the user can send
                    // again.
                    showFailText(msg, "提交失败");
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_reply_evaluate);
        this.init();
    }

    private void init() {
        setAbTitle("评价回复");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("发送");
        setAbMenuOnClickListener(this);

        // If the extra is missing, the id stays 0.
        mQuestionId = getIntent().getIntExtra(FIELD_QID, 0);

        mEditText = (EditText) findViewById(R.id.question_reply_edittext);
    }

    @Override
    public void onClick(View v) {
        if (v == abMenuView) {
            this.submitResponse();
        }
    }

    private void submitResponse() {
        String content = mEditText.getText().toString().trim();
        // Content is trimmed first, so input made only of whitespace is rejected just like empty
        // input.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
        } else {
            CustomProgressDialog.showProgressDialog(this, false, "正在提交");
            DayiWorkshopApplication.apiCenter.responseEvaluation(mQuestionId, content, mHandler, MSG_SUCCESS, MSG_FAIL);
        }
    }

    public static void gotoActivity(Activity activity, final int qid, final int requestCode) {
        // A null activity starts nothing; requestCode returns in the caller's onActivityResult,
        // with RESULT_OK after a successful send.
        if (activity != null) {
            Intent intent = new Intent(activity, ResponseEvaluationActivity.class);
            intent.putExtra(FIELD_QID, qid);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
