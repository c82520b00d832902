/*
 * Holds a student's evaluation of an answer and the teacher's reply to it, with both participants'
 * identity fields. hasContent and hasReply turn the score and the texts into yes or no checks.
 * Status and the identity fields have only setters here; the score, times and texts can also be
 * read back.
 */
package im.dayi.app.android.model;

import android.text.TextUtils;

/**
 * 学生对解答的评价，以及老师的回复
 */
public class EvaluationModel {

    /**
     * status and the identity fields below are write-only in this class.
     */
    private int status;
    private int studentId;
    private String studentName;
    private String studentPortrait;
    private int teacherId;
    private String teacherName;
    private String teacherPortrait;
    private int score;
    private String evaluateTime;
    private String evaluateText;
    private String responseTime;
    private String responseText;

    /**
     * True once the student has given a score or written a remark.
     */
    public boolean hasContent() {
        // A score of 0 with empty text gives false, a score of 3 gives true, and a score of 0 with
        // text "好" gives true. A negative score counts as no score.
        return score > 0 || !TextUtils.isEmpty(evaluateText);
    }

    public boolean hasReply() {
        // TextUtils.isEmpty only checks for null or zero length, so a reply of a single space
        // still counts as a reply.
        return !TextUtils.isEmpty(responseText);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setStudentPortrait(String studentPortrait) {
        this.studentPortrait = studentPortrait;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setTeacherPortrait(String teacherPortrait) {
        this.teacherPortrait = teacherPortrait;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getEvaluateTime() {
        return evaluateTime;
    }

    public void setEvaluateTime(String evaluateTime) {
        this.evaluateTime = evaluateTime;
    }

    public String getEvaluateText() {
        return evaluateText;
    }

    public void setEvaluateText(String evaluateText) {
        this.evaluateText = evaluateText;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
