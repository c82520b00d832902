/*
 * Collects feedback text and sends it when the action-bar menu item is tapped. submit trims and
 * checks the text, shows a progress dialog and calls the API center with a success and a failure
 * code. mHandler hides the dialog for any reply, then closes the screen on success or shows the
 * failure text.
 */
package im.dayi.app.android.module.mine.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

/**
 * 反馈
 *
 */
public class FeedbackActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
	private EditText mEditText;
	private final int MIN_LENGTH = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_feedback);
		initViews();
	}
	
	private void initViews() {
		setAbTitle("意见反馈");
		setAbMenuTitle("发送");
		setAbMenuVisibility(View.VISIBLE);
		setAbMenuOnClickListener(this);
		
		mEditText = (EditText) findViewById(R.id.feedback_text);
	}

	@Override
	public void onClick(View view) {
		if (view == abMenuView) {
			submit();
		}
	}
	
	private void submit() {
		String content = mEditText.getText().toString().trim();
		// Length is checked after trimming: "  abcd  " becomes 4 characters and is rejected,
		// "abcde" is 5 and is sent.
		if (TextUtils.isEmpty(content) || content.length() < MIN_LENGTH) {
			ToastUtil.show("请输入5个字以上的反馈");
			return;
		}
		
		CustomProgressDialog.showProgressDialog(this, true, "正在提交");
		DayiWorkshopApplication.apiCenter.feedback(content, mHandler, MSG_SUCCESS, MSG_FAIL);
	}
	
	private final int MSG_SUCCESS = 0x01;
	/**
	 * Gives codes 1 and 2, so the handler can tell the two outcomes apart.
	 */
	private final int MSG_FAIL = MSG_SUCCESS + 1;
	
	private Handler mHandler = new Handler(msg -> {
        // Hidden before the switch, so every message, including an unknown code, removes the
        // dialog.
        CustomProgressDialog.hideProgressDialog();

        switch (msg.what) {
            case MSG_SUCCESS:
                ToastUtil.show("提交成功！");
                finish();
                break;
            case MSG_FAIL:
                showFailText(msg, "提交失败");
                break;
        }

        return false;
    });
}
