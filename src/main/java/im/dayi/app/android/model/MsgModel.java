/*
 * Represents one pushed message, built from a fastjson JSONObject by generateMsgModel. The
 * category code tells which kind of message it is, and targetId is read together with it to know
 * what the message points at. The factory turns the one_rmb_flag and read_status ints into
 * booleans and leaves teacherId, studentId and isSelected at their defaults, so those change only
 * through setters.
 */
package im.dayi.app.android.model;

import com.alibaba.fastjson.JSONObject;

public class MsgModel {
	
	//---'category': 类别，   1-问题  2-辅导 3-关注 4-教务   5-课程
	/** 问题 */
	public static final int CATEGORY_QUESTION = 1;
	/** 辅导 */
	public static final int CATEGORY_FUDAO = 2;
	/** 关注 */
	public static final int CATEGORY_FOLLOW = 3;
	/** 教务 */
	public static final int CATEGORY_JIAOWU = 4;
	/** 课程 */
	public static final int CATEGORY_COURSE = 5;
    /** 订单 */
    public static final int CATEGORY_ORDER= 6;
	
	
	
	
	private int msgId;

	/**
	 * Holds one of the CATEGORY_ codes 1 to 6 as sent in the category key; any other value is
	 * stored unchanged.
	 */
	private int category;
	
	/**
	 * Not filled by generateMsgModel; stays 0 unless setTeacherId is called.
	 */
	private int teacherId;
	
	private int studentId;
	
	private String studentHeadimg;
	
	private String studentName;
	
	private String content; // 前缀	
	
    //one_rmb_flag, 是否好课推送  1-是
	private boolean isGreatCourse;
	
	/**
	 * Selection state kept on the client only and never read from JSON.
	 */
	private boolean isSelected;
	
	/** 如果是问题推送，则targetId是questionId;如果是好课推送，则targetId是courseId*/
	private int targetId;

	//对应字段read_status, 为1时表示已读，客户端判断是显示不显示小红点
	private boolean isRead;
	
	private String createTime;
	
	/**
	 * JSON key names differ from the model: id becomes msgId, stu_headimg and stu_name the student
	 * fields, and date the createTime.
	 */
	public static MsgModel generateMsgModel(JSONObject object) {
		MsgModel msgModel = new MsgModel();
		msgModel.setCategory(object.getIntValue("category"));
		msgModel.setMsgId(object.getIntValue("id"));
		msgModel.setStudentHeadimg(object.getString("stu_headimg"));
		msgModel.setStudentName(object.getString("stu_name"));
		// Only the value 1 counts as true; 0, 2 or a missing key all give false, and the same rule
		// applies to read_status below.
		msgModel.setIsGreatCourse(object.getIntValue("one_rmb_flag") == 1? true: false);
		msgModel.setContent(object.getString("content"));
		msgModel.setTargetId(object.getIntValue("target_id"));
		msgModel.setIsRead(object.getIntValue("read_status") == 1? true: false);
		msgModel.setCreateTime(object.getString("date"));
		return msgModel;
	}
	
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	
	public int getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public String getStudentHeadimg() {
		return studentHeadimg;
	}

	public void setStudentHeadimg(String studentHeadimg) {
		this.studentHeadimg = studentHeadimg;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isGreatCourse() {
		return isGreatCourse;
	}

	public void setIsGreatCourse(boolean isGreatCourse) {
		this.isGreatCourse = isGreatCourse;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}
