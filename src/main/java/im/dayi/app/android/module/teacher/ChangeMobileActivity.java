/*
 * Changes the account's mobile number in two steps: request an SMS verification code, then submit
 * the new number with that code. Both requests go through the shared apiCenter, which reports back
 * by sending one of four message codes to a Handler built in the constructor. Every message hides
 * the progress dialog and then acts on the code. A 60-second countdown disables the send button
 * and the phone field between code requests, and a failed request ends the countdown at once.
 */
package im.dayi.app.android.module.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minevia.android.common.util.ValidateUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class ChangeMobileActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
    TextView sendBtn, sureBtn;
    EditText phoneText,verifyCode;
    CountDownTimer timer;
    String mOriginalPhone;
    private final int MSG_VERIFY_CODE_SUCCESS = 1, MSG_VERIFY_CODE_FAIL = 2;
    private final int MSG_MODIFY_SUCCESS = 3,MSG_MODIFY_FAIL = 4;
    private Handler mHandler;
    public ChangeMobileActivity() {
        // Built in the constructor so the handler exists before any request can reply. Returning
        // false leaves the message unconsumed by this callback.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                CustomProgressDialog.hideProgressDialog();
                switch (msg.what) {
                    case MSG_VERIFY_CODE_SUCCESS:
                        ToastUtil.show("获取验证码成功！");
                        break;
                    case MSG_VERIFY_CODE_FAIL:
                        showFailText(msg,"获取验证码失败");
                        clearTimer();
                        break;
                    case MSG_MODIFY_SUCCESS:
                        ToastUtil.show("手机号修改成功");
                        Intent intent = new Intent();
                        // mNewPhone is the number captured when the change was submitted, so that
                        // is what the caller receives.
                        intent.putExtra("phone",mNewPhone);
                        setResult(RESULT_OK,intent);
                        finish();
                        break;
                    case MSG_MODIFY_FAIL:
                        showFailText(msg,"修改失败");
                        clearTimer();
                        break;
                }
                return false;
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify_mobile);
        setAbTitle("修改手机号");
        mOriginalPhone = getIntent().getStringExtra("phone");
        sendBtn = (TextView) bindView(R.id.send_verify_code,this);
        sureBtn = (TextView) bindView(R.id.verify_sure,this);
        phoneText = (EditText) bindView(R.id.m_phone_number);
        verifyCode = (EditText) bindView(R.id.verify_code);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.send_verify_code:
                if(checkPhone()) {
                    sendBtn.setEnabled(false);
                    phoneText.setEnabled(false);
                    // The label is set to 60 right away so the button shows the countdown before
                    // the first tick.
                    sendBtn.setText("60");
                    requestVerifyCode();
                    startCountDownTimer();
                }
                break;
            case R.id.verify_sure :
                requestChangePhone();
                break;
        }
    }
    private void startCountDownTimer() {
        timer = new CountDownTimer(60 * 1000, 1000) {
            // Counts down separately from millisUntilFinished. The first tick shows 60 again and
            // each later tick one less, so the display reads 60, 60, 59 and so on, roughly one
            // step per second.
            int T = 60;
            @Override
            public void onTick(long millisUntilFinished) {
                sendBtn.setText(T-- + "");
            }

            @Override
            public void onFinish() {
                if(sendBtn!=null && phoneText !=null) {
                    phoneText.setEnabled(true);
                    sendBtn.setEnabled(true);
                    sendBtn.setText("获取验证码");
                }
            }
        };
        timer.start();
    }
    /**
     * Cancels the countdown and runs onFinish directly. This re-enables the phone field and send
     * button at once after a failed request.
     */
    final void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
        }
    }
    private void   requestVerifyCode(){
        String phoneNumber = phoneText.getText().toString();
        DayiWorkshopApplication.apiCenter.getVerifyCode(phoneNumber, mHandler ,MSG_VERIFY_CODE_SUCCESS ,MSG_VERIFY_CODE_FAIL);
    }
    String mNewPhone;
    private void requestChangePhone(){
        if(checkMsg()){
            mNewPhone = phoneText.getText().toString();
            CustomProgressDialog.showProgressDialog(ChangeMobileActivity.this, false, "正在修改");
            DayiWorkshopApplication.apiCenter.modifyPhone(mNewPhone, verifyCode.getText().toString(), mHandler ,
                    MSG_MODIFY_SUCCESS ,MSG_MODIFY_FAIL);
        }
    }
    /**
     * The verification code must be non-empty. The phone is then rechecked, because it can be
     * edited after the countdown ends.
     */
    private boolean checkMsg(){
        if(TextUtils.isEmpty(verifyCode.getText().toString())){
            ToastUtil.show("验证码不能为空！");
            return false;
        }
        return checkPhone();
    }
    private boolean checkPhone(){
        if(!ValidateUtils.validateNumber(phoneText.getText().toString())){
            ToastUtil.show("请输入正确的手机号！");
            return false;
        }if(mOriginalPhone !=null && mOriginalPhone.equals(phoneText.getText().toString())){
            ToastUtil.show("与原手机号相同！");
            return false;
        }
        return true;
    }
}
