/*
 * Runs the login screen: it reads the account, password and verification code, checks them locally
 * and sends a login request whose result comes back to mHandler. The verification image is fetched
 * at start and whenever the refresh button is tapped, and a failed fetch is retried automatically
 * up to three times. On success, enterApp uploads push info and reports the push mode if the
 * per-user switch is on. It then opens the main screen, first showing a prompt to complete the
 * profile when the server's reply calls for it. The forgot-password and apply links open in an
 * external viewer, and WebActivity is the fallback.
 */
package im.dayi.app.android.module.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseActivity;
import im.dayi.app.android.module.teacher.UserInfoActivity;
import im.dayi.app.android.module.web.WebActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Preferences mPref;

    private LinearLayout mParentLayout;
    private EditText mAccountView;
    private EditText mPasswordView;
    ImageView mVerifyCodeImageView;
    private ImageView mRefreshView;
    private EditText mVerifyCodeView;

    private TextView mLoginBtn;
    private TextView mForgetPwBtn;
    private TextView mAccountForTeacherBtn;

    Bitmap mBitmap;

    private String mAccountName;
    private String mPassword;
    private String mVerifyCode;

    /**
     * Opened by gotoUrl from the two link buttons.
     */
    final String URL_FORGET_PW = "http://portal.example/teacher/retrieve/password/";
    final String URL_ACCOUNT_FOR_TEACHER = "http://portal.example/teacher/apply/?from=android_app";

    /**
     * Counts consecutive failed image fetches; it returns to 0 after a success or once retries run
     * out.
     */
    int mVerifyCodeTryTimes = 0;

    /**
     * Reply codes given to apiCenter calls; each one is dispatched in mHandler or in the push-mode
     * handler in enterApp.
     */
    private final int MSG_LOGIN_FAIL = 3;
    private final int MSG_LOGIN_SUCCESS = 4;
    private final int MSG_LOGIN_SUCCESS_UPDATE_INFO = 5;
    private final int MSG_UPDATE_VERIFY_IMAGE = 11;
    private final int MSG_UPDATE_VERIFY_IMAGE_FAIL = 12;
    private final int MSG_REPORT_PUSH_MODE_SUCCESS = 21;
    private final int MSG_REPORT_PUSH_MODE_FAIL = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        initView();
        initData();
    }

    protected void initView() {
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mPref = Preferences.getInstance();
        mParentLayout = (LinearLayout) findViewById(R.id.login_parent);
        mAccountView = (EditText) findViewById(R.id.login_account);
        mPasswordView = (EditText) findViewById(R.id.login_pw);
        mVerifyCodeView = (EditText) findViewById(R.id.login_verifycode);
        mVerifyCodeImageView = (ImageView) findViewById(R.id.login_verifycode_image);
        mRefreshView = (ImageView) findViewById(R.id.login_verifycode_refresh);
        mLoginBtn = (TextView) findViewById(R.id.login_btn_login);
        mForgetPwBtn = (TextView) findViewById(R.id.login_btn_forget_pw);
        mAccountForTeacherBtn = (TextView) findViewById(R.id.login_btn_account_for_teacher);

        mRefreshView.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mForgetPwBtn.setOnClickListener(this);
        mAccountForTeacherBtn.setOnClickListener(this);
    }

    protected void initData() {
        updateVerifyCodeImage();
    }

    @Override
    public void onClick(View v) {
        if (v == mForgetPwBtn) {
            gotoUrl(URL_FORGET_PW);
        } else if (v == mAccountForTeacherBtn) {
            gotoUrl(URL_ACCOUNT_FOR_TEACHER);
        } else if (v == mRefreshView) {
            updateVerifyCodeImage();
        } else if (v == mLoginBtn) {
            verifyAndLogin();
        }
    }

    public void verifyAndLogin() {
        // All inputs are trimmed, so a password made only of spaces counts as empty. The length
        // check also runs after trimming: "abc12 " becomes 5 characters and is rejected.
        mAccountName = mAccountView.getText().toString().trim();
        mPassword = mPasswordView.getText().toString().trim();
        mVerifyCode = mVerifyCodeView.getText().toString().trim();

        // The checks run in order and only the first failure shows a toast; the progress dialog
        // and the request start only when all of them pass.
        if (TextUtils.isEmpty(mAccountName)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mPassword)) {
            ToastUtil.show("请输入密码");
        } else if (mPassword.length() < 6) {
            ToastUtil.show("请输入6位以上的密码");
        } else if (TextUtils.isEmpty(mVerifyCode)) {
            ToastUtil.show("请输入验证码");
        } else {
            CustomProgressDialog.showProgressDialog(this, true, "正在登录");
            // Two success codes let the server's reply choose whether profile completion is
            // needed; mHandler maps them to enterApp(false) and enterApp(true).
            DayiWorkshopApplication.apiCenter.login(mAccountName, mPassword, mVerifyCode,
                    mHandler, MSG_LOGIN_SUCCESS, MSG_LOGIN_SUCCESS_UPDATE_INFO, MSG_LOGIN_FAIL);
        }
    }

    final void updateVerifyCodeImage() {
        DayiWorkshopApplication.apiCenter.getLoginVerifyImage(mHandler, MSG_UPDATE_VERIFY_IMAGE, MSG_UPDATE_VERIFY_IMAGE_FAIL);
    }

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();

            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    enterApp(false);
                    break;

                case MSG_LOGIN_FAIL:
                    showFailText("登录失败", msg);
                    break;

                case MSG_LOGIN_SUCCESS_UPDATE_INFO:
                    enterApp(true);
                    break;

                case MSG_UPDATE_VERIFY_IMAGE: {
                    // Null data leaves both the old image and the retry counter unchanged.
                    byte[] data = (byte[]) msg.obj;
                    if (data != null) {
                        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        mVerifyCodeImageView.setImageBitmap(mBitmap);
                        mVerifyCodeTryTimes = 0;
                        // 更新验证码图片成功
                    }
                }
                break;

                case MSG_UPDATE_VERIFY_IMAGE_FAIL: {
                    // Trace: the first fetch fails with the counter at 0, so a retry starts and
                    // the counter becomes 1. Two more failures bring it to 3. The next failure
                    // sees 3, does not retry and resets the counter, so there are at most four
                    // requests in a row.
                    if (mVerifyCodeTryTimes < 3) {
                        updateVerifyCodeImage();
                        ++mVerifyCodeTryTimes;
                    } else {
                        mVerifyCodeTryTimes = 0;
                    }

                }
                break;

                default:
                    break;

            }
            return false;
        }
    });

    private void gotoUrl(String url) {
        // A RuntimeException, such as finding no app to handle the view intent, sends the link to
        // the in-app WebActivity instead, with null as the second argument.
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } catch (RuntimeException e) {
            WebActivity.gotoWebActivity(this, null, url);
        }
    }

    final void enterApp(boolean needCompleteInfo) {
        ToastUtil.show("登录成功！");

        // Runs on every successful login, whichever success code arrived.
        DayiWorkshopApplication.apiCenter.uploadPushInfo();

        // The preference key is per user because the user id is appended. If the report fails, the
        // switch is turned off so the stored value follows the server.
        if (mPref.getBoolean("pref_push_question_switch" + mUserUtils.getUserId())) {
            DayiWorkshopApplication.apiCenter.reportPushMode(true,
                    new Handler(msg -> {
                        switch (msg.what) {
                            // 没有别的处理
                            case MSG_REPORT_PUSH_MODE_SUCCESS:
                                break;

                            case MSG_REPORT_PUSH_MODE_FAIL:
                                mPref.set("pref_push_question_switch" + mUserUtils.getUserId(), false);
                                break;
                            default:
                                break;
                        }
                        return false;
                    }),
                    MSG_REPORT_PUSH_MODE_SUCCESS,
                    MSG_REPORT_PUSH_MODE_FAIL);
        }

        if (needCompleteInfo) {
            // The confirm action starts the main screen, then the user-info screen on top of it,
            // and then closes login.
            boolean isPopSuccess = PopupHelper.popGeneralAlertWindow(
                    LoginActivity.this, mParentLayout,
                    "完善信息", "尊敬的老师您好！\n为了保障您的权利和义务，请尽快完善您的必要信息！银行卡和身份信息是作为工资发放的必须信息，请放心，我们将确保信息安全。",
                    null, null, "去完善",
                    () -> {
                        Intent intentMain = new Intent(LoginActivity.this, MainFrameActivity.class);
                        startActivity(intentMain);
                        Intent intentUserInfo = new Intent(LoginActivity.this, UserInfoActivity.class);
                        startActivity(intentUserInfo);
                        finish();
                    }, null, false);

            // If the popup cannot be shown, go straight to the main screen so the user is not left
            // on the login screen.
            if (!isPopSuccess) {
                enterMainFrameActivity();
            }
        } else {
            enterMainFrameActivity();
        }
    }

    /**
     * Calling finish removes login from the back stack, so pressing back on the main screen does
     * not return here.
     */
    private void enterMainFrameActivity() {
        Intent intent = new Intent(LoginActivity.this, MainFrameActivity.class);
        startActivity(intent);
        finish();
    }
}
