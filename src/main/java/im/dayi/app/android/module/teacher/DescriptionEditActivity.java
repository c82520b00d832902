/*
 * Edits a single text, taken from the "content" extra, and saves it as the "description" field
 * when the action bar save menu is tapped. The text must fall within the minLength and maxLength
 * extras. Text that differs from the original is sent with modifyInfo under category 9, and
 * unchanged text just closes the screen. mNewText holds the submitted text until mHandler returns
 * it to the caller.
 */
package im.dayi.app.android.module.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;

/**
 * @description 简述编辑类
 * 
 */
public class DescriptionEditActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

	EditText mEditText;
	String mNewText;
	int minLength;
	int maxLength;
	String originText;
	
	private final int MSG_MODIFY_SUCCESS = 1;
	private final int MSG_MODIFY_FAIL = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_evaluate);
		
		setAbMenuVisibility(View.VISIBLE);
		setAbMenuTitle("保存");
		setAbMenuOnClickListener(this);
		
		setAbTitle(getIntent().getStringExtra("title"));
		
		minLength = getIntent().getIntExtra("minLength", 0);
		// With no extra the upper bound is Integer.MAX_VALUE, so in effect there is no limit.
		maxLength = getIntent().getIntExtra("maxLength", Integer.MAX_VALUE);
		
		mEditText = (EditText) bindView(R.id.edit_text);
		mEditText.setHint(getIntent().getStringExtra("hint"));
		// originText is kept so that saving unchanged text skips the request.
		mEditText.setText(originText = getIntent().getStringExtra("content"));
	}
	
	/**
	 * Success returns the new text to the caller and closes the screen; failure shows a message and keeps the screen open.
	 */
	private Handler mHandler = new Handler(message -> {
		switch(message.what) {
		case MSG_MODIFY_SUCCESS:
			Intent data = new Intent();
			data.putExtra("result", mNewText);
			setResult(RESULT_OK, data);
			finish();
			break;
		case MSG_MODIFY_FAIL:
			showFailText(message, "修改失败");
			break;
		}
		return false;
	});
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.public_ab_general_menu:
			if (check()) {
				// Captured at submit time, so the handler returns the text that was sent, not
				// anything typed afterwards.
				mNewText = mEditText.getText().toString();
				// When no "content" extra was given, originText is null and any text that passes
				// check is sent.
				if (!mNewText.equals(originText))
					DayiWorkshopApplication.apiCenter.modifyInfo(9, "description", mNewText, mHandler, MSG_MODIFY_SUCCESS, MSG_MODIFY_FAIL);
				else
					finish();
			}
			break;
		}
	}
	
	/**
	 * Returns true only when the length lies within minLength and maxLength inclusive; with
	 * minLength 5, a 3-character text shows a toast and returns false.
	 */
	private boolean check() {
		String text = mEditText.getText().toString();
		if (text.length() < minLength) {
			ToastUtil.show("长度不能小于" + minLength);
		} else if (text.length() > maxLength) {
			ToastUtil.show("长度不能大于" + maxLength);
		} else {
			return true;
		}
		return false;
	}

}
