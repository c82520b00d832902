/*
 * Public-field record of a shopping entry: category, label, status, creation time and the student
 * involved.
 */
package im.dayi.app.android.model;

public class Shopping {
	public int shopping_id;
	public int category;
	public String label;
	
	//显示约课的好课
	public int first_lesson_id;
	
	public int status;
	
	public String create_time;
	
	
	public int student_id;
	public String student_name;
	public String student_headimg;
}
