/*
 * Holds the endpoint URLs, code constants and response field names for the teacher client's web
 * API, plus helpers that attach the shared app, version and user-token parameters to requests.
 * Constructing an instance stores a Context and the UserSession in static fields. The static
 * helpers generateRequestParams, generateWebUrl and resolveException read those fields, so an
 * instance must be constructed before they are called. Requests go through the thread-compatible
 * get and post methods, and the resolve methods turn each CommonResponse into a Handler message.
 * filterReturnCode reacts to an expired login.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;
import com.minevia.android.common.web.SyncWebClient;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.library.util.SystemUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Instance methods are protected and take a Handler for results, while the URL and parameter
 * builders are static and usable without an instance once the shared fields are set.
 */
public class BaseApi {

    /**
     * Shared by every instance and every static helper; each new BaseApi overwrites it, so the
     * helpers use whichever Context was passed most recently.
     */
    protected static Context mContext;
    /**
     * Read directly by resolveException, so reporting an exception before any BaseApi exists would
     * throw a NullPointerException here.
     */
    protected static UserSession mUserUtils;

    /**
     * Sent under FIELD_APP by all four parameter builders below, letting the server tell this
     * client apart from others.
     */
    public static final String API_PARAM_APP = "teacher_android"; // 请求参数，标记不同的客户端

    // 首页
    public static final String API_HOME = "http://api.teacher.example" + "/api/app/teacher/index2/";

    // 错误上报
    public static final String API_ERROR_REPORT = "http://api.teacher.example"
            + "/api/app/errreport";

    // APK版本
    public static final String API_APK_VERSION = "http://api.teacher.example"
            + "/api/app/app_update";

    // 验证码
    public static final String API_VERIFYCODE = "http://api.teacher.example"
            + "/api/app/teacher/generate_auth_code/";

    // 获取验证码
    public static final String API_GET_VERIFY_CODE = "http://api.teacher.example"
            + "/api/app/teacher/obtain_verify_code/";

    // 登陆
    public static final String API_LOGIN = "https://api.teacher.example"
            + "/api/app/teacher/login/";

    // 上传推送信息
    public static final String API_UPDATE_PUSH_INFO = "http://api.teacher.example"
            + "/api/app/teacher/upload_push_info/";

    // 上传文件
    public static final String API_UPLOAD_PRESTORE = "http://api.teacher.example"
            + "/netfilesys/rest/upload/app/prestore/";

    // 获取老师信息
    public static final String API_GET_TEACHER_INFO = "http://api.teacher.example"
            + "/api/app/teacher/detail_info/";

    // 更改部分信息
    public static final String API_MODIFY_INFO = "http://api.teacher.example"
            + "/api/app/teacher/change_normal_info/";

    // 修改部分信息类别
    // 1.头像 2.籍贯 3.学年 4.学位 5.高中 6.高中专业 7.高考分数 8.教学经验 9.自我介绍 10.荣誉奖励 11.身份证号
    public static final int API_MODIFY_INFO_CAT_AVATAR = 1;// 头像
    /**
     * These category codes continue the numbering listed above, one distinct value from 1 to 11
     * per editable profile field.
     */
    public static final int API_MODIFY_INFO_CAT_BIRTH_PLACE = 2;// 籍贯
    public static final int API_MODIFY_INFO_CAT_SCHOOL_YEAR = 3;// 学年
    public static final int API_MODIFY_INFO_CAT_DEGREE = 4;// 学位
    public static final int API_MODIFY_INFO_CAT_HIGH_SCHOOL = 5;// 高中
    public static final int API_MODIFY_INFO_CAT_SENIOR_MAJOR = 6;// 高中专业
    public static final int API_MODIFY_INFO_CAT_GAOKAO = 7;// 高考
    public static final int API_MODIFY_INFO_CAT_EXPERIENCE = 8;// 教学经验
    public static final int API_MODIFY_INFO_CAT_DESCRIPTION = 9;// 个人介绍
    public static final int API_MODIFY_INFO_CAT_HONOR = 10;// 荣誉奖励
    public static final int API_MODIFY_INFO_CAT_ID_CARD = 11;// 身份证号

    // 提交反馈信息
    public static final String API_FEEDBACK = "http://api.teacher.example"
            + "/api/app/teacher/commit_feedback/";

    // 检查知识点版本
    public static final String API_KP_UPDATE = "http://api.teacher.example"
            + "/api/app/teacher/check_knowledgepoint_version/";

    // 获取高中列表
    public static final String API_GET_SENIOR_SCHOOLS = "http://api.teacher.example"
            + "/api/app/teacher/get_senior_schools/";

    // 抢题
    public final static String API_QUESTION_CLAIM = "http://api.teacher.example"
            + "/api/app/teacher/claim_question/";

    // 我的题目
    public final static String API_MY_QUESTION = "http://api.teacher.example"
            + "/api/app/teacher/my_questions/";

    // 获取我的学生列表
    public static final String API_MY_STUDENTS = "http://api.teacher.example"
            + "/api/app/teacher/my_students/";

    // 我的粉丝／我的学生
    public static final int API_MY_STUDENTS_FAN = 1;
    /**
     * Selects which list API_MY_STUDENTS returns: 1 for fans, 2 for taught students.
     */
    public static final int API_MY_STUDENTS_TEACH = 2;

    // 教师答题
    public static final String API_QUESTION_ANSWER = "http://api.teacher.example"
            + "/api/app/teacher/answer_question/";

    // 学生性别
    public static final int API_STUDENT_GENDER_MALE = 1;
    public static final int API_STUDENT_GENDER_FEMALE = 0;

    // 题目列表分类
    public static final int API_QUESTION_CAT_ALL = 1; // 全部
    /**
     * Only the values 1 to 4 are defined for the question list category.
     */
    public static final int API_QUESTION_CAT_CHALLENGE = 2; // 抢题
    public static final int API_QUESTION_CAT_URGENT = 3; // 紧急回答
    public static final int API_QUESTION_CAT_APPOINT = 4; // 预约回答

    // 题目列表状态
    public static final int API_QUESTION_STATUS_ALL = 1; // 全部
    /**
     * Only the values 1 and 2 are defined for the question list status, independent of the
     * category codes above.
     */
    public static final int API_QUESTION_STATUS_UNANSWERED = 2; // 未回答

    // 登出
    public static final String API_LOGOUT = "http://api.teacher.example"
            + "/api/app/teacher/logout/";

    // 搜索学生
    public final static String API_SEARCH_STUDENT = "http://api.teacher.example"
            + "/api/app/teacher/find_student/";

    // 获取学生信息
    public final static String API_STUDENT_INFO = "http://api.teacher.example"
            + "/api/app/teacher/student_info/";

    // 我的课程列表
    public static final String API_COURSE_LIST = "http://api.teacher.example"
            + "/api/app/teacher/course_list/";

    // 课程详情
    public static final String API_COURSE_DETAIL = "http://api.teacher.example"
            + "/api/app/teacher/course_detail/";

    // 课程点评
    public static final String API_COURSE_EVALUATE = "http://api.teacher.example"
            + "/api/app/teacher/response_course_comment/";

    // 课程完成
    public static final String API_COURSE_FINISH = "http://api.teacher.example"
            + "/api/app/teacher/set_course_finished/";

    // 来访记录
    public static final String API_RECENTLY_VISITOR_LIST = "http://api.teacher.example"
            + "/api/app/teacher/visitor_list/";

    // 消息
    public static final String API_MSG_COUNT = "http://api.teacher.example"
            + "/api/app/teacher/unread_message_count/";

    /**
     * API_MSG_LIST, API_MSG_READ and API_MSG_DELETE below have no comments of their own. Their
     * paths show the notification listing, mark-read and delete calls that go with the unread
     * count above.
     */
    public static final String API_MSG_LIST = "http://api.teacher.example"
            + "/api/app/teacher/all_notifications/";

    public static final String API_MSG_READ = "http://api.teacher.example"
            + "/api/app/teacher/set_teacher_notification_read/";

    public static final String API_MSG_DELETE = "http://api.teacher.example"
            + "/api/app/teacher/delete_teacher_notification/";

    public static final String API_GET_MUTABLE_DATA = "http://api.teacher.example"
            + "/api/app/teacher/get_mutable_data/";

    public final static String API_IM_TOKEN = "http://api.teacher.example"
            + "/api/app/teacher/get/rtoken/";

    public final static String API_IM_USER_INFO = "http://api.teacher.example"
            + "/api/app/teacher/get/userinfo/";

    public final static String API_COMMIT_EVALUATION_COMPLAIN = "http://api.teacher.example"
            + "/api/app/teacher/commit_question_appeal/";

    /**
     * This one uses the www host rather than the api host the other endpoints use.
     */
    public static final String URL_O2O = "http://www.teacher.example"
            + "/o2o/online/teacher/to_response/";

    public final static String API_PUSH_QUESTION_LIST = "http://api.teacher.example"
            + "/api/app/teacher/new_workbench/";

    public final static String API_PUSH_QUESTION_DETAIL = "http://api.teacher.example" +
            "/api/app/teacher/new_question_detail/";

    /**
     * The string pair and the two negative integers are fixed values used together with
     * API_REFUSE_PUSH_QUESTION.
     */
    public final static String API_REFUSE_ALL_YES = "yes";
    public final static String API_REFUSE_ALL_NO = "no";
    public final static int API_PUSH_QUESTION_OPE_REFUSE = -1;
    public final static int API_PUSH_QUESTION_OPE_INVALID = -2;

    public final static String API_REFUSE_PUSH_QUESTION = "http://api.teacher.example" +
            "/api/app/teacher/operate_push_question/";

    public final static String API_REPORT_PUSH_MODE = "http://api.teacher.example" +
            "/api/app/teacher/change_answer_mode/";

    public final static String API_REPORT_VIEW_QUESTION = "http://api.teacher.example" +
            "/api/app/teacher/track_view_push_question/";

    public final static String API_QUESTION_RESPONSE_EVALUATION = "http://api.teacher.example" +
            "/api/app/teacher/response_evaluation/";

    public final static String API_GET_SHOPPING_LIST = "http://api.teacher.example"
            + "/api/app/teacher/shopping_list/";

    public final static String API_GET_SHOPPING_DETAIL = "http://api.teacher.example"
            + "/api/app/teacher/shopping_detail/";

    public final static String API_POST_RESPONSE_SHOPPING_COMMENT = "http://api.teacher.example"
            + "/api/app/teacher/response_shopping_comment/";

    public final static String API_RECOMMEND_COURSE_LIST = "http://api.teacher.example"
            + "/api/app/teacher/my_goods_list/";

    public final static String API_POST_ADD_OR_UPDATE_LESSON = "http://api.teacher.example"
            + "/api/app/teacher/add_or_update_lesson/";

    public final static String API_POST_CANCEL_LESSON = "http://api.teacher.example"
            + "/api/app/teacher/cancel_lesson/";

    public static final String API_QUESTION_GIVEUP_ANSWER = "http://api.teacher.example"
            + "/api/app/teacher/withdraw_question/";

    public static final String API_QUESTION_REANSWER = "http://api.teacher.example"
            + "/api/app/teacher/reanswer_question/";

    public static final String API_QUESTION_REFUSE_APPOINT = "http://api.teacher.example"
            + "/api/app/teacher/refuse_appointment/";

    /**
     * The heartbeat is the only endpoint on its own host and explicit port, so changing the api
     * host does not move it.
     */
    public static final String API_AV_HEART_BEAT = "http://heartbeat.teacher.example:9801" + "/heart/beat/";

    public static final String API_AV_OPERATE = "http://api.teacher.example" + "/api/app/teacher/operate_question_call/";

    /**
     * These three strings are the operation values that go with API_AV_OPERATE.
     */
    public static final String API_AV_OPERATE_HANGUP = "hang_up";

    public static final String API_AV_OPERATE_REFUSE_CALL = "refuse_answer";

    public static final String API_AV_OPERATE_ACCEPT = "accept_answer";

    public static final String API_AV_UPLOAD_AS_ANSWER = "http://api.teacher.example"
            + "/api/app/teacher/commit_call_voices/";

    // 修改支付信息
    public static final String API_POST_CHANGE_PAY_INFO = "http://api.teacher.example"
            + "/api/app/teacher/change_pay_info/";

    // 修改绑定手机
    public static final String API_POST_CHANGE_PHONE = "http://api.teacher.example"
            + "/api/app/teacher/change_phone/";

    public static final String API_POST_LESSON_CALL = "http://api.teacher.example"
            + "/api/app/teacher/lesson_call/";

    /**
     * 返回码 1.请求成功 -11.登录过期 -14.资料未完善
     */
    public static final String FIELD_RETCODE = "retcode";

    public static final String FIELD_APP = "app";

    public static final String FIELD_VERSION_CODE = "version_code";

    public static final String FIELD_USER_TOKEN = "user_token";

    /**
     * The constant name and the wire key differ. generateWebUrl puts the AppUtils device id under
     * the key "dayi_token".
     */
    public static final String FIELD_DEVICE_ID = "dayi_token";

    public static final String FIELD_DATA = "data";

    /**
     * Only RETCODE_LOGIN_EXPIRE gets handling in this class, in filterReturnCode.
     * RETCODE_NEED_UPDATE_INFO is defined but nothing here branches on it.
     */
    public static final int RETCODE_SUCCESS = 1;

    public static final int RETCODE_LOGIN_EXPIRE = -11;

    public static final int RETCODE_NEED_UPDATE_INFO = -14;

    /**
     * The constructor's only work is to set the two shared static fields.
     */
    public BaseApi(Context context) {
        mContext = context;
        mUserUtils = UserSession.getInstance();
    }

    public static String generateRequestUrl(String url, Context context) {
        StringBuilder builder = new StringBuilder(url);

        builder.append("?");
        builder.append(FIELD_APP);
        builder.append("=");
        builder.append(API_PARAM_APP);
        builder.append("&");

        builder.append(FIELD_VERSION_CODE);
        builder.append("=");
        builder.append(SystemUtils.getAppVersionName(context));
        builder.append("&");

        builder.append(FIELD_USER_TOKEN);
        builder.append("=");
        builder.append(UserSession.getInstance().getUserToken());

        return builder.toString();
    }

    /**
     * Carries the same three pairs as generateRequestUrl, but as RequestParams for a request body.
     * It uses the static mContext, so it depends on a prior construction.
     */
    public static RequestParams generateRequestParams() {
        RequestParams params = new RequestParams();
        params.put(FIELD_APP, API_PARAM_APP);
        params.put(FIELD_VERSION_CODE, SystemUtils.getAppVersionName(mContext));
        params.put(FIELD_USER_TOKEN, UserSession.getInstance().getUserToken());
        return params;
    }

    public static String generateWebUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            StringBuilder builder = new StringBuilder(url);
            if (url.contains("?")) {
                builder.append("&");
            } else {
                builder.append("?");
            }
            builder.append(FIELD_USER_TOKEN);
            builder.append("=");
            builder.append(UserSession.getInstance().getUserToken());

            builder.append("&");
            builder.append(FIELD_APP);
            builder.append("=");
            builder.append(API_PARAM_APP);

            builder.append("&");
            builder.append(FIELD_VERSION_CODE);
            builder.append("=");
            builder.append(SystemUtils.getAppVersionName(mContext));

            builder.append("&");
            builder.append(FIELD_DEVICE_ID);
            builder.append("=");
            builder.append(AppUtils.getDeviceId(mContext));
            return builder.toString();
        }
        return url;
    }

    /**
     * Builds a new, mutable HashMap on each call, so callers may add their own entries before
     * sending.
     */
    public static Map<String, String> generateParamMap(Context context) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put(FIELD_APP, API_PARAM_APP);
        paramMap.put(FIELD_USER_TOKEN, UserSession.getInstance().getUserToken());
        paramMap.put(FIELD_VERSION_CODE, SystemUtils.getAppVersionName(context));
        return paramMap;
    }

    /**
     * A null context makes this a no-op. Every code other than -11 is ignored here, including
     * RETCODE_NEED_UPDATE_INFO.
     */
    public static void filterReturnCode(Context context, int retCode) {
        if (context == null) {
            return;
        }

        // 登录过期
        if (retCode == RETCODE_LOGIN_EXPIRE) {
            // The broadcast carries only its action string, so receivers must register for exactly
            // "im.dayi.android.login.expire".
            Intent intent = new Intent();
            intent.setAction("im.dayi.android.login.expire");
            context.sendBroadcast(intent);
            // An expired login also cancels any audio or video call in progress, through the
            // cancel event posted on the default EventBus.
            EventBus.getDefault().post(new AVChatEvent(AVChatEvent.TYPE_CANCEL_AV));
        }
    }

    /**
     * Joins a fixed label, the current time in milliseconds and a fixed suffix, and passes the
     * result to StringUtils.encrypt. It returns "label,time,digest", so the server can rebuild the
     * digest from the plain fields. Calls in different milliseconds give different tokens.
     */
    public static String setupRequestionToken() {
        long time = System.currentTimeMillis();
        String prama = "ExampleClient";
        String apikey = prama + time + "REQUEST_TOKEN_SALT_PLACEHOLDER";
        apikey = "ExampleClient," + time + "," + StringUtils.encrypt(apikey);
        return apikey;
    }

    /**
     * 对API接口的异常进行捕获
     *
     * @param throwable               捕获的异常
     * @param apiURI                  接口地址
     * @param apiName                 接口名称
     * @param reportExceptionToServer 是否上报异常
     */
    public static void resolveException(Throwable throwable, String apiURI,
                                        String apiName, boolean reportExceptionToServer) {
        // Logging always happens under tag "DYJ", even when reporting is off.
        Logger.e("DYJ", apiName + " Exception", throwable);
        if (reportExceptionToServer) {
            // Reporting sends the api name, the URI, the user id and the full stack trace to the
            // analytics error report through the shared mContext.
            StringBuilder builder = new StringBuilder();
            builder.append(apiName).append(" api exception, the apiURI is [")
                    .append(apiURI);
            builder.append(", userId is [").append(mUserUtils.getUserId())
                    .append("]\n").append(Log.getStackTraceString(throwable));
            MobclickAgent.reportError(
                    mContext, builder.toString());
        }
    }

    /**
     * 统一解析API的正常返回码<br>
     * 成功时发送successWhat<br>
     * 失败时发送failWhat和msg，response为空时只发送failWhat<br>
     *
     * @param response    返回的数据
     * @param handler     Handler
     * @param successWhat 成功的消息
     * @param failWhat    失败的消息
     */
    @SuppressWarnings("rawtypes")
    protected void resolveNormalReturnResult(CommonResponse response,
                                             Handler handler, int successWhat, int failWhat) {
        // There are three outcomes. Success sends successWhat with no obj. A failed response sends
        // failWhat with the server message as obj. A null response sends failWhat with obj left
        // null, so receivers of failWhat must allow a null message.
        if (response != null) {
            if (response.isSucceed()) {
                sendMsgToHandler(handler, successWhat);
            } else {
                sendMsgToHandler(handler, failWhat, response.getMsg());
            }
        } else {
            sendMsgToHandler(handler, failWhat);
        }
    }

    /**
     * 统一解析API的正常返回码<br>
     * 成功时发送successWhat<br>
     * 当返回码为retCode时发送retCodeWhat和msg<br>
     * 其它失败情况发送failWhat和msg，response为空时只发送failWhat<br>
     *
     * @param response    返回的数据
     * @param handler     Handler
     * @param successWhat Handler返回的数据
     * @param failWhat    Handler返回的数据
     * @param retCode     需要特殊分发处理的返回码
     * @param retCodeWhat Handler返回当returncode为resultCode时返回的数据
     */
    protected void resolveReturnResultWithOneFailRetcode(
            CommonResponse response, Handler handler, int successWhat,
            int failWhat, int retCode, int retCodeWhat) {
        // The checks run in order, so success wins over retCode. A response with retCode -11,
        // called with retCode = -11, sends retCodeWhat plus its message. Any other failure sends
        // failWhat, and a null response sends failWhat with no obj.
        if (response != null) {
            if (response.isSucceed()) {
                sendMsgToHandler(handler, successWhat);
            } else if (response.getRetcode() == retCode) {
                sendMsgToHandler(handler, retCodeWhat, response.getMsg());
            } else {
                sendMsgToHandler(handler, failWhat, response.getMsg());
            }
        } else {
            sendMsgToHandler(handler, failWhat);
        }
    }

    /**
     * handler must not be null; the call on it would throw a NullPointerException.
     */
    protected void sendMsgToHandler(Handler handler, int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    protected void sendMsgToHandler(Handler handler, int what) {
        handler.sendEmptyMessage(what);
    }

    // 主线程使用异步请求，其它线程使用同步请求
    protected void postRequestThreadCompatible(String url,
                                               RequestParams params, CommonResponseHandler handler) {
        // Looper.myLooper() is null on threads without a looper, which never equals the main
        // looper, so those threads also take the SyncWebClient branch. On the main thread only
        // AsyncWebClient is used.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AsyncWebClient.post(mContext, url, params, handler);
        } else {
            SyncWebClient.post(mContext, url, params, handler);
        }
    }

    protected void getRequestThreadCompatible(String url, RequestParams params,
                                              CommonResponseHandler handler) {
        // The same thread test as postRequestThreadCompatible, applied to GET requests, so either
        // kind of call picks its client the same way.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AsyncWebClient.get(mContext, url, params, handler);
        } else {
            SyncWebClient.get(mContext, url, params, handler);
        }
    }

}
