/*
 * Same setup as the fans screen but with category 2, so the hosted MyStudentListFragment loads the
 * students this teacher has tutored.
 */
package im.dayi.app.android.module.mine.student;

import android.os.Bundle;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

public class MyStudentsActivity extends BaseSherlockActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbTitle("我辅导过的学生");
        setContentView(R.layout.public_activity_singlefragment);
        MyStudentListFragment fragment = new MyStudentListFragment();
        Bundle b = new Bundle();
        b.putInt(MyStudentListFragment.PARAM_CATEGORY, 2);
        fragment.setArguments(b);
        // The fragment replaces whatever the container holds, and the commit still goes through
        // after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, fragment).commitAllowingStateLoss();
    }
    
}
