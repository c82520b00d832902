/*
 * Shows a MyStudentListFragment with category 1, which the fragment treats as the list of student
 * fans, inside the single-fragment container layout.
 */
package im.dayi.app.android.module.mine.student;

import android.os.Bundle;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

public class MyFansActivity extends BaseSherlockActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbTitle("关注我的学生");
        setContentView(R.layout.public_activity_singlefragment);
        MyStudentListFragment fragment = new MyStudentListFragment();
        Bundle b = new Bundle();
        b.putInt(MyStudentListFragment.PARAM_CATEGORY, 1);
        fragment.setArguments(b);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost of it not being restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, fragment).commitAllowingStateLoss();
    }

}
