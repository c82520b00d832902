/*
 * Hosts TodayCourseFragment in the single-fragment layout, and its action bar button opens
 * MyCourseActivity to show all courses.
 */
package im.dayi.app.android.module.course.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.module.course.MyCourseActivity;

/**
 * 今日课程
 * 
 */
public class TodayCourseActivity extends BaseSherlockActionbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.public_activity_singlefragment);
		initActionBar("今日课程", 0, "所有课程", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TodayCourseActivity.this, MyCourseActivity.class);
				startActivity(intent);
			}
		});
		// replace runs on every onCreate, so a recreated activity gets a fresh TodayCourseFragment
		// in place of any restored one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.public_activity_singlefragment, new TodayCourseFragment()).commit();
	}
}
