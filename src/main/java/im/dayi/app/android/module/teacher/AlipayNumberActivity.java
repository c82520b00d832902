/*
 * Edits the teacher's payout account and real name and saves them to the server. The caller passes
 * the current values as the alipay_account and alipay_name extras. A stored account is shown as
 * StringUtils.phoneWord renders it, and any account text containing '*' is taken to mean the
 * stored account is kept. Saving checks both fields and finishes at once when nothing changed.
 * Otherwise it posts the values and returns them to the caller with RESULT_OK.
 */
package im.dayi.app.android.module.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.anchorer.lib.util.KeyboardUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.RegexUtils;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.module.teacher.view.MessageEditView;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class AlipayNumberActivity extends BaseSherlockActionbarActivity implements
        View.OnClickListener {

    MessageEditView alipayNumber;
    MessageEditView alipayUser;
    /**
     * Holds an "account:name" snapshot of the values passed in, which isSame compares against.
     */
    String origin;
    /**
     * The stored account from the intent, substituted whenever the field still shows '*' text.
     */
    String alipayStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_alipay_view);
        setAbTitle("支付宝");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);

        alipayNumber = (MessageEditView) bindView(R.id.alipay_number, this);
        alipayUser = (MessageEditView) bindView(R.id.alipay_user, this);
        alipayNumber.setKey("账号").setMustWriteVisible(true).setUnderLineVisible(true);
        alipayNumber.setHint("请填写支付宝账号");
        alipayStr = getIntent().getStringExtra("alipay_account");
        if (!TextUtils.isEmpty(alipayStr)) {
            alipayNumber.setText(StringUtils.phoneWord(alipayStr));
            // This is a one-shot listener: the first tap on the prefilled account clears it, then
            // the listener removes itself.
            alipayNumber.getValueText().setOnClickListener(view -> {
                alipayNumber.setText("");
                alipayNumber.getValueText().setOnClickListener(null);
            });
        }
        alipayUser.setKey("姓名").setMustWriteVisible(true).setUnderLineVisible(false);
        alipayUser.setHint("请输入");
        alipayUser.setText(getIntent().getStringExtra("alipay_name"));
        // Built from the raw extras; for example, account 13812345678 and name A give
        // "13812345678:A".
        origin = alipayStr + ":" + getIntent().getStringExtra("alipay_name");
    }

    private boolean checkNumber() {
        final String number = alipayNumber.getValueText().getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            ToastUtil.show("支付宝账号不能为空！");
            return false;
        }

        // Accepts three kinds of account text: text containing '*', an 11-digit number starting
        // with 1 such as 13812345678, or an email shape of word characters, '@', a word and one to
        // three dot suffixes.
        final boolean isMobile = (number.contains("*")
                || RegexUtils.validate(number, "^1\\d{10}$"))
                || RegexUtils.validate(number, "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+){1,3})$");

        // An invalid account only shows a toast here. The name is still checked, and the method
        // then returns false through isMobile.
        if (!isMobile) {
            ToastUtil.show("支付宝账号请填写正确的手机号或者邮箱！");
        }
        String name = alipayUser.getValueText().getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("请填写您的姓名");
            return false;
        }
        return isMobile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_ab_general_menu:
                KeyboardUtil.closeInputKeyboard(alipayUser.getValueText());
                // Validation runs first, and an unchanged form just closes without a request.
                if (checkNumber()) {
                    if (isSame()) {
                        finish();
                    } else {
                        requestChangeAlipayNumber();
                    }
                }
                break;
            case R.id.alipay_number:
                // Tapping the account row clears it only while it still shows '*' text, so typed
                // input is kept.
                if(!alipayNumber.isEmpty() &&  alipayNumber.getValueText().getText().toString().contains("*")){
                    alipayNumber.setText("");
                }
                break;
            default:
                break;
        }
    }

    private boolean isSame() {
        String alipay = alipayNumber.getValueText().getText().toString();
        if (!TextUtils.isEmpty(alipay) && alipay.contains("*")) {
            alipay = alipayStr;
        }
        // This builds the same "account:name" shape as origin; unchanged fields give
        // "13812345678:A", which matches. The name is not trimmed here, so added spaces count as a
        // change.
        final String string = alipay + ":" + alipayUser.getValueText().getText().toString();
        final boolean isSame = string.equals(origin);
        return isSame;
    }

    private void requestChangeAlipayNumber() {
        final RequestParams params = BaseApi.generateRequestParams();
        params.put("category", "2");
        String alipay = alipayNumber.getValueText().getText().toString();
        if (!TextUtils.isEmpty(alipay) && alipay.contains("*")) {
            alipay = alipayStr;
        }
        // A final copy lets the response handler return the account that was actually sent.
        final String alipayAccount = alipay;
        String name = alipayUser.getValueText().getText().toString();
        // 对用户输入做 JSON 转义
        params.put("info", "{\"alipay_account\":" + JSONObject.quote(StringUtils.escapeLastSpaces(alipay)) + ", \"alipay_name\":" + JSONObject.quote(name) + "}");
        CustomProgressDialog.showProgressDialog(AlipayNumberActivity.this, false, "正在请求");
        ApiRequest.post("http://app.example/api/app/teacher/change_pay_info/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                CustomProgressDialog.hideProgressDialog();
                // An empty body is reported as a failed request, while a body that is not JSON is
                // only printed.
                if (bytes != null && bytes.length > 0) {
                    try {
                        final JSONObject json = new JSONObject(new String(bytes));
                        // On retcode 1 the server's msg is shown, the sent account and name go
                        // back with RESULT_OK, and the screen closes. Any other code shows msg and
                        // leaves the form open.
                        if (json.optInt("retcode") == 1) {
                            ToastUtil.show(json.optString("msg"));
                            Intent intent = new Intent();
                            intent.putExtra("alipay_account", alipayAccount);
                            intent.putExtra("alipay_name", name);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            ToastUtil.show(json.optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show("请求失败");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On transport failure the dialog is dismissed with no message, leaving the form
                // as it was.
                CustomProgressDialog.hideProgressDialog();
            }
        });
    }
}
