package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.EmptyResponseHandler;

import im.dayi.app.android.model.QuestionModel;

import java.io.File;
import java.io.FileNotFoundException;

public class QuestionApi extends BaseApi {

    public QuestionApi(Context context) {
        super(context);
    }

    public void getPushQuestionList(final Handler handler, final int successMsg,
                                    final int failMsg) {
        final Preferences prefs = Preferences.getInstance();
        RequestParams params = new RequestParams();
        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/new_workbench/", params,
                new QuestionApi$1(this, "GetPushQuestionList", true, prefs, handler, successMsg, failMsg));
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
                new QuestionApi$2(this, "GetPushQuestionDetail", true, handler, successMsg, failMsg));
    }

    public void getPushQuestionDetail(String questionToken) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionToken);
        params.put("modify_info", 1);
        AsyncWebClient.get(mContext, "http://t.app.example/api/app/teacher/new_question_detail/", params,
                new QuestionApi$3(this, "GetPushQuestionDetail", true));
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
                new QuestionApi$4(this, "RefusePushQuestion", true, questionModel, handler, successMsg, failMsg));
    }

    public void reportPushMode(final boolean isPushMode, final Handler handler, final int successMsg,
                               final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("answer_mode", isPushMode ? "1" : "-1");

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/change_answer_mode/",
                params, new QuestionApi$5(this, "ReportPushMode", true, isPushMode, handler, successMsg, failMsg));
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
                params, new QuestionApi$6(this, "UpdateKeypointVersion", true, prefs));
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
                new QuestionApi$7(this, "ClaimQuestion", true, handler, successMsg, failMsg, specialFailMsg));
    }

    public void responseEvaluation(int qid, String content,
                                   final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));
        params.put("response", content);

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/response_evaluation/", params,
                new QuestionApi$8(this, "ResponseEvaluation", true, handler, successMsg, failMsg));
    }

    public void complainEvaluate(String questionToken, String appealContent,
                                 final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("question_token", questionToken);
        params.put("appeal_content", appealContent);

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/commit_question_appeal/", params,
                new QuestionApi$9(this, "ComplainEvaluation", true, handler, successMsg, failMsg));

    }

    public void giveupAnswer(int qid, final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/withdraw_question/", params,
                new QuestionApi$10(this, "GiveUpAnswer", true, handler, successMsg, failMsg));
    }

    public void reAnswer(int qid, int clean, final Handler handler, final int successMsg,
                         final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", String.valueOf(qid));
        params.put("clean", String.valueOf(clean));

        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/reanswer_question/", params,
                new QuestionApi$11(this, "ReAnswer", true, handler, successMsg, failMsg));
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
                new QuestionApi$12(this, "Answer", true, handler, successMsg, failMsg));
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
                new QuestionApi$13(this, "AnswerInOldWay", true, handler, successMsg, failMsg));
    }

    public void refuseQuestionAppoint(final QuestionModel questionModel,
                                      String reason, final String refuseAll,
                                      final Handler handler, final int successMsg, final int failMsg) {
        RequestParams params = new RequestParams();
        params.put("qid", questionModel.getId());
        params.put("reason", reason);
        params.put("refuse_all", refuseAll);
        AsyncWebClient.post(mContext, "http://t.app.example/api/app/teacher/refuse_appointment/",
                params, new QuestionApi$14(this, "RefuseQuestionAppoint", true, refuseAll, questionModel,
                        handler, successMsg, failMsg));
    }
}
