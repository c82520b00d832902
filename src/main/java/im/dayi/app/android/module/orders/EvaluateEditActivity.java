/*
 * Lets the user edit the text of an order comment's reply, checks its length, and submits it only
 * when it differs from the starting text. onCreate reads the title, comment id, length bounds,
 * hint and starting content from the launching Intent. Tapping the action-bar save item runs
 * check(), then either finishes or calls requestEvaluate(), which shows a progress dialog and
 * hands mHandler and the two message codes to the API. The handler later closes the dialog and
 * either returns the edited text to the caller or shows a failure message.
 */
package im.dayi.app.android.module.orders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class EvaluateEditActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    EditText mEditText;
    /**
     * When the extras are missing, the defaults are comment_id 0, minLength 0 and maxLength
     * Integer.MAX_VALUE, so only non-empty text is then enforced.
     */
    int comment_id, minLength, maxLength;
    /**
     * Starting text, kept so that saving unchanged text skips the network call.
     */
    String originText;

    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    /**
     * Receives MSG_SUCCESS or MSG_FAIL from respondOrderComment, and hides the progress dialog in
     * both cases before branching.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("提交成功！");
                    Intent intent = new Intent();
                    // The caller receives the edit box's current text under "result", together
                    // with RESULT_OK.
                    intent.putExtra("result", mEditText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case MSG_FAIL:
                    showFailText(msg, "提交失败");
                    break;
            }
            // Returning false from a Handler.Callback also lets the Handler's own handleMessage
            // run.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_evaluate);

        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);
        setAbTitle(getIntent().getStringExtra("title"));
        comment_id = getIntent().getIntExtra("comment_id", 0);
        minLength = getIntent().getIntExtra("minLength", 0);
        maxLength = getIntent().getIntExtra("maxLength", Integer.MAX_VALUE);

        mEditText = (EditText) bindView(R.id.edit_text);
        mEditText.setHint(getIntent().getStringExtra("hint"));
        // Assigns originText and fills the box in one step; if no "content" extra exists,
        // originText is null, so equals() is false and any valid text is submitted.
        mEditText.setText(originText = getIntent().getStringExtra("content"));
    }

    @Override
    public void onClick(View v) {

        // Only the action-bar menu view saves, and invalid text shows a toast and keeps the screen
        // open.
        if (v == abMenuView && check()) {

            // Unchanged text finishes without setResult, so the caller gets the default cancelled
            // result.
            if (!mEditText.getText().toString().equals(originText))
                requestEvaluate();
            else
                finish();
        }
    }

    private void requestEvaluate() {

        CustomProgressDialog.showProgressDialog(this, false, "提交评价");
        DayiWorkshopApplication.apiCenter.respondOrderComment(comment_id, mEditText.getText().toString(), mHandler, MSG_SUCCESS,
                MSG_FAIL);
    }

    private boolean check() {

        boolean result = false;
        String s = mEditText.getText().toString();
        // Emptiness is tested first, so empty text fails even when minLength is 0; with minLength
        // 5, "abc" (length 3) shows the minimum-length toast with 5.
        if (s.length() == 0) ToastUtil.show("不能为空");
        else if (s.length() < minLength) ToastUtil.show("长度不能小于" + minLength);
        else if (s.length() > maxLength) ToastUtil.show("长度不能大于" + maxLength);
        else result = true;
        return result;
    }
}
