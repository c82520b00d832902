/*
 * Every method either forwards its arguments unchanged to one of five sub-APIs, or issues its own
 * async request through AsyncWebClient. The requests made here wrap the answer in a
 * CommonResponseHandler. Its onSuccess checks the envelope's success code, parses the data text as
 * a JSON object, and reports through one of three channels: a Handler message built by the
 * inherited sendMsgToHandler, an EventBus event, or MsgUtil state followed by a broadcast. All
 * results arrive later, on the callback, never as return values. The message ids are chosen by the
 * caller and only passed back.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.MsgUtil;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;
import com.minevia.android.common.web.EmptyResponseHandler;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.event.PushQuestionCountEvent;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.model.Student;
import im.dayi.app.library.util.JSONUtil;

import java.io.File;

/**
 * The one entry every screen calls. Calls held by UserApi, QuestionApi, CourseApi, HomeApi and
 * ErrorReportApi are passed on to them; the rest are answered here.
 */
public class ApiCenter extends BaseApi {

    /**
     * Created once in the constructor and never replaced, so every forwarded call on this instance
     * goes to the same sub-API objects.
     */
    private UserApi mUserApi;
    private QuestionApi mQuestionApi;
    private CourseApi mCourseApi;
    private HomeApi mHomeApi;
    private ErrorReportApi mErrorReportApi;

    /**
     * All five sub-APIs share the context given here, so one ApiCenter fixes the context for every
     * request it sends.
     */
    public ApiCenter(Context context) {
        super(context);
        mUserApi = new UserApi(context);
        mQuestionApi = new QuestionApi(context);
        mCourseApi = new CourseApi(context);
        mHomeApi = new HomeApi(context);
        mErrorReportApi = new ErrorReportApi(context);
    }

    // ---------------- UserApi ----------------

    public void getLoginVerifyImage(Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.getLoginVerifyImage(handler, msgResultOk, msgResultFail);
    }

    /**
     * Three message ids are forwarded as given; which one UserApi sends back is decided there.
     */
    public void login(String account, String password, String verifyCode, Handler handler, int msgResultOk,
                      int msgResultUpdate, int msgResultFail) {
        mUserApi.login(account, password, verifyCode, handler, msgResultOk, msgResultUpdate, msgResultFail);
    }

    public void logout(Handler handler, int msgResultOk) {
        mUserApi.logout(handler, msgResultOk);
    }

    public void feedback(String feedback, Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.feedback(feedback, handler, msgResultOk, msgResultFail);
    }

    public void getUserInfo(Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.getUserInfo(handler, msgResultOk, msgResultFail);
    }

    public void getVerifyCode(String phoneNum, Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.getVerifyCode(phoneNum, handler, msgResultOk, msgResultFail);
    }

    public void modifyPhone(String phoneNum, String verifyCode, Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.modifyPhone(phoneNum, verifyCode, handler, msgResultOk, msgResultFail);
    }

    /**
     * Takes a ready RequestParams; the overload below takes a single key and value instead. Both
     * pass category through unchanged.
     */
    public void modifyInfo(int category, RequestParams params, Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.modifyInfo(category, params, handler, msgResultOk, msgResultFail);
    }

    public void modifyInfo(int category, String key, String value, Handler handler, int msgResultOk,
                           int msgResultFail) {
        mUserApi.modifyInfo(category, key, value, handler, msgResultOk, msgResultFail);
    }

    public void getSeniorSchoolList(int cityId, Handler handler, int msgResultOk, int msgResultFail) {
        mUserApi.getSeniorSchoolList(cityId, handler, msgResultOk, msgResultFail);
    }

    // ---------------- QuestionApi ----------------

    public void getPushQuestionList(Handler handler, int successMsg, int failMsg) {
        mQuestionApi.getPushQuestionList(handler, successMsg, failMsg);
    }

    public void getQuestionDetail(int qid, String questionToken, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.getQuestionDetail(qid, questionToken, handler, successMsg, failMsg);
    }

    /**
     * Takes no Handler or message ids, so the caller receives no result through this method.
     */
    public void getPushQuestionDetail(String questionToken) {
        mQuestionApi.getPushQuestionDetail(questionToken);
    }

    public void refusePushQuestion(int subject, String reason, QuestionModel questionModel, Handler handler,
                                   int successMsg, int failMsg) {
        mQuestionApi.refusePushQuestion(subject, reason, questionModel, handler, successMsg, failMsg);
    }

    public void reportPushMode(boolean isPushMode, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.reportPushMode(isPushMode, handler, successMsg, failMsg);
    }

    /**
     * Takes no Handler or message ids, so the caller receives no result through this method.
     */
    public void reportViewQuestion(String questionToken) {
        mQuestionApi.reportViewQuestion(questionToken);
    }

    public void updateKpVersion() {
        mQuestionApi.updateKpVersion();
    }

    /**
     * A fourth message id, specialFailMsg, is forwarded alongside the usual pair.
     */
    public void claimQuestion(int qid, String questionToken, int subject, int keypoint, int ansTime,
                              Handler handler, int successMsg, int failMsg, int specialFailMsg) {
        mQuestionApi.claimQuestion(qid, questionToken, subject, keypoint, ansTime, handler, successMsg, failMsg,
                specialFailMsg);
    }

    public void responseEvaluation(int qid, String content, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.responseEvaluation(qid, content, handler, successMsg, failMsg);
    }

    public void complainEvaluate(String questionToken, String appealContent, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.complainEvaluate(questionToken, appealContent, handler, successMsg, failMsg);
    }

    public void giveupAnswer(int qid, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.giveupAnswer(qid, handler, successMsg, failMsg);
    }

    public void reAnswer(int qid, int clean, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.reAnswer(qid, clean, handler, successMsg, failMsg);
    }

    /**
     * Takes the answer's files as one filenames string, unlike the overload below, which takes
     * File objects.
     */
    public void answerQuestion(int qid, int subject, int kpId, long teacherId, String text, String note,
                               String filenames, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.answerQuestion(qid, subject, kpId, teacherId, text, note, filenames, handler, successMsg,
                failMsg);
    }

    /**
     * Offers two picture slots and three audio slots, each audio with its own length. Unused slots
     * are passed as null with length 0, as the audio-only helpers below do.
     */
    public void answerQuestion(int qid, int subject, int kpId, long teacherId, String text, String note,
                               File pic, File pic2, File audio1, int audio1Len, File audio2, int audio2Len,
                               File audio3, int audio3Len, Handler handler, int successMsg, int failMsg) {
        mQuestionApi.answerQuestion(qid, subject, kpId, teacherId, text, note, pic, pic2, audio1, audio1Len,
                audio2, audio2Len, audio3, audio3Len, handler, successMsg, failMsg);
    }

    /**
     * 直接提交文字和一段录音（上传失败时使用）
     */
    public void answerQuestionWithAudio(int qid, int subject, int kpId, long teacherId, String text, File audio,
                                        int audioLen, Handler handler, int successMsg, int failMsg) {
        // Fills only the text and the first audio slot. note, both pictures and the other two
        // audio slots go as null, with lengths 0.
        mQuestionApi.answerQuestion(qid, subject, kpId, teacherId, text, null, null, null, audio, audioLen,
                null, 0, null, 0, handler, successMsg, failMsg);
    }

    /**
     * 直接提交一段录音（上传失败时使用）
     */
    public void answerQuestionWithAudio(int qid, int subject, int kpId, long teacherId, File audio, int audioLen,
                                        Handler handler, int successMsg, int failMsg) {
        // Same as the overload above with text null; for example, audio plus audioLen 30 sends
        // just that one clip.
        answerQuestionWithAudio(qid, subject, kpId, teacherId, null, audio, audioLen, handler, successMsg, failMsg);
    }

    public void refuseQuestionAppoint(QuestionModel questionModel, String reason, String refuseAll,
                                      Handler handler, int successMsg, int failMsg) {
        mQuestionApi.refuseQuestionAppoint(questionModel, reason, refuseAll, handler, successMsg, failMsg);
    }

    // ---------------- CourseApi ----------------

    public void getCourseDetail(int courseType, int courseId, Handler handler, int successMsg, int failMsg) {
        mCourseApi.getCourseDetail(courseType, courseId, handler, successMsg, failMsg);
    }

    public void getGreatCourseDetail(int courseType, int courseId, Handler handler, int successMsg, int failMsg) {
        mCourseApi.getGreatCourseDetail(courseType, courseId, handler, successMsg, failMsg);
    }

    public void evaluateCourse(int commentId, String response, String responseTags, Handler handler,
                               int successMsg, int failMsg) {
        mCourseApi.evaluateCourse(commentId, response, responseTags, handler, successMsg, failMsg);
    }

    public void setCourseFinished(int courseType, int courseId, Handler handler, int successMsg, int failMsg) {
        mCourseApi.setCourseFinished(courseType, courseId, handler, successMsg, failMsg);
    }

    /**
     * With this overload, the caller's handler reads the envelope itself instead of receiving
     * Handler messages.
     */
    public void setCourseFinished(int courseType, int courseId, CommonResponseHandler responseHandler) {
        mCourseApi.setCourseFinished(courseType, courseId, responseHandler);
    }

    /**
     * Besides success and failure, this call has a separate emptyMsg id, forwarded as given.
     */
    public void getCourseList(Handler handler, int successMsg, int emptyMsg, int failMsg) {
        mCourseApi.getCourseList(handler, successMsg, emptyMsg, failMsg);
    }

    public void getOrderDetail(int orderId, Handler handler, int successMsg, int failMsg) {
        mCourseApi.getOrderDetail(orderId, handler, successMsg, failMsg);
    }

    public void respondOrderComment(int shoppingCommentId, String commentRespondContent, Handler handler,
                                    int successMsg, int failMsg) {
        mCourseApi.respondOrderComment(shoppingCommentId, commentRespondContent, handler, successMsg, failMsg);
    }

    /**
     * isAdd chooses between adding and updating; id is passed in both cases.
     */
    public void addOrUpdateCourse(boolean isAdd, int id, String scheduleTime, int scheduleLength, Handler handler,
                                  int successMsg, int failMsg) {
        mCourseApi.addOrUpdateCourse(isAdd, id, scheduleTime, scheduleLength, handler, successMsg, failMsg);
    }

    public void courseCall(int courseId, Handler handler, int successMsg, int failMsg) {
        mCourseApi.courseCall(courseId, handler, successMsg, failMsg);
    }

    // ---------------- HomeApi / ErrorReportApi ----------------

    public void getHome(Handler handler, int successMsg, int failMsg) {
        mHomeApi.getHome(handler, successMsg, failMsg);
    }

    public void reportError(Throwable ex) {
        mErrorReportApi.reportError(ex);
    }

    // ---------------- 以下接口只在ApiCenter中 ----------------

    /**
     * 获取融云Token，结果交给handler（data.im_token）
     */
    public void getImToken(boolean needErrorHandle, CommonResponseHandler handler) {
        // Sends no parameters; the given handler does all parsing of the envelope.
        AsyncWebClient.get(mContext, "http://api.example/api/app/teacher/get/rtoken/", null, handler);
    }

    /**
     * 获取最新版本信息，结果交给handler
     */
    public void getLatestReleaseVersionInfo(CommonResponseHandler handler) {
        AsyncWebClient.get(mContext, "http://api.example/api/app/app_update", null, handler);
    }

    /**
     * 获取会变化的数据（工作台题目数），以PushQuestionCountEvent发出
     */
    public void getMutableData() {
        // The only output is a PushQuestionCountEvent on the default EventBus, so any subscriber
        // sees the new workbench count.
        AsyncWebClient.get(mContext, "http://api.example/api/app/teacher/get_mutable_data/", null,
                new CommonResponseHandler("GetMutableData", false) {

                    @Override
                    public void onSuccess(CommonResponse response) {
                        // A null response or a failure code posts nothing, so subscribers keep the
                        // last count they received.
                        if (response != null && response.isSucceed()) {
                            try {
                                // fastjson's getIntValue returns 0 for a missing key, so a reply
                                // without workbench_question_count posts a count of 0.
                                JSONObject data = JSONUtil.toJSONObject(response.getData());
                                EventBus.getDefault().post(
                                        new PushQuestionCountEvent(data.getIntValue("workbench_question_count")));
                            } catch (Exception e) {
                                Logger.e("DYJ", "GetMutableData Exception", e);
                            }
                        }
                    }

                    // Transport failures are ignored; nothing is posted or logged.
                    @Override
                    public void onFailure() {
                    }
                });
    }

    /**
     * 获取题目公告，成功时msg.obj为公告文字的JSONArray，失败时不发消息
     */
    public void getQuestionNotices(final Handler handler, final int successMsg) {
        // Only successMsg is ever sent. Every failure path, including a missing notices array,
        // sends nothing, so the caller must not wait for a reply.
        AsyncWebClient.get(mContext, "http://api.example/api/app/teacher/question_notices/", null,
                new CommonResponseHandler("GetQuestionNotices", false) {

                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (response != null && response.isSucceed()) {
                            try {
                                JSONObject data = JSONUtil.toJSONObject(response.getData());
                                // When the data has no notices key or it is null, no message is
                                // sent.
                                if (data.getJSONArray("notices") != null) {
                                    sendMsgToHandler(handler, successMsg, data.getJSONArray("notices"));
                                }
                            } catch (Exception e) {
                                Logger.e("DYJ", "GetQuestionNotices Exception", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
    }

    /**
     * Parameters are final because the anonymous handler captures them. The failure message has
     * two forms: for a failure code it carries the server's msg text, and for a null response, a
     * parse error or a transport failure it carries no payload. The Handler must accept both.
     */
    public void getStudentInfo(long studentId, final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("student_id", studentId);
        AsyncWebClient.get(mContext, "http://api.example/api/app/teacher/student_info/", params,
                new CommonResponseHandler("GetStudentInfo", true) {

                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (response != null) {
                            if (response.isSucceed()) {
                                try {
                                    // Any exception while building the Student becomes a plain
                                    // failMsg without text.
                                    Student student = Student.generateStudentModel(
                                            JSONUtil.toJSONObject(response.getData()));
                                    sendMsgToHandler(handler, successMsg, student);
                                } catch (Exception e) {
                                    sendMsgToHandler(handler, failMsg);
                                }
                            } else {
                                sendMsgToHandler(handler, failMsg, response.getMsg());
                            }
                        } else {
                            sendMsgToHandler(handler, failMsg);
                        }
                    }

                    @Override
                    public void onFailure() {
                        sendMsgToHandler(handler, failMsg);
                    }
                });
    }

    /**
     * 获取未读消息数，存入MsgUtil后发出广播im.dayi.android.unread.count
     */
    public void getUnreadMsgCount() {
        // The MsgUtil singleton is read before the request; its stored read-max system message id
        // is sent as system_read_max_id.
        final MsgUtil msgUtil = MsgUtil.getInstance();
        RequestParams params = new RequestParams();
        params.put("system_read_max_id", msgUtil.getReadMaxSystemMsgId());
        AsyncWebClient.get(mContext, "http://api.example/api/app/teacher/unread_message_count/", params,
                new CommonResponseHandler("GetUnreadMsgCount", false) {

                    @Override
                    public void onSuccess(CommonResponse response) {
                        if (response != null && response.isSucceed()) {
                            try {
                                JSONObject data = JSONUtil.toJSONObject(response.getData());
                                // A missing key stores 0 in the matching MsgUtil counter.
                                msgUtil.setAllMsgCount(data.getIntValue("notification_count"));
                                msgUtil.setSystemMsgCount(data.getIntValue("system_msg_count"));
                                msgUtil.setUnreadMaxSystemMsgId(data.getIntValue("system_msg_max_id"));
                                // The broadcast goes out only after all three values are stored,
                                // so receivers that read MsgUtil see the new counts.
                                mContext.sendBroadcast(new Intent("im.dayi.android.unread.count"));
                            } catch (Exception e) {
                                Logger.e("DYJ", "GetUnreadMsgCount Exception", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
    }

    /**
     * Sends one id as text in the same notification_ids parameter that reportMultiMsgRead uses;
     * msgId 7 sends "7". EmptyResponseHandler means the caller gets no result.
     */
    public void reportMsgRead(int msgId) {
        RequestParams params = new RequestParams();
        params.put("notification_ids", String.valueOf(msgId));
        AsyncWebClient.post(mContext, "http://api.example/api/app/teacher/set_teacher_notification_read/", params,
                new EmptyResponseHandler());
    }

    /**
     * @param msgIds 以逗号分隔的消息id，如"1,2"
     */
    public void reportMultiMsgRead(String msgIds, Handler handler, int successMsg, int failMsg) {
        RequestParams params = new RequestParams();
        params.put("notification_ids", msgIds);
        // Goes through postNormal, so the caller gets successMsg or failMsg back.
        postNormal("http://api.example/api/app/teacher/set_teacher_notification_read/", params, "ReportMultiMsgRead",
                handler, successMsg, failMsg);
    }

    public void reportAllMsgRead(Handler handler, int successMsg, int failMsg) {
        RequestParams params = new RequestParams();
        // Marks everything read by sending read_all=1 to the same endpoint, instead of a list of
        // ids.
        params.put("read_all", 1);
        postNormal("http://api.example/api/app/teacher/set_teacher_notification_read/", params, "ReportAllMsgRead",
                handler, successMsg, failMsg);
    }

    /**
     * @param msgIds 以逗号分隔的消息id，如"1,2"
     */
    public void deleteMultiMsg(String msgIds, Handler handler, int successMsg, int failMsg) {
        RequestParams params = new RequestParams();
        params.put("notification_ids", msgIds);
        postNormal("http://api.example/api/app/teacher/delete_teacher_notification/", params, "DeleteMultiMsg",
                handler, successMsg, failMsg);
    }

    /**
     * 上传前获取七牛token和各文件的key（data.token, data.keys{文件名:key}）
     *
     * @param fileNames 文件名的JSON数组
     */
    public void uploadPrestore(String fileNames, CommonResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The JSON array text is sent as a single form value; the caller's handler must read the
        // token and the per-file keys from the data.
        params.put("filenames", fileNames);
        AsyncWebClient.post(mContext, "http://api.example/netfilesys/rest/upload/app/prestore/", params, handler);
    }

    /**
     * 上传个推clientid（登录后才上传）
     */
    public void uploadPushInfo() {
        String clientId = Preferences.getInstance().getString("getui_client_id");
        // Returns without sending anything when either the saved client id or the user token is
        // empty. Nothing is retried here, so a later call is needed once both exist.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(UserSession.getInstance().getUserToken())) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("client_id", clientId);
        AsyncWebClient.post(mContext, "http://api.example/api/app/teacher/upload_push_info/", params,
                new EmptyResponseHandler());
    }

    /**
     * Shared POST path for the calls that report both success and failure. The handler is built
     * with true, like getStudentInfo's, while the calls that stay silent on failure pass false.
     * Reading the envelope is left to the inherited resolveNormalReturnResult, which gets both
     * message ids.
     */
    private void postNormal(String url, RequestParams params, String actionName, final Handler handler,
                            final int successMsg, final int failMsg) {
        AsyncWebClient.post(mContext, url, params, new CommonResponseHandler(actionName, true) {

            @Override
            public void onSuccess(CommonResponse response) {
                resolveNormalReturnResult(response, handler, successMsg, failMsg);
            }

            @Override
            public void onFailure() {
                // Transport failure always sends failMsg with no payload.
                sendMsgToHandler(handler, failMsg);
            }
        });
    }
}
