/*
 * Shows a titled list of students that the caller passes in the launch intent; tapping a row opens
 * that student's info screen by id. gotoActivity packs the title and the list into the intent, and
 * onCreate unpacks them into a StudentListAdapter.
 */
package im.dayi.app.android.module.course.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.student.StudentListAdapter;

import java.io.Serializable;
import java.util.List;

public class CourseStudentListActivity extends BaseSherlockActionbarActivity {

	static final String FIELD_TITLE = "title";
	static final String FIELD_STUDENT_LIST = "student_list";

	private ListView mStudentListView;
	StudentListAdapter mStudentListAdapter;
	private List<Student> mStudentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_listview);
		mStudentListView = (ListView) bindView(R.id.public_listview);
		Intent intent = getIntent();
		setAbTitle(intent.getStringExtra(FIELD_TITLE));
		// Unchecked cast: the extra holds whatever list gotoActivity stored.
		mStudentList = (List<Student>) intent
				.getSerializableExtra(FIELD_STUDENT_LIST);
		mStudentListAdapter = new StudentListAdapter(this, mStudentList);
		mStudentListView.setAdapter(mStudentListAdapter);
		mStudentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Student student = (Student) mStudentListAdapter
						.getItem(position);
				// Rows whose item is null are ignored rather than opened.
				if (student != null) {
					StudentInfoActivity.gotoStudentInfoActivity(
							CourseStudentListActivity.this, student.getId());
				}
			}
		});
	}

	public static void gotoActivity(Activity activity, String title,
			List<Student> studentList) {
		if (activity != null) {
			Intent intent = new Intent(activity, CourseStudentListActivity.class);
			intent.putExtra(FIELD_TITLE, title);
			// The cast requires a list type that implements Serializable, such as ArrayList; any
			// other type throws ClassCastException here.
			intent.putExtra(FIELD_STUDENT_LIST, (Serializable) studentList);
			activity.startActivity(intent);
		}
	}
}
