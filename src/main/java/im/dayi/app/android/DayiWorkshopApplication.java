/*
 * Sets up each process of the app and answers chat user lookups. onCreate runs initApplication,
 * which in every process initialises the session, preferences, message utilities, the shared
 * ApiCenter, the image loader, the upload manager and toasts. Audio/video chat, RongIM and the
 * socket start only when getCurProcessName matches the main process name; RongIM also starts in
 * its push process. Afterwards onCreate installs the AppException handler and turns logging off.
 * As RongIM's UserInfoProvider, getUserInfo resolves a chat id from the IMUtils cache, the
 * signed-in user, one fixed id, or a server request, which runs inline off the main thread and on
 * a background thread when called from the main thread.
 */
package im.dayi.app.android;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.activeandroid.app.Application;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.AVChatTimer;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.HttpUploader;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.MsgUtil;

import im.dayi.app.android.manager.exception.AppException;
import im.dayi.app.android.manager.qiniu.CustomUploadManager;
import im.dayi.app.android.manager.webapi.ApiCenter;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.ChatUserInfo;
import im.dayi.app.android.model.keypoint.Subject;
import im.dayi.app.android.module.im.listener.CustomConversationBehaviorListener;
import im.dayi.app.android.module.im.listener.CustomReceivePushMessageListener;
import im.dayi.app.android.module.im.msg.RecommendCourseMessage;
import im.dayi.app.android.module.im.msg.RecommendCourseMessageProvider;
import im.dayi.app.android.utils.socket.SocketUtil;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.ToastUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DayiWorkshopApplication extends Application implements RongIM.UserInfoProvider {

    public static boolean isIMOnline = false;

    /**
     * Created in initApplication, so it is null until this process's Application onCreate has run.
     * It is static so code can reach it without a context.
     */
    public static ApiCenter apiCenter;

    private UserSession mUserUtils;

    //Global Data Store;
    public static List<Subject> mSubjectForKeyPointsList;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the default exception handler is installed, so a crash during initialisation
        // is not routed to AppException's handler.
        initApplication();

        // Exception Handler
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());

        //关闭日志输出
        Logger.disableLogging();
    }

    private void initApplication() {
        // UserSession and Preferences must be initialised before any getInstance call. The base
        // activities call both getInstance methods in their onCreate.
        UserSession.init(this, "im.dayi.app");
        mUserUtils = UserSession.getInstance();
        Preferences.init(this);
        MsgUtil.init();

        // ApiCenter
        apiCenter = new ApiCenter(this);

        // 初始化ImageLoader
        initImageLoader(getApplicationContext());

        //初始化音视频通讯相关
        initAV();

        // 初始化IM
        initRongIM();

        // 上传文件init
        CustomUploadManager.init();

        // ToastUtil
        ToastUtil.init(this);

        //Socket
        initSocket();
    }

    /**
     * 初始化ImageLoader
     */
    private void initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Three loader threads run at priority NORM_PRIORITY - 2 (5 - 2 = 3). Memory keeps one
        // cached size per image. The disk cache has no size limit, sits under the app's cache
        // folder and uses MD5-hashed file names. LIFO order loads the newest request first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(FileCache.getFullPath("/dayi.im/caches/"))))
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initAV() {
        // Application.onCreate runs once per process, so the process-name check keeps the chat
        // timer and helper to the main process. They start only from API 14 (ICE_CREAM_SANDWICH).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && "im.dayi.app.android".equals(getCurProcessName(getApplicationContext()))) {
            AVChatTimer.init();
            AVChatHelper.init(this);
        }
    }

    /**
     * 初始化 RongIM sdk
     */
    private void initRongIM() {
        String curProcessName = getCurProcessName(getApplicationContext());
        // RongIM is initialised in both the main and the push process. The provider, the listeners
        // and the RecommendCourseMessage type and template are registered only in the main
        // process.
        if ("im.dayi.app.android".equals(curProcessName) || "io.rong.push".equals(curProcessName)) {
            RongIM.init(this);
            if ("im.dayi.app.android".equals(curProcessName)) {
                RongIM.setUserInfoProvider(this, true);
                RongIM.setConversationBehaviorListener(new CustomConversationBehaviorListener());
                RongIM.setOnReceivePushMessageListener(new CustomReceivePushMessageListener());

                //RongIM Register message type and template
                RongIM.registerMessageType(RecommendCourseMessage.class);
                RongIM.registerMessageTemplate(new RecommendCourseMessageProvider());
            }
        }
    }

    private void initSocket() {
        if ("im.dayi.app.android".equals(getCurProcessName(getApplicationContext()))) {
            SocketUtil.init(getApplicationContext());
        }
    }

    /**
     * Lookup order: the cached ChatUserInfo, used only when isEmpty() is false; then the signed-in
     * user's own IM id, built by IMUtils.generateIMTeacherId; then one hard-coded id, which gets a
     * fixed name and an empty avatar URI; and last a server request.
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        ChatUserInfo chatUserInfo = IMUtils.getUserInfo(userId);
        if (!chatUserInfo.isEmpty()) {
            return IMUtils.generateRongIMUserInfo(chatUserInfo);
        } else if (userId.equals(IMUtils.generateIMTeacherId(mUserUtils.getUserId()))) {
            return new UserInfo(userId, mUserUtils.getUserNick(), Uri.parse(mUserUtils.getUserAvatar()));
        } else if (userId.equals("KEFU1427424698841")) {
            return new UserInfo(userId, "客服咨询", Uri.parse(""));
        }
        return getIMUserInfo(userId);
    }

    /**
     * Runs the server lookup off the main thread. Its return value is dropped, so its only lasting
     * effect is the IMUtils.cacheUserInfo call on success.
     */
    class GetImUserInfoThread extends Thread {
        private String userId;

        public GetImUserInfoThread(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            childThreadIMUserInfo(userId);
        }
    }

    /**
     * Android does not allow network calls on the main thread. There, the request moves to
     * GetImUserInfoThread and a placeholder UserInfo is returned at once. On any other thread the
     * caller blocks and gets the real result or the fallback.
     */
    private UserInfo getIMUserInfo(String userId) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            return childThreadIMUserInfo(userId);
        } else {
            new GetImUserInfoThread(userId).start();
            return new UserInfo(userId, "小助手", Uri.parse(""));
        }
    }

    /**
     * Posts BaseApi's common parameters plus userId. Only a retcode of 1 with a non-null data
     * object yields a real name and portrait, which are cached and returned. Any other reply, or
     * any exception while posting or parsing, falls through to a fixed fallback name with an empty
     * avatar URI.
     */
    private UserInfo childThreadIMUserInfo(String userId) {
        String url = "http://web.example/api/app/teacher/get/userinfo/";
        Map<String, String> params = BaseApi.generateParamMap(this);
        params.put("userId", userId);
        String response;
        try {
            response = HttpUploader.post(url, params, null);
            JSONObject json = JSONUtil.toJSONObject(response);
            if (json.getIntValue("retcode") == 1) {
                JSONObject userJson = json.getJSONObject("data");
                if (userJson != null) {
                    ChatUserInfo chatUserInfo = new ChatUserInfo(userId);
                    chatUserInfo.setName(userJson.getString("name"));
                    chatUserInfo.setPortrait(userJson.getString("portrait"));
                    //将用户信息cache
                    IMUtils.cacheUserInfo(chatUserInfo);
                    return IMUtils.generateRongIMUserInfo(chatUserInfo);
                }
            }
        } catch (Exception e) {
            // 获取失败时返回默认信息
        }
        return new UserInfo(userId, "小助手老师", Uri.parse(""));
    }

    /**
     * 获取当前应用所在进程名
     *
     * @param c context
     * @return process name
     */
    public static String getCurProcessName(Context c) {
        // Matches this process's pid against the running app processes and returns null when none
        // matches. The callers here write "name".equals(result), so a null result counts as a
        // mismatch and does not throw.
        int myPid = android.os.Process.myPid();
        ActivityManager myActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo procInfo : myActivityManager.getRunningAppProcesses()) {
            if (procInfo.pid == myPid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * 获取当前应用所在进程的描述信息
     *
     * @param c context
     * @return RunningAppProcessInfo
     */
    public static ActivityManager.RunningAppProcessInfo getCurProcessInfo(Context c) {
        // Does the same pid match as getCurProcessName but returns the whole record. The base
        // activities read its importance field in onStop. Returns null when no entry matches.
        int myPid = android.os.Process.myPid();
        ActivityManager myActivityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo procInfo : myActivityManager.getRunningAppProcesses()) {
            if (procInfo.pid == myPid) {
                return procInfo;
            }
        }
        return null;
    }
}
