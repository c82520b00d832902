/*
 * Builds question models from fastjson objects and supplies the reason lists for marking a
 * question invalid or refusing an appointment. The detail, conversation and evaluation builders
 * each read one part of the same response object. Both reason lists start from a string saved in
 * preferences. They fall back to a built-in constant when that string is empty or yields no
 * entries, and private overloads parse them, logging any failure and keeping what they collected.
 */
package im.dayi.app.android.manager.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.model.ConversationModel;
import im.dayi.app.android.model.EvaluationModel;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class QuestionProvider {
    /**
     * JSON object text whose keys must parse as integers, because each key becomes the id of its
     * entry.
     */
    public static final String INVALID_REASON =
            "{'1': '图片模糊', '2': '题目不全', '3': '题意不明', " +
                    "'4': '多个题目', '5': '与学习无关'}";

    /**
     * Adds detail-only fields on top of QuestionModel.generateQuestion. getIntValue yields 0 for a
     * missing key, so each flag is true only when its field is present and equals 1, and a missing
     * string field is set to null.
     */
    public static QuestionModel generateDetailQuestionModel(JSONObject data) {
        QuestionModel question = QuestionModel.generateQuestion(data);
        question.setKnowledge(data.getString("knowledge_point_str"));
        question.setUrgent(data.getIntValue("urgent_flag") == 1);
        question.setCanRefuseAppoint(data.getIntValue("can_refuse_appointment") == 1);
        question.setCanAnswer(data.getIntValue("can_answer") == 1);
        question.setCanRefuseAnswer(data.getIntValue("can_refuse_answer") == 1);
        question.setCanReanswer(data.getIntValue("can_reanswer") == 1);
        question.setCanResponseEvaluate(data.getIntValue("can_response_evaluation") == 1);
        question.setExplain(data.getString("explain_str"));
        question.setIsTemplate(data.getIntValue("template_question") == 1);
        question.setMustAnswerWithAudio(data.getIntValue("must_audio_answer") == 1);
        question.setCanComplain(data.getIntValue("can_commit_appeal") == 1);
        question.setIsComplaint(data.getIntValue("has_committed_appeal") == 1);
        return question;
    }

    public static List<ConversationModel> generateQuestionConversationList(JSONObject data) {
        List<ConversationModel> conversationList = new ArrayList<>();
        // If "conversations" is missing, the method returns an empty list rather than null.
        JSONArray dataArray = data.getJSONArray("conversations");
        if (dataArray != null) {
            int size = dataArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject conversationData = dataArray.getJSONObject(i);
                ConversationModel conversation = new ConversationModel();
                int conversationSrc = conversationData.getIntValue("src");
                conversation.setSrc(conversationSrc);
                // src 1 fills the student fields and src 2 the teacher fields. Any other src
                // leaves both unset, but the shared fields below are still read.
                if (conversationSrc == 1) {
                    conversation.setStudentId(conversationData.getIntValue("stu_id"));
                    conversation.setStudentPortrait(conversationData.getString("stu_headimg"));
                    conversation.setStudentName(conversationData.getString("stu_name"));
                } else if (conversationSrc == 2) {
                    conversation.setTeacherId(conversationData.getIntValue("teacher_id"));
                    conversation.setTeacherPortrait(conversationData.getString("teacher_headimg"));
                    conversation.setTeacherName(conversationData.getString("teacher_name"));
                }
                conversation.setTime(conversationData.getString("ctime"));
                conversation.setText(conversationData.getString("text"));
                conversation.setImageUrl(conversationData.getString("pic"));
                conversation.setImageThumbUrl(conversationData.getString("pic_thumb"));
                conversation.setImageWidth(conversationData.getIntValue("thumb_width"));
                conversation.setImageHeight(conversationData.getIntValue("thumb_height"));
                conversation.setAudioUrl(conversationData.getString("audio"));
                conversation.setAudioLength(conversationData.getIntValue("audio_len"));
                conversationList.add(conversation);
            }
        }
        return conversationList;
    }

    public static EvaluationModel generateQuestionEvaluationModel(JSONObject data) {
        // Returns null when the response has no evaluation object, so callers must check the
        // result before using it.
        JSONObject evaluationData = data.getJSONObject("evaluation");
        EvaluationModel evaluation = null;
        if(evaluationData != null) {
            evaluation = new EvaluationModel();
            evaluation.setStatus(evaluationData.getIntValue("status"));
            evaluation.setStudentId(evaluationData.getIntValue("stu_id"));
            evaluation.setStudentPortrait(evaluationData.getString("stu_headimg"));
            evaluation.setStudentName(evaluationData.getString("stu_name"));
            evaluation.setTeacherId(evaluationData.getIntValue("teacher_id"));
            evaluation.setTeacherPortrait(evaluationData.getString("teacher_headimg"));
            evaluation.setTeacherName(evaluationData.getString("teacher_name"));
            evaluation.setScore(evaluationData.getIntValue("score"));
            evaluation.setEvaluateTime(evaluationData.getString("create_time_str"));
            evaluation.setEvaluateText(evaluationData.getString("remark"));
            evaluation.setResponseTime(evaluationData.getString("response_time"));
            evaluation.setResponseText(evaluationData.getString("response"));
        }
        return evaluation;
    }

    /**
     * An empty or missing preference uses INVALID_REASON. If the stored text parses to no entries,
     * the default is parsed instead, so the result is empty only when the default itself yields
     * nothing.
     */
    public static List<KeyValueModel> generateInvalidReasonList() {
        String invalidStr = Preferences.getInstance().getString("pref_invalid_reason");
        if(TextUtils.isEmpty(invalidStr)) {
            invalidStr = INVALID_REASON;
        }
        List<KeyValueModel> invalidReasonList = generateInvalidReasonList(invalidStr);
        if(invalidReasonList.size() == 0) {
            invalidReasonList = generateInvalidReasonList(INVALID_REASON);
        }
        return invalidReasonList;
    }

    private static List<KeyValueModel> generateInvalidReasonList(String invalidReasonStr) {
        List<KeyValueModel> invalidReasonList = new ArrayList<>();
        try {
            JSONObject jsonObject = JSONUtil.toJSONObject(invalidReasonStr);
            // Entries follow the key set's iteration order. A non-integer key throws in the middle
            // of the loop; entries added before it are kept and returned, so no fallback happens.
            for (String key : jsonObject.keySet()) {
                KeyValueModel invalidReason = new KeyValueModel();
                invalidReason.setId(Integer.parseInt(key));
                invalidReason.setName(jsonObject.getString(key));
                invalidReasonList.add(invalidReason);
            }
        } catch (Exception e) {
            Logger.e("DYJ", "GenerateInvalidReasonList Exception", e);
        }
        return invalidReasonList;
    }

    public static final String REFUSE_APPOINTMENT_REASON =
            "[\"题目难度过高\", \"图片模糊\"]";
    public static final String REFUSE_APPOINTMENT_REASON_REFUSE_ALL =
            "没有时间解答";
    /**
     * Stays apart from the index ids 0, 1, … given to the parsed reasons; a stored list would need
     * 10000 entries to reach it.
     */
    public static final int REFUSE_APPOINTMENT_REASON_REFUSE_ALL_ID = 9999;

    /**
     * Uses the same fallback as generateInvalidReasonList, then appends the refuse-all entry last.
     * The default string yields ids 0 and 1, then 9999, so three entries in all.
     */
    public static List<KeyValueModel> generateRefuseReasonList() {
        String refuseStr = Preferences.getInstance().getString("pref_refuse_reason");
        if(TextUtils.isEmpty(refuseStr)) {
            refuseStr = REFUSE_APPOINTMENT_REASON;
        }
        List<KeyValueModel> refuseReasonList = generateRefuseReasonList(refuseStr);
        if(refuseReasonList.size() == 0) {
            refuseReasonList = generateRefuseReasonList(REFUSE_APPOINTMENT_REASON);
        }
        KeyValueModel refuseAll = new KeyValueModel(REFUSE_APPOINTMENT_REASON_REFUSE_ALL_ID,
                REFUSE_APPOINTMENT_REASON_REFUSE_ALL + "（拒绝全部预约题）");
        refuseReasonList.add(refuseAll);
        return refuseReasonList;
    }

    private static List<KeyValueModel> generateRefuseReasonList(String refuseReasonStr) {
        List<KeyValueModel> refuseReasonList = new ArrayList<>();
        try {
            // Text that is not an array, or an empty array, leaves the list empty, so the public
            // method falls back to the default.
            JSONArray jsonArray = JSONUtil.toJSONArray(refuseReasonStr);
            if (!JSONUtil.isEmpty(jsonArray)) {
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    KeyValueModel refuseReason = new KeyValueModel();
                    // The id is the array index, so ids follow the stored order and shift whenever
                    // the stored list changes.
                    refuseReason.setId(i);
                    refuseReason.setName(jsonArray.getString(i));
                    refuseReasonList.add(refuseReason);
                }
            }
        } catch (Exception e) {
            Logger.e("DYJ", "GenerateRefuseReasonList Exception", e);
        }
        return refuseReasonList;
    }
}
