package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;
import com.minevia.android.common.web.EmptyResponseHandler;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.data.QuestionProvider;
import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.library.util.JSONUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionApi extends BaseApi {

    public QuestionApi(Context context) {
        super(context);
    }

    public void getPushQuestionList(final Handler handler, final int successMsg,
                                    final int failMsg) {
        final Preferences prefs = Preferences.getInstance();
        RequestParams params = new RequestParams();
        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/new_workbench/", params,
                new PushQuestionListHandler(this, "GetPushQuestionList", true, prefs, handler, successMsg, failMsg));
    }

    public void getQuestionDetail(int qid, String questionToken, final Handler handler, final int successMsg,
                                  final int failMsg) {
        RequestParams params = new RequestParams();
        if (qid > 0) {
            params.put("qid", qid);
        }
        if (!TextUtils.isEmpty(questionToken)) {
            params.put("question_token", questionToken);
        }
        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/new_question_detail/", params,
                new QuestionDetailHandler(this, "GetPushQuestionDetail", true, handler, successMsg, failMsg));
    }

    public void getPushQuestionDetail(String questionToken) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionToken);
        params.put("modify_info", 1);
        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/new_question_detail/", params,
                new PushQuestionDetailHandler(this, "GetPushQuestionDetail", true));
    }

    public void refusePushQuestion(int subject, String reason,
                                   final QuestionModel questionModel, final Handler handler, final int successMsg,
                                   final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionModel.getToken());
        params.put("to_status", subject);
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason_ids", reason);
        }
        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/operate_push_question/", params,
                new RefusePushQuestionHandler(this, "RefusePushQuestion", true, questionModel, handler, successMsg, failMsg));
    }

    public void reportPushMode(final boolean isPushMode, final Handler handler, final int successMsg,
                               final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("answer_mode", isPushMode ? "1" : "-1");

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/change_answer_mode/",
                params, new ReportPushModeHandler(this, "ReportPushMode", true, isPushMode, handler, successMsg, failMsg));
    }

    public void reportViewQuestion(String questionToken) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionToken);
        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/track_view_push_question/", params,
                new EmptyResponseHandler());
    }

    public void updateKpVersion() {
        final Preferences prefs = Preferences.getInstance();
        RequestParams params = new RequestParams();
        params.put("current_version", prefs.getString("pref_kp_version"));

        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/check_knowledgepoint_version/",
                params, new KpVersionHandler(this, "UpdateKeypointVersion", true, prefs));
    }

    public void claimQuestion(int qid, String questionToken, int subject, int keypoint,
                              int ansTime, final Handler handler,
                              final int successMsg, final int failMsg, final int specialFailMsg) {
        RequestParams params = new RequestParams();
        if (qid > 0) {
            params.put("qid", qid);
        }
        if (!TextUtils.isEmpty(questionToken)) {
            params.put("question_token", questionToken);
        }
        params.put("answer_time", ansTime);
        if (subject >= 0) {
            params.put("subject", String.valueOf(subject));
        }
        if (keypoint > 0) {
            params.put("kp_id", String.valueOf(keypoint));
        }

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/claim_question/", params,
                new ClaimQuestionHandler(this, "ClaimQuestion", true, handler, successMsg, failMsg, specialFailMsg));
    }

    public void responseEvaluation(int qid, String content,
                                   final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));
        params.put("response", content);

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/response_evaluation/", params,
                new ResponseEvaluationHandler(this, "ResponseEvaluation", true, handler, successMsg, failMsg));
    }

    public void complainEvaluate(String questionToken, String appealContent,
                                 final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionToken);
        params.put("appeal_content", appealContent);

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/commit_question_appeal/", params,
                new ComplainEvaluationHandler(this, "ComplainEvaluation", true, handler, successMsg, failMsg));

    }

    public void giveupAnswer(int qid, final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/withdraw_question/", params,
                new GiveUpAnswerHandler(this, "GiveUpAnswer", true, handler, successMsg, failMsg));
    }

    public void reAnswer(int qid, int clean, final Handler handler, final int successMsg,
                         final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));
        params.put("clean", String.valueOf(clean));

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/reanswer_question/", params,
                new ReAnswerHandler(this, "ReAnswer", true, handler, successMsg, failMsg));
    }

    public void answerQuestion(int qid, int subject, int kpId, long teacherId, String text, String note,
                               String filenames, final Handler handler, final int successMsg,
                               final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", qid);
        params.put("subject", subject);
        params.put("teacher_id", teacherId);
        params.put("text", text);
        Logger.d("DYJ", "Answer KP: " + kpId);
        if (kpId > 0) {
            params.put("kp_id", kpId);
        }
        if (!TextUtils.isEmpty(note)) {
            params.put("point", note);
        }

        if (!TextUtils.isEmpty(filenames)) {
            params.put("filenames", filenames);
        }

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/answer_question/", params,
                new AnswerHandler(this, "Answer", true, handler, successMsg, failMsg));
    }

    public void answerQuestion(int qid, int subject, int kpId, long teacherId, String text, String note,
                               File pic, File pic2, File audio1, int audio1Len, File audio2, int audio2Len,
                               File audio3, int audio3Len, final Handler handler, final int successMsg,
                               final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", qid);
        params.put("subject", subject);
        Logger.d("DYJ", "Answer Old KP: " + kpId);
        if (kpId > 0) {
            params.put("kp_id", kpId);
        }
        params.put("teacher_id", teacherId);
        params.put("text", text);
        if (!TextUtils.isEmpty(note)) {
            params.put("point", note);
        }
        if (pic != null) {
            try {
                params.put("pic", pic);
            } catch (FileNotFoundException e1) {

            }
        }
        if (pic2 != null) {
            try {
                params.put("pic2", pic2);
            } catch (FileNotFoundException e1) {

            }
        }
        if (audio1 != null) {
            try {
                params.put("audio", audio1);
                params.put("audiolen", audio1Len);
            } catch (FileNotFoundException e1) {

            }
        }
        if (audio2 != null) {
            try {
                params.put("audio2", audio2);
                params.put("audiolen2", audio2Len);
            } catch (FileNotFoundException e1) {

            }
        }
        if (audio3 != null) {
            try {
                params.put("audio3", audio3);
                params.put("audiolen3", audio3Len);
            } catch (FileNotFoundException e1) {

            }
        }


        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/answer_question/", params,
                new AnswerInOldWayHandler(this, "AnswerInOldWay", true, handler, successMsg, failMsg));
    }

    public void refuseQuestionAppoint(final QuestionModel questionModel,
                                      String reason, final String refuseAll,
                                      final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", questionModel.getId());
        params.put("reason", reason);
        params.put("refuse_all", refuseAll);
        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/refuse_appointment/",
                params, new RefuseQuestionAppointHandler(this, "RefuseQuestionAppoint", true, refuseAll, questionModel,
                        handler, successMsg, failMsg));
    }

    static class PushQuestionListHandler extends CommonResponseHandler {

        final Preferences prefs;

        final Handler handler;

        final int successMsg;

        final int failMsg;

        final QuestionApi api;

        PushQuestionListHandler(QuestionApi api, String actionName,
                boolean needReport, Preferences prefs, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.prefs = prefs;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                if (response.isSucceed()) {
                    JSONObject jsonobject;
                    try {
                        jsonobject = JSONUtil.toJSONObject(response.getData());

                        int i = jsonobject.getIntValue("answer_mode");
                        prefs.set((new StringBuilder()).append("pref_push_question_switch").append(BaseApi.mUserUtils.getUserId()).toString(), i == 1);

                        List<QuestionModel> list = new ArrayList<QuestionModel>();
                        JSONArray jsonarray = jsonobject.getJSONArray("questions");
                        for (int j = 0; j < jsonarray.size(); j++) {
                            list.add(QuestionModel.generateQuestion(jsonarray.getJSONObject(j)));
                        }
                        api.sendMsgToHandler(handler, successMsg, list);

                    } catch (Exception exception) {
                        api.sendMsgToHandler(handler, failMsg);
                        return;
                    }

                    try {
                        JSONObject invalidReasons = jsonobject.getJSONObject("invalid_reason_dict");
                        prefs.set("pref_invalid_reason", JSONUtil.toJSONString(invalidReasons));

                        JSONArray refuseReasons = jsonobject.getJSONArray("cancel_appointment_reasons");
                        prefs.set("pref_refuse_reason", JSONUtil.toJSONString(refuseReasons));
                    } catch (Exception exception1) { }

                } else {
                    api.sendMsgToHandler(handler, failMsg, response.getMsg());
                }
            } else {
                api.sendMsgToHandler(handler, failMsg);
            }
        }
    }

    static class QuestionDetailHandler extends CommonResponseHandler {
        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        QuestionDetailHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                if (response.isSucceed()) {
                    try {
                        JSONObject jsonobject = JSONUtil.toJSONObject(response.getData());
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("question", QuestionProvider.generateDetailQuestionModel(jsonobject));
                        boolean isSupplement = jsonobject.getIntValue("is_supplement") == 1;
                        map.put("isSupplement", isSupplement);
                        map.put("conversationList", QuestionProvider.generateQuestionConversationList(jsonobject));
                        map.put("evaluation", QuestionProvider.generateQuestionEvaluationModel(jsonobject));

                        api.sendMsgToHandler(handler, successMsg, map);
                        return;
                    } catch (Exception exception) {
                        api.sendMsgToHandler(handler, failMsg);
                        return;
                    }
                } else {
                    api.sendMsgToHandler(handler, failMsg, response.getMsg());
                    return;
                }
            } else {
                api.sendMsgToHandler(handler, failMsg);
                return;
            }
        }
    }

    static class PushQuestionDetailHandler extends CommonResponseHandler {
        final QuestionApi api;

        PushQuestionDetailHandler(QuestionApi api, String actionName, boolean needReport) {
            super(actionName, needReport);
            this.api = api;
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null && response.isSucceed()) {
                Logger.d("DYJ", (new StringBuilder()).append("PushQuestionDetail Result: ").append(response).toString());
                try {
                    JSONObject jsonobject = JSONUtil.toJSONObject(response.getData());
                    QuestionModel questionmodel = QuestionModel.generateQuestion(jsonobject);
                    EventBus.getDefault()
                            .post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_QUESTION, questionmodel));
                } catch (Exception exception) {
                    return;
                }
            }
        }
    }

    static class RefusePushQuestionHandler extends CommonResponseHandler {

        final QuestionModel questionModel;

        final Handler handler;

        final int successMsg;

        final int failMsg;

        final QuestionApi api;

        RefusePushQuestionHandler(QuestionApi api, String actionName,
                boolean needReport, QuestionModel questionModel, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.questionModel = questionModel;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                if (response.isSucceed()) {
                    try {
                        questionModel.setCanRefuseAppoint(false);
                        questionModel.setCanClaim(false);
                        EventBus.getDefault()
                                .post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_QUESTION, questionModel));
                        api.sendMsgToHandler(handler, successMsg);
                    } catch (Exception exception) {
                        api.sendMsgToHandler(handler, failMsg);
                    }
                } else {
                    api.sendMsgToHandler(handler, failMsg, response.getMsg());
                }
            } else {
                api.sendMsgToHandler(handler, failMsg);
            }
        }
    }

    static class ReportPushModeHandler extends CommonResponseHandler {
        final boolean isPushMode;
        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        ReportPushModeHandler(QuestionApi api, String actionName,
                boolean needReport, boolean isPushMode, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.isPushMode = isPushMode;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                Logger.d("DYJ", (new StringBuilder()).append("Report Push Mode Result: ").append(response).toString());
                if (response.isSucceed()) {
                    Preferences.getInstance()
                            .set((new StringBuilder()).append("pref_push_question_switch")
                                    .append(UserSession.getInstance().getUserId()).toString(),
                                    isPushMode);
                    api.sendMsgToHandler(handler, successMsg);
                } else {
                    api.sendMsgToHandler(handler, failMsg, response.getMsg());
                }
            } else {
                api.sendMsgToHandler(handler, failMsg);
            }
        }
    }

    static class KpVersionHandler extends CommonResponseHandler {

        final Preferences prefs;

        final QuestionApi api;

        KpVersionHandler(QuestionApi api, String actionName,
                boolean needReport, Preferences prefs) {
            super(actionName, needReport);
            this.api = api;
            this.prefs = prefs;
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null && response.isSucceed()) {
                try {
                    JSONObject jsonobject = JSONUtil.toJSONObject(response.getData());

                    boolean flag = jsonobject.getIntValue("need_update") == 1;
                    if (flag) {
                        JSONArray jsonarray = jsonobject.getJSONArray("kps");
                        if (!JSONUtil.isEmpty(jsonarray)) {
                            prefs.set("pref_kps", jsonarray.toString());
                        }

                        String s = jsonobject.getString("latest_version");
                        prefs.set("pref_kp_version", s);
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    static class ClaimQuestionHandler extends CommonResponseHandler {

        final Handler handler;

        final int successMsg;

        final int failMsg;

        final int specialFailMsg;

        final QuestionApi api;

        ClaimQuestionHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg, int specialFailMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
            this.specialFailMsg = specialFailMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            Logger.d("DYJ", (new StringBuilder()).append("ClaimQuestion Result: ").append(response).toString());
            api.resolveReturnResultWithOneFailRetcode(response, handler, successMsg, failMsg, RETCODE_NEED_UPDATE_INFO,
                    specialFailMsg);
        }
    }

    static class ResponseEvaluationHandler extends CommonResponseHandler {
        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        ResponseEvaluationHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            api.resolveNormalReturnResult(response, handler, successMsg, failMsg);
        }
    }

    static class ComplainEvaluationHandler extends CommonResponseHandler {

        final Handler handler;

        final int successMsg;

        final int failMsg;

        final QuestionApi api;

        ComplainEvaluationHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                api.sendMsgToHandler(handler,
                        response.isSucceed() ? successMsg : failMsg, response.getMsg());
            } else {
                api.sendMsgToHandler(handler, failMsg);
            }
        }
    }

    static class GiveUpAnswerHandler extends CommonResponseHandler {

        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        GiveUpAnswerHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            api.resolveNormalReturnResult(response, handler, successMsg, failMsg);
        }
    }

    static class ReAnswerHandler extends CommonResponseHandler {

        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        ReAnswerHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;

        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            api.resolveNormalReturnResult(response, handler, successMsg, failMsg);
        }
    }

    static class AnswerHandler extends CommonResponseHandler {

        final Handler handler;

        final int successMsg;

        final int failMsg;

        final QuestionApi api;

        AnswerHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            api.resolveNormalReturnResult(response, handler, successMsg, failMsg);
        }
    }

    static class AnswerInOldWayHandler extends CommonResponseHandler {
        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        AnswerInOldWayHandler(QuestionApi api, String actionName,
                boolean needReport, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            api.resolveNormalReturnResult(response, handler, successMsg, failMsg);
        }
    }

    static class RefuseQuestionAppointHandler extends CommonResponseHandler {
        final String refuseAll;
        final QuestionModel questionModel;
        final Handler handler;
        final int successMsg;
        final int failMsg;
        final QuestionApi api;

        RefuseQuestionAppointHandler(QuestionApi api, String actionName, boolean needReport,
                String refuseAll, QuestionModel questionModel, Handler handler, int successMsg, int failMsg) {
            super(actionName, needReport);
            this.api = api;
            this.refuseAll = refuseAll;
            this.questionModel = questionModel;
            this.handler = handler;
            this.successMsg = successMsg;
            this.failMsg = failMsg;
        }

        @Override
        public void onFailure() {
            api.sendMsgToHandler(handler, failMsg);
        }

        @Override
        public void onSuccess(CommonResponse response) {
            if (response != null) {
                if (response.isSucceed()) {
                    if (refuseAll.equals("no")) {
                        questionModel.setCanClaim(false);
                        EventBus.getDefault()
                                .post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_QUESTION, questionModel));

                    } else if (refuseAll.equals("yes")) {
                        EventBus.getDefault().post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_QUESTION_LIST));

                    }
                    api.sendMsgToHandler(handler, successMsg);
                } else {
                    api.sendMsgToHandler(handler, failMsg, response.getMsg());
                }
            } else {
                api.sendMsgToHandler(handler, failMsg);
            }
        }
    }
}
