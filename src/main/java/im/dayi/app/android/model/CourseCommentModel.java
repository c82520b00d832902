/*
 * Holds one student comment on a course together with the reply to it, built from a fastjson
 * JSONObject by the static generateCommentModel. That factory copies the scalar values through
 * getIntValue and getString, then walks the comment_tags and response_tags arrays and appends each
 * element through addCommentTag or addResponseTag. Those add methods create their list on first
 * use, so a tag list stays null unless at least one tag has been added or a list was set directly;
 * callers must check for null before iterating.
 */
package im.dayi.app.android.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论内容 目前用于课程（o2o）评论
 * 
 */
public class CourseCommentModel {
	
	/**
	 * Comment levels ranked 1 to 3; generateCommentModel copies comment_level as a raw int and
	 * does not check that it falls in this range.
	 */
	public static final int EVALUATE_LEVEL_IDIOT = 1;
	public static final int EVALUATE_LEVEL_WELL = 2;
	public static final int EVALUATE_LEVEL_JENIUS = 3;
	
	/**
	 * True only when is_system_comment equals 1; any other value, or an absent key, gives false.
	 */
	private boolean isSystemComment;
	
	// 该课有多少学生评论过，包括当前的
	private int commentCount;

	private int commentId;
	
	private int commentLevel;
	
	private int studentId;
	
	private String studentName;
	
	private String studentPortrait;
	
	private String commentContent;
	
	private String commentTime; 
	
	//该学生在上评语时还可做点什么
	private ArrayList<String> commentTags;
	
	private String responseContent;

	private String responseTime;

	private List<String> responseTags;

	public CourseCommentModel() {
	}
	
	public boolean isSystemComment() {
		return isSystemComment;
	}

	public void setIsSystemComment(boolean isSystemComment) {
		this.isSystemComment = isSystemComment;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public ArrayList<String> getCommentTags() {
		return commentTags;
	}

	/**
	 * Stores the caller's list itself, so a later addCommentTag appends into that same list
	 * object.
	 */
	public void setCommentTags(ArrayList<String> commentTags) {
		this.commentTags = commentTags;
	}
	
	public void addCommentTag(String tag) {
		// Lazy creation lets tags be added to a model made by the no-arg constructor, whose tag
		// lists start null.
		if (null == this.commentTags) {
			this.commentTags = new ArrayList<String>();
		}
		this.commentTags.add(tag);
	}
	
	public String getResponseContent() {
		return responseContent;
	}

	public void setResponseContent(String responseContent) {
		this.responseContent = responseContent;
	}

	public String getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * Returns the live list or null; changes made through it change this model.
	 */
	public List<String> getResponseTags() {
		return responseTags;
	}

	public void setResponseTags(List<String> responseTags) {
		this.responseTags = responseTags;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getCommentLevel() {
		return commentLevel;
	}

	public void setCommentLevel(int commentLevel) {
		this.commentLevel = commentLevel;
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

	public void addResponseTag(String tag) {
		if (null == this.responseTags) {
			this.responseTags = new ArrayList<String>();
		}
		this.responseTags.add(tag);
	}
	
	/**
	 * Never returns null; keys missing from the object leave ints at 0 and strings at null, as
	 * fastjson's getIntValue and getString behave.
	 */
	public static CourseCommentModel generateCommentModel(JSONObject jsonObject) {
		CourseCommentModel result = new CourseCommentModel();
		result.setIsSystemComment(jsonObject.getIntValue("is_system_comment") == 1);
		// The comment count is filled from the comment_status key.
		result.setCommentCount(jsonObject.getIntValue("comment_status"));
		result.setCommentId(jsonObject.getIntValue("comment_id"));
		result.setStudentId(jsonObject.getIntValue("student_id"));
		result.setStudentName(jsonObject.getString("student_name"));
		result.setStudentPortrait(jsonObject.getString("student_headimg"));
		result.setCommentLevel(jsonObject.getIntValue("comment_level"));
		result.setCommentContent(jsonObject.getString("comment_content"));
		result.setCommentTime(jsonObject.getString("comment_time"));
		// Tags are copied one by one as strings in array order, e.g. ["a","b"] gives a two-element
		// commentTags of a then b.
		JSONArray commentTagsJsonArray = jsonObject.getJSONArray("comment_tags");
		if (!JSONUtil.isEmpty(commentTagsJsonArray)) {
			int size = commentTagsJsonArray.size();
			for (int i = 0; i < size; i++) {
				result.addCommentTag(commentTagsJsonArray.getString(i));
			}
		}
		result.setResponseContent(jsonObject.getString("response_content"));
		result.setResponseTime(jsonObject.getString("response_time"));
		// Response tags follow the same rule, filling responseTags only when the array holds
		// elements.
		JSONArray responseTagsJsonArray = jsonObject.getJSONArray("response_tags");
		if (!JSONUtil.isEmpty(responseTagsJsonArray)) {
			int size = responseTagsJsonArray.size();
			for (int i = 0; i < size; i++) {
				result.addResponseTag(responseTagsJsonArray.getString(i));
			}
		}
		return result;
	}
}
