package im.dayi.app.android.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 学生。A fastjson bean: the setters are how fastjson fills it.
 */
public class Student implements Serializable {

    private long id;

    private String nick;

    private String headimg;

    /** 1-男 0-女 */
    private int gender;

    /** 提问数量 */
    private int qcount;

    private String city;

    private String school;

    @JSONField(name = "grade_str")
    private String gradeStr;

    @JSONField(name = "visit_time")
    private String visitTime;

    @JSONField(name = "record_id")
    private int recordId;

    public static Student generateStudentModel(JSONObject jsonObject) {
        return JSONObject.toJavaObject(jsonObject, Student.class);
    }

    /**
     * The nick, or "学生" with the id when the student has no nick.
     */
    public String displayName() {
        return TextUtils.isEmpty(nick) ? "学生" + id : nick;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getQcount() {
        return qcount;
    }

    public void setQcount(int qcount) {
        this.qcount = qcount;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getGradeStr() {
        return gradeStr;
    }

    public void setGradeStr(String gradeStr) {
        this.gradeStr = gradeStr;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
