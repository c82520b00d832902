package im.dayi.app.android.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题
 */
public class QuestionModel {

    private int id;
    private int sqId;
    private String token;
    private int type; // answer_type，1-只给思路
    private int subjectId;
    private String subjectName;
    private String gradeStr;
    private float price;
    private float platformPrice; // 平台悬赏
    private int point;
    private String time;
    private String text;
    private String imageUrl;
    private String imageThumbUrl;
    private int imageWidth;
    private int imageHeight;
    private String audioUrl;
    private int audioLength;
    private int studentId;
    private String studentNick;
    private String studentPortrait;
    private String statusStr;
    private String knowledge;
    private String explain;
    private int pushCount;
    private List<String> tagList = new ArrayList<String>();
    private List<String> complainReasons = new ArrayList<String>();
    private String complainContent;
    private String complainStatusStr;

    private boolean isAppoint;
    private boolean isUrgent;
    private boolean isChallenge;
    private boolean isVoice;
    private boolean isGet;
    private boolean canGet;
    private boolean canClaim;
    private boolean isTemplate;
    private boolean isAddon;
    private boolean canAnswer;
    private boolean canRefuseAnswer;
    private boolean canRefuseAppoint;
    private boolean canReanswer;
    private boolean canResponseEvaluate;
    private boolean canComplain;
    private boolean isComplaint;
    private boolean mustAnswerWithAudio;

    public QuestionModel() {
    }

    public QuestionModel(int id) {
        this.id = id;
    }

    /**
     * Builds a question from one JSON object of a question list or a question detail. Flags are
     * true only when their field is 1; missing ints read as 0 and missing strings as null.
     */
    public static QuestionModel generateQuestion(JSONObject json) {
        QuestionModel question = new QuestionModel(json.getIntValue("id"));
        question.setSqId(json.getIntValue("sqid"));
        question.setToken(json.getString("question_token"));
        question.setType(json.getIntValue("answer_type"));
        question.subjectId = json.getIntValue("subject_id");
        question.setSubjectName(json.getString("subject_name"));
        question.gradeStr = json.getString("grade_str");
        question.setPrice(json.getFloatValue("answer_fee"));
        question.platformPrice = json.getFloatValue("platform_fee");
        question.setPoint(json.getIntValue("answer_score"));
        question.setTime(json.getString("qtime_str"));
        question.setStatusStr(json.getString("status_desc"));
        question.setAppoint(json.getIntValue("appoint_flag") == 1);
        question.setUrgent(json.getIntValue("urgent_flag") == 1);
        question.setChallenge(json.getIntValue("difficult_flag") == 1);
        question.setVoice(json.getIntValue("voice_flag") == 1);
        question.setGet(json.getIntValue("claimed") == 1);
        question.setCanClaim(json.getIntValue("can_claim") == 1);
        question.setIsTemplate(json.getIntValue("template_question") == 1);
        question.isAddon = json.getIntValue("addon_flag") == 1;
        question.setText(json.getString("text"));
        question.setImageUrl(json.getString("pic"));
        question.setImageThumbUrl(json.getString("pic_thumb"));
        question.setImageWidth(json.getIntValue("thumb_width"));
        question.setImageHeight(json.getIntValue("thumb_height"));
        question.setAudioUrl(json.getString("audio"));
        question.setAudioLength(json.getIntValue("audio_len"));
        question.pushCount = json.getIntValue("push_count");
        JSONArray tags = json.getJSONArray("tags");
        if (tags != null) {
            question.tagList = tags.toJavaList(String.class);
        }
        JSONArray reasons = json.getJSONArray("appeal_reasons");
        if (reasons != null) {
            question.complainReasons = reasons.toJavaList(String.class);
        }
        question.complainContent = json.getString("appeal_content");
        question.complainStatusStr = json.getString("appeal_status_str");
        return question;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSqId(int sqId) {
        this.sqId = sqId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getGradeStr() {
        return gradeStr;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * The price without a trailing ".0": 5.0 gives "5", 5.5 gives "5.5".
     */
    public String getPriceStr() {
        return price == (int) price ? String.valueOf((int) price) : String.valueOf(price);
    }

    public float getPlatformPrice() {
        return platformPrice;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageThumbUrl() {
        return imageThumbUrl;
    }

    public void setImageThumbUrl(String imageThumbUrl) {
        this.imageThumbUrl = imageThumbUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setStudentNick(String studentNick) {
        this.studentNick = studentNick;
    }

    public void setStudentPortrait(String studentPortrait) {
        this.studentPortrait = studentPortrait;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public void setKnowledge(String knowledge) {
        this.knowledge = knowledge;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public int getPushCount() {
        return pushCount;
    }

    /**
     * Never null; empty when the question has no tags.
     */
    public List<String> getTagList() {
        return tagList;
    }

    public List<String> getComplainReasons() {
        return complainReasons;
    }

    public String getComplainContent() {
        return complainContent;
    }

    public String getComplainStatusStr() {
        return complainStatusStr;
    }

    public boolean isAppoint() {
        return isAppoint;
    }

    public void setAppoint(boolean isAppoint) {
        this.isAppoint = isAppoint;
    }

    public void setIsAppoint(boolean isAppoint) {
        this.isAppoint = isAppoint;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public void setUrgent(boolean isUrgent) {
        this.isUrgent = isUrgent;
    }

    public boolean isChallenge() {
        return isChallenge;
    }

    public void setChallenge(boolean isChallenge) {
        this.isChallenge = isChallenge;
    }

    public boolean isVoice() {
        return isVoice;
    }

    public void setVoice(boolean isVoice) {
        this.isVoice = isVoice;
    }

    public void setIsVoice(boolean isVoice) {
        this.isVoice = isVoice;
    }

    public boolean isGet() {
        return isGet;
    }

    public void setGet(boolean isGet) {
        this.isGet = isGet;
    }

    public void setIsGet(boolean isGet) {
        this.isGet = isGet;
    }

    public boolean isCanGet() {
        return canGet;
    }

    public void setCanGet(boolean canGet) {
        this.canGet = canGet;
    }

    public boolean isCanClaim() {
        return canClaim;
    }

    public void setCanClaim(boolean canClaim) {
        this.canClaim = canClaim;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public boolean isAddon() {
        return isAddon;
    }

    public boolean isCanAnswer() {
        return canAnswer;
    }

    public void setCanAnswer(boolean canAnswer) {
        this.canAnswer = canAnswer;
    }

    public boolean isCanRefuseAnswer() {
        return canRefuseAnswer;
    }

    public void setCanRefuseAnswer(boolean canRefuseAnswer) {
        this.canRefuseAnswer = canRefuseAnswer;
    }

    public void setCanRefuseAppoint(boolean canRefuseAppoint) {
        this.canRefuseAppoint = canRefuseAppoint;
    }

    public boolean isCanReanswer() {
        return canReanswer;
    }

    public void setCanReanswer(boolean canReanswer) {
        this.canReanswer = canReanswer;
    }

    public boolean isCanResponseEvaluate() {
        return canResponseEvaluate;
    }

    public void setCanResponseEvaluate(boolean canResponseEvaluate) {
        this.canResponseEvaluate = canResponseEvaluate;
    }

    public boolean isCanComplain() {
        return canComplain;
    }

    public void setCanComplain(boolean canComplain) {
        this.canComplain = canComplain;
    }

    public boolean isComplaint() {
        return isComplaint;
    }

    public void setIsComplaint(boolean isComplaint) {
        this.isComplaint = isComplaint;
    }

    public boolean isMustAnswerWithAudio() {
        return mustAnswerWithAudio;
    }

    public void setMustAnswerWithAudio(boolean mustAnswerWithAudio) {
        this.mustAnswerWithAudio = mustAnswerWithAudio;
    }
}
