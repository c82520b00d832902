package com.minevia.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.anchorer.lib.util.Logger;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.model.ChatUserInfo;
import im.dayi.app.library.view.CustomProgressDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/**
 * 融云IM操作工具类
 */
public class IMUtils {

    public static final String userInfoKeyPrefix = "chatinfo_";
    public static final String nameSuffix = "_name";
    public static final String portraitSuffix = "_portrait";

    private static final String teacherPrefix = "teacher_";
    private static final String studentPrefix = "student_";

    // Number of token retries after a failed connection attempt
    public static int retryCount = 0;

    public interface ImConnectListener {
        public void onGetTokenFail(String errorMsg);
        public void onConnectSuccess();
        public void onConnectFail(String errorMsg);
    }

    static class ConnectionStatusHandler implements RongIMClient.ConnectionStatusListener {

        @Override
        public void onChanged(ConnectionStatus connectionStatus) {
            switch (connectionStatus) {
                case CONNECTED:
                    DayiWorkshopApplication.isIMOnline = true;
                    break;
                case DISCONNECTED:
                    DayiWorkshopApplication.isIMOnline = false;
                    break;
                case NETWORK_UNAVAILABLE:
                    DayiWorkshopApplication.isIMOnline = false;
                    break;
                case KICKED_OFFLINE_BY_OTHER_CLIENT:
                    DayiWorkshopApplication.isIMOnline = false;
                    break;
                default:
                    break;
            }
        }
    }

    static void notifyConnectSuccessBridge(ImConnectListener connectListener) {
        notifyConnectSuccess(connectListener);
    }

    static void requestImTokenBridge(ImConnectListener connectListener, RongIMClient.OnReceiveMessageListener messageListener, boolean needErrorHandle) {
        requestImToken(connectListener, messageListener, needErrorHandle);
    }

    static void connectWithTokenBridge(ImConnectListener connectListener, String token, RongIMClient.OnReceiveMessageListener messageListener) {
        connectWithToken(connectListener, token, messageListener);
    }

    public static void cacheUserInfo(ChatUserInfo chatUserInfo) {
        if (chatUserInfo != null) {
            String imId = chatUserInfo.getUserId();
            String name = chatUserInfo.getName();
            String portrait = chatUserInfo.getPortrait();

            Preferences.getInstance().set(buildNameKey(imId), name);
            Preferences.getInstance().set(buildPortraitKey(imId), portrait);
        }
    }

    public static void updateUserInfo(ChatUserInfo chatUserInfo) {
        String imId = chatUserInfo.getUserId();
        if (Preferences.getInstance().hasKey(buildNameKey(imId))) {
            String name = chatUserInfo.getName();
            String portrait = chatUserInfo.getPortrait();

            Preferences.getInstance().set(buildNameKey(imId), name);
            Preferences.getInstance().set(buildPortraitKey(imId), portrait);
        }
    }

    public static ChatUserInfo getUserInfo(String imId) {
        ChatUserInfo chatUserInfo = new ChatUserInfo(imId);

        chatUserInfo.setName(Preferences.getInstance().getString(buildNameKey(imId)));
        chatUserInfo.setPortrait(Preferences.getInstance().getString(buildPortraitKey(imId)));

        return chatUserInfo;
    }

    private static String buildNameKey(String imId) {
        return userInfoKeyPrefix + imId + nameSuffix;
    }

    private static String buildPortraitKey(String imId) {
        return userInfoKeyPrefix + imId + portraitSuffix;
    }

    public static String generateIMTeacherId(long userId) {
        return teacherPrefix + userId;
    }

    public static String generateIMStudentId(long studentId) {
        return studentPrefix + studentId;
    }

    public static int resolveStudentId(String imId) {
        int studentId = 0;
        if (!TextUtils.isEmpty(imId) && imId.startsWith(studentPrefix)) {
            String idStr = imId.substring(studentPrefix.length());
            try {
                studentId = Integer.parseInt(idStr);
            } catch (Exception e) {
                Logger.e("DYJ", "IMUtils resolveStudentId Exception", e);
            }
        }
        return studentId;
    }

    public static UserInfo generateRongIMUserInfo(ChatUserInfo chatUserInfo) {
        UserInfo rongIMUserInfo;
        if (chatUserInfo != null) {
            String portraitUriStr = chatUserInfo.getPortrait();
            rongIMUserInfo = new UserInfo(
                    chatUserInfo.getUserId(),
                    chatUserInfo.getName(),
                    TextUtils.isEmpty(portraitUriStr) ? null : Uri.parse(portraitUriStr));
        } else {
            rongIMUserInfo = new UserInfo(null, null, null);
        }
        return rongIMUserInfo;
    }

    public static void setRongIMReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIM.setOnReceiveMessageListener(listener);
    }

    public static void connectRongIMServer(final ImConnectListener connectListener, final RongIMClient.OnReceiveMessageListener messageListener) {
        if (!DayiWorkshopApplication.isIMOnline) {
            UserSession accountManager = UserSession.getInstance();
            String rongIMToken = accountManager.getUserImToken();
            if (TextUtils.isEmpty(rongIMToken)) {
                if (accountManager.isLogin()) {
                    requestImToken(connectListener, messageListener, false);
                    return;
                } else {
                    notifyTokenFailed(connectListener, "未登录");
                    return;
                }
            } else {
                connectWithToken(connectListener, rongIMToken, messageListener);
            }
        } else {
            notifyConnectSuccess(connectListener);
        }
    }

    private static void requestImToken(ImConnectListener connectListener, RongIMClient.OnReceiveMessageListener messageListener, boolean needErrorHandle) {
        TokenRequest request = new TokenRequest("GetIMToken", true, connectListener, messageListener);
        DayiWorkshopApplication.apiCenter.getImToken(needErrorHandle, request);
    }

    static void notifyTokenFailed(ImConnectListener connectListener, String msg) {
        if (connectListener != null) {
            connectListener.onGetTokenFail(msg);
        }
    }

    private static void notifyConnectSuccess(ImConnectListener connectListener) {
        if (connectListener != null) {
            connectListener.onConnectSuccess();
        }
    }

    static void notifyConnectFailed(ImConnectListener connectListener, String msg) {
        if (connectListener != null) {
            connectListener.onConnectFail(msg);
        }
    }

    private static void connectWithToken(final ImConnectListener connectListener, final String rongIMToken, final RongIMClient.OnReceiveMessageListener messageListener) {
        try {
            RongIM.connect(rongIMToken, new ConnectCallbackImpl(connectListener, messageListener));
        } catch (Exception e) {
            Logger.e("DYJ", "IMConnect Exception", e);
            DayiWorkshopApplication.isIMOnline = false;
            notifyConnectFailed(connectListener, "连接融云异常");
            retryCount = 0;
        }
    }

    public static int getTotalUnreadCount() {
        int totalCount = 0;
        if (RongIM.getInstance() != null && RongIMClient.getInstance() != null) {
            try {
                RongIMClient imClient = RongIM.getInstance().getRongIMClient();
                int privateCount = imClient.getTotalUnreadCount();
                int customerServiceCount = imClient.getUnreadCount(Conversation.ConversationType.CUSTOMER_SERVICE, "YOUR_CUSTOMER_SERVICE_ID");
                totalCount = customerServiceCount + privateCount;
            } catch (Exception e) {
            }
        }
        return totalCount;
    }

    public static int getChatUnreadCount() {
        int chatUnreadCount = 0;
        if (RongIM.getInstance() != null && RongIMClient.getInstance() != null) {
            try {
                chatUnreadCount = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
            } catch (Exception e) {
            }
        }
        return chatUnreadCount;
    }

    public static void requestChat(final Context context, final int studentId, final String studentName, final String studentAvatar) {
        if (!DayiWorkshopApplication.isIMOnline) {
            CustomProgressDialog.showProgressDialog(context, false, "初始化聊天");
            connectRongIMServer(new ChatStartCallback(context, studentId, studentName, studentAvatar), null);
        } else {
            openPrivateChat(context, studentId, studentName, studentAvatar);
        }
    }

    static void openPrivateChat(
            final Context context,
            final int studentId,
            final String studentName,
            final String studentPortrait) {

        if (context != null) {
            ChatUserInfo chatUserInfo = new ChatUserInfo(IMUtils.generateIMStudentId(studentId));
            chatUserInfo.setName(studentName);
            chatUserInfo.setPortrait(studentPortrait);
            IMUtils.cacheUserInfo(chatUserInfo);
            String uriStr = "rong://im.dayi.app.android/conversation/private?"
                    + "targetId=" + chatUserInfo.getUserId()
                    + "&title=" + chatUserInfo.getName();

            Logger.d("DYJ", "StudentInfoActivity startChat: " + uriStr);

            Intent chatIntent = new Intent();
            chatIntent.setData(Uri.parse(uriStr));
            context.startActivity(chatIntent);
        }
    }
}
