/*
 * Describes a course or course order shown to the user: status and type codes with their labels,
 * the student, date, time and duration values, and lists of comments and students.
 * generateCourseModel builds one from a fastjson JSONObject through the no-arg constructor, so its
 * comment and student lists start empty. The JSON is never read for those lists, for title,
 * imageUrl, targetUrl or waitingPayCount; callers fill them afterwards with the add methods and
 * setters. The add methods create a missing list on demand, which matters for objects from the
 * two-argument constructor, whose lists start null.
 */
package im.dayi.app.android.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程
 * 
 */
public class CourseModel {
	
	/**
	 * Display labels that getStatusStr pairs with the STATUS_ int codes below.
	 */
	public static final String STATUS_INPROCESS_STR = "进行中";
	public static final String STATUS_FINISHED_STR = "已完成";
	public static final String STATUS_TO_EVALUATE_STR = "待评价";
	public static final String STATUS_CANCALED_STR = "已取消";
	public static final String STATUS_UNSTARTED_STR = "未开始";
	
	/** 这里为了和其他地方共用简单的filter，所以这里使用了没意义的id，如果新增/修改的话可改成[-1,1,2,...]*/
	public static final int STATUS_ALL = 10;
	/**
	 * Status codes as read from the status key; STATUS_CANCELED is the only negative one.
	 */
	public static final int STATUS_CANCELED = -1;
	public static final int STATUS_UNSTARTED = 1;
	public static final int STATUS_INPROCESS = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_TO_EVALUATE = 4;
	
	/**
	 * getStatusStr returns this same empty string for STATUS_ALL, because 10 has no case there and
	 * falls to the default branch.
	 */
	public static final String STATUS_ALL_STR = "";
	
	/**
	 * Key names for passing a course's id and type; note that generateCourseModel reads the id
	 * from the key id, while the type key matches FIELD_COURSE_TYPE.
	 */
	public static final String FIELD_COURSE_ID = "course_id";
	public static final String FIELD_COURSE_TYPE = "course_type";
	
	/** O2O或面授*/
	public static final int COURSE_TYPE_OLD_O2O = 1;
	/** 小班课或一家一*/
	public static final int COURSE_TYPE_LESSON = 2;
	
	//下列type为课程订单类别
	/** O2O好课*/
	public static final int TYPE_O2O_GOOD = 1;
	/** O2O约课*/
	public static final int TYPE_O2O_TEACH = 2;
	/** 语音*/
	public static final int TYPE_VOICE = 4;
	
	//course_type是看的收到课程时显示它是原O2O类型还是新的小班课类型！！！
	//------------------------------------------------
	
	// 标记
	private int type; // 用于UI区分显示....以后这里可能得改
	
	//------------系列课程信息---------------------
	private int courseId;
	/**
	 * Compared with the COURSE_TYPE_ constants, whereas the separate type field holds the order
	 * categories TYPE_O2O_GOOD, TYPE_O2O_TEACH or TYPE_VOICE.
	 */
	private int courseType;
	private int studentId;
	private String studentPortrait;
	private String studentName;
	
	
	private String desc; //课程描述
	private String date;
	private String time;
	
	// 这个与订金紧密相连，有点别扭==
	private int limitCount;
	// 蛋疼需求，已购买
	private int buyerCount;
	/**
	 * Neither student list is read from JSON; only addPayedStudent and addNotPayedStudent append
	 * to them.
	 */
	private List<Student> payedStudentList;//已购学生
    private List<Student> notPayedStudentList;//待支付学生
	
	//---------------------目前只为约课用-----------------
	private String remark; // 应该只有约课才能有
	//------------------------------------------------
	
	//---------------------好课内容------------------
	private String title;
	
	// 状态
	private int status;
	// 课程类别
	private int subjectId;
    // 待支付课程（准订单）个数
    private int waitingPayCount;

    private String imageUrl;
    private String targetUrl;
    
	//-----------系列课程信息---------------------
	
	private List<CourseCommentModel> comments;
	/**
	 * Copied straight from time_length and left_time_length with no unit conversion; both are 0
	 * when the key is absent.
	 */
	private int time_length;
	private int left_time_length;
	
	private String start_time_str;
	/**
	 * Kept as a raw int flag rather than a boolean; callers do the comparison themselves.
	 */
	private int can_finish;
	
	private int left_exact_minutes;
	public int getLeft_exact_minutes() {
		return left_exact_minutes;
	}

	public void setLeft_exact_minutes(int left_exact_minutes) {
		this.left_exact_minutes = left_exact_minutes;
	}

	public int getCan_finish() {
		return can_finish;
	}

	public void setCan_finish(int can_finish) {
		this.can_finish = can_finish;
	}

	public String getStart_time_str() {
		return start_time_str;
	}

	public void setStart_time_str(String start_time_str) {
		this.start_time_str = start_time_str;
	}

	public int getTime_length() {
		return time_length;
	}

	public void setTime_length(int time_length) {
		this.time_length = time_length;
	}

	public int getLeft_time_length() {
		return left_time_length;
	}

	public void setLeft_time_length(int left_time_length) {
		this.left_time_length = left_time_length;
	}
	
	/**
	 * Starts all three lists empty, so getComments and both student list getters return non-null
	 * for objects built this way, including every result of generateCourseModel.
	 */
	public CourseModel() {
		this.comments = new ArrayList<CourseCommentModel>();
		payedStudentList = new ArrayList<Student>();
        notPayedStudentList = new ArrayList<Student>();
	}
	
	/**
	 * Sets only type and id; the list fields stay null, so getComments and the student list
	 * getters return null until an add method runs.
	 */
	public CourseModel(int courseType, int courseId) {
		this.courseType = courseType;
		this.courseId = courseId;
	}
	
	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public int getCourseType() {
		return courseType;
	}

	public void setCourseType(int courseType) {
		this.courseType = courseType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentPortrait() {
		return studentPortrait;
	}

	public void setStudentPortrait(String studentPortrait) {
		this.studentPortrait = studentPortrait;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public int getBuyerCount() {
		return buyerCount;
	}

	public void setBuyerCount(int buyerCount) {
		this.buyerCount = buyerCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		// Null or empty text is ignored and the earlier value kept: a JSON object lacking desc
		// leaves desc null on a fresh model, and setDesc("") never clears an existing description.
		if (!TextUtils.isEmpty(desc)) {
			this.desc = desc;
		}
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Maps a status code to its label, e.g. 4 gives STATUS_TO_EVALUATE_STR; any code without a
	 * case, such as STATUS_ALL or 0, gives the empty string.
	 */
	public static String getStatusStr(int statusInt) {
		String res = "";
		switch (statusInt) {
		case STATUS_UNSTARTED:
			res = STATUS_UNSTARTED_STR;
			break;
		case STATUS_INPROCESS:
			res = STATUS_INPROCESS_STR;
			break;
		case STATUS_TO_EVALUATE:
			res = STATUS_TO_EVALUATE_STR;
			break;
		case STATUS_FINISHED:
			res = STATUS_FINISHED_STR;
			break;
		case STATUS_CANCELED:
			res = STATUS_CANCALED_STR;
			break;
		default:
			break;
		}
		return res;
	}

	public static CourseModel generateCourseModel(JSONObject jsonObject) {
		CourseModel courseModel = new CourseModel();
		// Missing int keys yield 0 and missing string keys null, so an empty JSON object gives a
		// model with every code 0, null strings and empty lists.
		courseModel.setType(jsonObject.getIntValue("type"));
		courseModel.setCourseId(jsonObject.getIntValue("id"));
		courseModel.setCourseType(jsonObject.getIntValue("course_type"));
		courseModel.setStudentId(jsonObject.getIntValue("student_id"));
		courseModel.setStudentPortrait(jsonObject.getString("student_headimg"));
		courseModel.setStudentName(jsonObject.getString("student_name"));
		courseModel.setStatus(jsonObject.getIntValue("status"));
		courseModel.setSubjectId(jsonObject.getIntValue("subject"));
		
		courseModel.setDesc(jsonObject.getString("desc"));
		courseModel.setDate(jsonObject.getString("date"));
		courseModel.setTime(jsonObject.getString("time"));
		
		//------------只用于约课------------
		courseModel.setLimitCount(jsonObject.getIntValue("limit_count"));
		// The buyer count is read from the key buyers_count, not buyer_count.
		courseModel.setBuyerCount(jsonObject.getIntValue("buyers_count"));
		courseModel.setRemark(jsonObject.getString("remark"));
		//------------只用于约课------------
		
		
		//------------------------------------
		courseModel.setTime_length(jsonObject.getIntValue("time_length"));
		courseModel.setLeft_time_length(jsonObject.getIntValue("left_time_length"));
		courseModel.setStart_time_str(jsonObject.getString("start_time_str"));
		courseModel.setCan_finish(jsonObject.getIntValue("can_finish"));
		//------------------------------------
		courseModel.setLeft_exact_minutes(jsonObject.getIntValue("left_exact_minutes"));
		return courseModel;
	}


	public List<CourseCommentModel> getComments() {
		return comments;
	}

	/**
	 * Lazy creation covers models made by the two-argument constructor, whose comment list starts
	 * null.
	 */
	public void addComment(CourseCommentModel commentModel) {
		if (null == this.comments) {
			this.comments = new ArrayList<CourseCommentModel>();
		}
		this.comments.add(commentModel);
	}

	public void addPayedStudent(Student student) {
        if (null == this.payedStudentList) {
            this.payedStudentList = new ArrayList<Student>();
        }
        this.payedStudentList.add(student);
	}

    public void addNotPayedStudent(Student student) {
        if (null == this.notPayedStudentList) {
            this.notPayedStudentList = new ArrayList<Student>();
        }
        this.notPayedStudentList.add(student);
    }

	/**
	 * Returns null rather than throwing when the list is null or empty; otherwise the earliest
	 * added comment.
	 */
	public CourseCommentModel getFirstComment() {
		if (null == this.comments || this.comments.size() < 1) {
			return null;
		}
		return this.comments.get(0);
	}

	/**
	 * Both getters return the live lists, so adding to them changes this model.
	 */
	public List<Student> getPayedStudentList() {
        return payedStudentList;
    }

   public List<Student> getNotPayedStudentList() {
        return notPayedStudentList;
    }

    /**
     * Set only through the setter; generateCourseModel never fills it.
     */
    public int getWaitingPayCount() {
        return waitingPayCount;
    }

    public void setWaitingPayCount(int waitingPayCount) {
        this.waitingPayCount = waitingPayCount;
    }

	/**
	 * Image and target URLs are set only through setters, never read from JSON.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
