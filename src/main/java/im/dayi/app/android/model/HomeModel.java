/*
 * Holds the data for a home summary: announcement, profile image and description, follower,
 * question and course counts, monthly income, a visitor display flag and recent visitors. fastjson
 * maps JSON keys onto the fields, using the @JSONField name where one is given and the field name
 * otherwise, so announcement, headimg and description must arrive under exactly those keys.
 */
package im.dayi.app.android.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class HomeModel implements Serializable{

	/**
	 * Pins the serialized class version so it is not recomputed from the class shape when the
	 * class is compiled again.
	 */
	private static final long	serialVersionUID	= 4317907081081022135L;

	private AnnouncementModel announcement;

	private String headimg;

	private String description;

	@JSONField(name = "follow_count")
	private int followCount;

	/**
	 * Income arrives as a float, e.g. 1234.5, and is stored as is without rounding.
	 */
	@JSONField(name = "month_total_salary")
	private float monthlyIncome; // 月收益

	@JSONField(name = "workbench_question_count")
	private int questionCount;

    @JSONField(name = "today_course_count")
    private int courseCount;

	/**
	 * Kept as the raw int from show_visitor_list_flag; the class does not turn it into a boolean.
	 */
	@JSONField(name = "show_visitor_list_flag")
	private int showVisitor;

	/**
	 * Stays null when the key is absent, since no empty default is set.
	 */
	@JSONField(name = "recent_visitors")
	private List<Student> recentlyVisitor;

	public AnnouncementModel getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(AnnouncementModel announcement) {
		this.announcement = announcement;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public float getMonthlyIncome() {
		return monthlyIncome;
	}

	public void setMonthlyIncome(float monthlyIncome) {
		this.monthlyIncome = monthlyIncome;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

    public int getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

	public int getShowVisitor() {
		return showVisitor;
	}

	public void setShowVisitor(int showVisitor) {
		this.showVisitor = showVisitor;
	}

	public List<Student> getRecentlyVisitor() {
		return recentlyVisitor;
	}

	public void setRecentlyVisitor(List<Student> recentlyVisitor) {
		this.recentlyVisitor = recentlyVisitor;
	}

}
