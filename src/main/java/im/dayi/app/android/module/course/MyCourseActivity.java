/*
 * Shows five swipeable course list pages, each a CourseListFragment with its own status value,
 * tied to a row of tab views through TabContainer. onCreate lays out the screen, binds the tabs
 * and adapter in init, then registers a broadcast receiver. When a course is reported finished,
 * the receiver passes its type and id to onCourseSetFinished, which updates whichever of the three
 * affected pages already exist. The receiver is unregistered in onDestroy.
 */
package im.dayi.app.android.module.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.view.TabContainer;
import com.anchorer.lib.view.TabItem;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.module.course.list.CourseListFragment;

public class MyCourseActivity extends BaseSherlockActionbarActivity{

    private ViewPager mViewPager;

    private RelativeLayout mAllNaviLayout;
    private TextView mAllNavi;
    /**
     * The getters below create the page fragments lazily and keep them in these fields so
     * broadcast handling can reach them; a null field means that page has not been requested yet.
     */
    public CourseListFragment mAllCourseFragment;

    private RelativeLayout mUnstartedNaviLayout;
    private TextView mUnstartedNavi;
    public CourseListFragment mUnstartedCourseFragment;

    private RelativeLayout mInProcessNaviLayout;
    private TextView mInProcessNavi;
    public CourseListFragment mInProcessCourseFragment;

    private RelativeLayout mToEvaluateNaviLayout;
    private TextView mToEvaluateNavi;
    public CourseListFragment mToEvaluateCourseFragment;

    private RelativeLayout mFinishedNaviLayout;
    private TextView mFinishedNavi;
    public CourseListFragment mFinishedCourseFragment;

    private TabContainer mContainer;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private CourseSetFinishedReceiver mCourseFinishedReceiver;

    private void init(){
        setAbTitle("我的课表");
        mViewPager = (ViewPager) bindView(R.id.course_page_pager);

        mAllNaviLayout = (RelativeLayout) bindView(R.id.course_page_navi_all_layout);
        mAllNavi = (TextView) bindView(R.id.course_page_navi_all);

        mUnstartedNaviLayout = (RelativeLayout) bindView(R.id.course_page_navi_unstarted_layout);
        mUnstartedNavi = (TextView) bindView(R.id.course_page_navi_unstarted);
        mInProcessNaviLayout = (RelativeLayout) bindView(R.id.course_page_navi_in_process_layout);
        mInProcessNavi = (TextView) bindView(R.id.course_page_navi_in_process);
        mToEvaluateNaviLayout = (RelativeLayout) bindView(R.id.course_page_navi_to_evaluate_layout);
        mToEvaluateNavi = (TextView) bindView(R.id.course_page_navi_to_evaluate);
        mFinishedNaviLayout = (RelativeLayout) bindView(R.id.course_page_navi_finished_layout);
        mFinishedNavi = (TextView) bindView(R.id.course_page_navi_finished);

        // The five tabs are added in the same order as the adapter's positions 0 to 4: all,
        // unstarted, in process, to evaluate, finished.
        mContainer = new TabContainer(mViewPager, 4, new CoursePageAdapter(getSupportFragmentManager()), null);
        mContainer.addTabViews(new TabItem(this, mAllNaviLayout, mAllNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));

        mContainer.addTabViews(new TabItem(this, mUnstartedNaviLayout, mUnstartedNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(this, mInProcessNaviLayout, mInProcessNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(this, mToEvaluateNaviLayout, mToEvaluateNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(this, mFinishedNaviLayout, mFinishedNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));

        // Starts on the first tab and page, the full course list.
        mContainer.setTabAtPosition(0, false);
        mViewPager.setCurrentItem(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because init looks up every view by id in it.
        setContentView(R.layout.course_page);

        init();
        registerCourseSetFinishedReceiver();
    }

    /**
     * Supplies the pages; getCount fixes the page count at 5, so ViewPager asks only for positions
     * 0 to 4, and any other position would get the all-courses page.
     */
    class CoursePageAdapter extends FragmentPagerAdapter {

        public CoursePageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls getItem only when it has no fragment for that position yet,
         * so each getter's lazy creation normally runs once per page.
         */
        @Override
        public Fragment getItem(int position) {
            CourseListFragment fragment;
            switch (position) {
                case 0:
                    fragment = getAllCourseFragment();
                    break;
                case 1:
                    fragment = getUnstartedCourseFragment();
                    break;
                case 2:
                    fragment = getInProcessCourseFragment();
                    break;
                case 3:
                    fragment = getToEvaluateCourseFragment();
                    break;
                case 4:
                    fragment = getFinishedCourseFragment();
                    break;
                default:
                    fragment = getAllCourseFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Listens for the action_course_set_finished broadcast; this registration pairs with the
     * unregister in onDestroy.
     */
    private void registerCourseSetFinishedReceiver(){
        mCourseFinishedReceiver = new CourseSetFinishedReceiver();
        IntentFilter intentFilter = new IntentFilter("action_course_set_finished");
        registerReceiver(mCourseFinishedReceiver, intentFilter);
    }

    /**
     * Creates the fragment on first request and sets its status to 10 before returning it; later
     * calls return the cached instance.
     */
    private CourseListFragment getAllCourseFragment() {
        if(mAllCourseFragment == null){
            mAllCourseFragment = new CourseListFragment();
            mAllCourseFragment.setStatus(10);
        }
        return mAllCourseFragment;
    }

    private CourseListFragment getUnstartedCourseFragment() {
        if(mUnstartedCourseFragment == null){
            mUnstartedCourseFragment = new CourseListFragment();
            mUnstartedCourseFragment.setStatus(1);
        }
        return mUnstartedCourseFragment;
    }

    private CourseListFragment getInProcessCourseFragment() {
        if(mInProcessCourseFragment == null){
            mInProcessCourseFragment = new CourseListFragment();
            mInProcessCourseFragment.setStatus(2);
        }
        return mInProcessCourseFragment;
    }

    /**
     * The status values do not follow position order: this page gets 4 while the finished page
     * gets 3.
     */
    private CourseListFragment getToEvaluateCourseFragment() {
        if(mToEvaluateCourseFragment == null){
            mToEvaluateCourseFragment = new CourseListFragment();
            mToEvaluateCourseFragment.setStatus(4);
        }
        return mToEvaluateCourseFragment;
    }

    private CourseListFragment getFinishedCourseFragment() {
        if(mFinishedCourseFragment == null){
            mFinishedCourseFragment = new CourseListFragment();
            mFinishedCourseFragment.setStatus(3);
        }
        return mFinishedCourseFragment;
    }

    /**
     * Updates pages after a course finishes: the full list marks the item as to be evaluated, the
     * in-process list removes it, and the to-evaluate list reloads. Pages whose fragment is still
     * null are skipped, and the unstarted and finished pages are not touched.
     */
    public void onCourseSetFinished(int courseType, int courseId){
        if(mAllCourseFragment != null){
            mAllCourseFragment.setItemToEvaluate(courseType, courseId);
        }
        if (mInProcessCourseFragment != null){
            mInProcessCourseFragment.removeItem(courseType, courseId);
        }
        if(mToEvaluateCourseFragment != null){
            mToEvaluateCourseFragment.startRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so the activity stops receiving
        // broadcasts once destroyed; the null check skips this if onCreate never reached
        // registration.
        if(mCourseFinishedReceiver != null){
            unregisterReceiver(mCourseFinishedReceiver);
        }
    }

    /**
     * Inner class, so it can call the enclosing activity's onCourseSetFinished directly.
     */
    class CourseSetFinishedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                // Missing extras default to 0 for both type and id, and the call still goes ahead
                // with those values.
                int courseType = intent.getIntExtra("course_type", 0);
                int courseId = intent.getIntExtra("course_id", 0);
                onCourseSetFinished(courseType, courseId);
            }
        }
    }
}
