/*
 * Shows one student's profile, opens a private IM chat with them, and toggles whether they are on
 * the IM blacklist. The student id and entry mode come from the launching intent, and initData
 * asks the API center for the full profile, whose result comes back as a message to mHandler and
 * replaces mStudent. Chat, profile and blacklist work all report through mHandler, which hides the
 * progress dialog and then dispatches by message code. When the IM client is offline, the chat and
 * blacklist actions connect first and continue from the connection callbacks.
 */
package im.dayi.app.android.module.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anchorer.lib.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.model.ChatUserInfo;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.library.view.CustomProgressDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class StudentInfoActivity extends BaseSherlockActionbarActivity implements View.OnClickListener,
        IMUtils.ImConnectListener {

    private static final String FIELD_STUDENT_ID = "StudentId";
    private static final String FIELD_ENTRY = "entry";
    /**
     * ENTRY_INFO shows the plain profile titled by the nickname; ENTRY_IM keeps a fixed
     * chat-settings title even after the profile loads.
     */
    public static final int ENTRY_INFO = 1;
    public static final int ENTRY_IM = 2;

    private ImageView mPortraitView;
    private TextView mNickView;
    private TextView mAskCountView;
    private TextView mDistrictView;
    private TextView mSchoolView;
    private TextView mGradeView;
    private TextView mChatBtn;
    private RelativeLayout mIMSwitchLayout;
    ImageView mIMSwitchView;

    private Student mStudent;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    /**
     * Mirrors the last blacklist status read from the IM client; doBlackListOperation uses it to
     * choose between removing and adding, so it must be current before a toggle runs.
     */
    boolean mIsInBlackList;
    private int mEntry;

    /**
     * Message codes for mHandler, grouped by hundreds: 1xx for IM connection, 2xx for the profile
     * fetch, 3xx for blacklist operations.
     */
    private final int MSG_IM_FAIL = 101;
    private final int MSG_IM_SUCCESS = 102;
    private final int MSG_IM_FAIL_TOKEN_FAIL = 103;
    private final int MSG_INFO_FAIL = 201;
    private final int MSG_INFO_SUCCESS = 202;
    private final int MSG_BLACKLIST_SUCCESS = 301;
    private final int MSG_BLACKLIST_FAIL = 302;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_info);

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default, 200);

        // initView must run first, because the updateSwitch callback and the profile message
        // started in initData write into the views it binds.
        initView();
        initData();
    }

    protected void initView() {
        mPortraitView = (ImageView) bindView(R.id.student_info_headimg);
        mNickView = (TextView) bindView(R.id.student_info_name);
        mAskCountView = (TextView) bindView(R.id.student_info_ask_count);
        mDistrictView = (TextView) bindView(R.id.student_info_district);
        mSchoolView = (TextView) bindView(R.id.student_info_school);
        mGradeView = (TextView) bindView(R.id.student_info_grade);
        mChatBtn = (TextView) bindView(R.id.student_info_chat);
        mIMSwitchLayout = (RelativeLayout) bindView(R.id.student_info_im_switch);
        mIMSwitchView = (ImageView) bindView(R.id.student_info_im_switch_icon);

        mPortraitView.setOnClickListener(this);
        mChatBtn.setOnClickListener(this);
        mIMSwitchLayout.setOnClickListener(this);
    }

    protected void initData() {
        mStudent = new Student();
        // Until the fetch returns, mStudent holds only the id; a missing extra gives id 0.
        mStudent.setId(getIntent().getLongExtra(FIELD_STUDENT_ID, 0));
        mEntry = getIntent().getIntExtra(FIELD_ENTRY, ENTRY_INFO);

        setAbTitle(mEntry == ENTRY_IM ? "聊天设置" : "学生信息");

        // updateSwitch reads mStudent's id, so it must come after the id is set above.
        updateSwitch();

        // The dialog stays up until mHandler handles the success or failure message of this
        // request.
        CustomProgressDialog.showProgressDialog(this, false, "获取数据");
        DayiWorkshopApplication.apiCenter.getStudentInfo(mStudent.getId(), mHandler,
                MSG_INFO_SUCCESS, MSG_INFO_FAIL);
    }

    @Override
    public void onClick(View v) {
        if (v == mChatBtn) {
            triggerChat();
        } else if (v == mPortraitView) {
            viewPortrait();
        } else if (v == mIMSwitchLayout) {
            triggerSwitch();
        }
    }

    private void triggerChat() {
        // Offline, the activity itself is passed as the connection listener: onConnectSuccess
        // posts MSG_IM_SUCCESS and the handler then calls startChat, so the chat opens once the
        // connection is up.
        if (!DayiWorkshopApplication.isIMOnline) {
            CustomProgressDialog.showProgressDialog(this, false, "初始化聊天");
            IMUtils.connectRongIMServer(this, null);
        } else {
            startChat();
        }
    }

    private void startChat() {
        if (mStudent != null) {
            ChatUserInfo userInfo = new ChatUserInfo(IMUtils.generateIMStudentId(mStudent.getId()));
            userInfo.setName(mStudent.displayName());
            userInfo.setPortrait(mStudent.getHeadimg());
            IMUtils.cacheUserInfo(userInfo);

            String uriStr = "rong://im.dayi.app.android/conversation/private?targetId="
                    + userInfo.getUserId() + "&title=" + Uri.encode(userInfo.getName());
            Logger.d("DYJ", "StudentInfoActivity startChat: " + uriStr);
            Intent intent = new Intent();
            intent.setData(Uri.parse(uriStr));
            startActivity(intent);
        }
    }

    /**
     * The three connection callbacks do no UI work; they only forward to mHandler, which hides the
     * dialog and reacts.
     */
    @Override
    public void onGetTokenFail(String msg) {
        sendMsgToHandler(mHandler, MSG_IM_FAIL_TOKEN_FAIL, msg);
    }

    @Override
    public void onConnectSuccess() {
        sendMsgToHandler(mHandler, MSG_IM_SUCCESS);
    }

    @Override
    public void onConnectFail(String msg) {
        sendMsgToHandler(mHandler, MSG_IM_FAIL, msg);
    }

    /**
     * Online, it reads the blacklist status and shows the "on" icon when the student is
     * blacklisted; an error leaves the icon and mIsInBlackList unchanged. Offline, it starts a
     * connection with no listener, so that call does not refresh the icon.
     */
    private void updateSwitch() {
        if (DayiWorkshopApplication.isIMOnline) {
            RongIM.getInstance()
                    .getRongIMClient()
                    .getBlacklistStatus(IMUtils.generateIMStudentId(mStudent.getId()),
                            new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
                                @Override
                                public void onSuccess(RongIMClient.BlacklistStatus blacklistStatus) {
                                    mIsInBlackList = (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST);
                                    mIMSwitchView
                                            .setImageResource(mIsInBlackList ? R.drawable.im_switch_on
                                                    : R.drawable.im_switch_off);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                }
                            }
                    );
        } else {
            IMUtils.connectRongIMServer(null, null);
        }
    }

    /**
     * Online, it toggles at once using mIsInBlackList from the last status read. Offline, it
     * connects, re-reads the status and then toggles, and any failure along the way arrives as
     * MSG_BLACKLIST_FAIL.
     */
    private void triggerSwitch() {
        CustomProgressDialog.showProgressDialog(this, true, "正在操作");
        if (DayiWorkshopApplication.isIMOnline) {
            doBlackListOperation();
        } else {
            IMUtils.connectRongIMServer(new IMUtils.ImConnectListener() {
                @Override
                public void onGetTokenFail(String msg) {
                    // The failure reason is wrapped in brackets after the fixed connection-failure
                    // text.
                    sendMsgToHandler(mHandler, MSG_BLACKLIST_FAIL, "连接融云服务器失败[" + msg + "]");
                }

                @Override
                public void onConnectSuccess() {
                    // After connecting, the blacklist status is loaded and then the operation runs;
                    // its result still arrives through mBlackOperationCallback.
                    RongIM.getInstance()
                            .getRongIMClient()
                            .getBlacklistStatus(IMUtils.generateIMStudentId(mStudent.getId()),
                                    new RongIMClient.ResultCallback<RongIMClient.BlacklistStatus>() {
                                        @Override
                                        public void onSuccess(RongIMClient.BlacklistStatus blacklistStatus) {
                                            mIsInBlackList = (blacklistStatus == RongIMClient.BlacklistStatus.IN_BLACK_LIST);
                                            doBlackListOperation();
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {
                                            sendMsgToHandler(mHandler, MSG_BLACKLIST_FAIL, errorCode.toString());
                                        }
                                    }
                            );
                }

                @Override
                public void onConnectFail(String msg) {
                    sendMsgToHandler(mHandler, MSG_BLACKLIST_FAIL, "连接融云服务器失败[" + msg + "]");
                }
            }, null);
        }
    }

    /**
     * A blacklisted student is removed and any other is added. Both calls report through
     * mBlackOperationCallback, whose success makes the handler call updateSwitch, so the icon is
     * read back from the server rather than flipped locally.
     */
    final void doBlackListOperation() {
        if (mIsInBlackList) {
            RongIM.getInstance()
                    .getRongIMClient()
                    .removeFromBlacklist(IMUtils.generateIMStudentId(mStudent.getId()),
                            mBlackOperationCallback);
        } else {
            RongIM.getInstance()
                    .getRongIMClient()
                    .addToBlacklist(IMUtils.generateIMStudentId(mStudent.getId()),
                            mBlackOperationCallback);
        }
    }

    /**
     * Pushes the fetched name and portrait to IMUtils.updateUserInfo under the IM id, then fills
     * the profile views.
     */
    private void displayStudentInfo() {
        if (mStudent != null) {
            ChatUserInfo userInfo = new ChatUserInfo(IMUtils.generateIMStudentId(mStudent.getId()));
            userInfo.setName(mStudent.displayName());
            userInfo.setPortrait(mStudent.getHeadimg());
            IMUtils.updateUserInfo(userInfo);
            mImageLoader.displayImage(mStudent.getHeadimg(), mPortraitView, mImageOptions);
            mNickView.setText(mStudent.getNick());
            // Only the plain profile entry takes the nickname as its title.
            if (mEntry == ENTRY_INFO) {
                setAbTitle(mStudent.getNick());
            }
            final int gender = mStudent.getGender();
            // Gender code 1 shows the male icon and 0 the female icon; any other value clears the
            // right-hand drawable, so no icon is shown.
            if (gender == 1) {
                mNickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.student_gender_male,
                        0);
            } else if (gender == 0) {
                mNickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.student_gender_female,
                        0);
            } else {
                mNickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            mAskCountView.setText("提问数量：" + mStudent.getQcount());
            mDistrictView.setText(mStudent.getCity());
            mSchoolView.setText(mStudent.getSchool());
            mGradeView.setText(mStudent.getGradeStr());
        }
    }

    /**
     * Built in a field initializer, so it is bound to the looper of the thread constructing the
     * activity, the main thread. Every message first hides the progress dialog. Returning false
     * lets the Handler's own handleMessage run next, which here is the default no-op.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_IM_SUCCESS:
                    startChat();
                    break;
                case MSG_IM_FAIL_TOKEN_FAIL:
                    showFailText(msg, "获取Token失败");
                    break;
                case MSG_IM_FAIL:
                    showFailText(msg, "初始化聊天失败");
                    break;
                case MSG_INFO_FAIL:
                    String reason = (String) msg.obj;
                    // A null or empty reason gives the bare failure text; a reason such as
                    // "timeout" is appended after a colon.
                    reason = TextUtils.isEmpty(reason) ? "获取信息失败" : "获取信息失败：" + reason;
                    Toast.makeText(StudentInfoActivity.this, reason, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_INFO_SUCCESS:
                    // The fetched Student replaces the placeholder that held only the id.
                    mStudent = (Student) msg.obj;
                    displayStudentInfo();
                    break;
                case MSG_BLACKLIST_SUCCESS:
                    // After a successful add or remove, the status is read again so the icon and
                    // mIsInBlackList match the server.
                    updateSwitch();
                    break;
                case MSG_BLACKLIST_FAIL:
                    showFailText(msg, "黑名单操作失败");
                    break;
            }
            return false;
        }
    });

    /**
     * One callback serves both the add and the remove call, so success and failure take the same
     * path for either direction.
     */
    private RongIMClient.OperationCallback mBlackOperationCallback = new RongIMClient.OperationCallback() {
        @Override
        public void onSuccess() {
            sendMsgToHandler(mHandler, MSG_BLACKLIST_SUCCESS);
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
            sendMsgToHandler(mHandler, MSG_BLACKLIST_FAIL, errorCode.toString());
        }
    };

    /**
     * Only the entry mode is re-read from the new intent; the student id and the loaded profile
     * are kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mEntry = intent.getIntExtra(FIELD_ENTRY, ENTRY_INFO);
        if (mEntry == ENTRY_IM) {
            setAbTitle("聊天设置");
        } else {
            // Falls back to the generic title while the nickname is empty, for example before the
            // profile has arrived.
            setAbTitle(TextUtils.isEmpty(mStudent.getNick()) ? "学生信息" : mStudent.getNick());
        }
    }

    private void viewPortrait() {
        if (mStudent != null) {
            String portrait = mStudent.getHeadimg();
            // Opens PicViewActivity only when a portrait URL exists; an empty or null URL makes
            // the tap do nothing.
            if (!TextUtils.isEmpty(portrait)) {
                PicViewActivity.gotoPicViewActivity(this, portrait);
            }
        }
    }

    public static void gotoStudentInfoActivity(Activity activity, long studentId) {
        // Defaults to the plain profile entry.
        gotoStudentInfoActivity(activity, studentId, ENTRY_INFO);
    }

    public static void gotoStudentInfoActivity(Activity activity, long studentId, int entry) {
        // A null activity is ignored and nothing is started.
        if (activity != null) {
            Intent intent = new Intent(activity, StudentInfoActivity.class);
            intent.putExtra(FIELD_STUDENT_ID, studentId);
            intent.putExtra(FIELD_ENTRY, entry);
            activity.startActivity(intent);
        }
    }
}
