/*
 * Hosts a five-page pager of course lists, each a CourseListFragment created lazily with its own
 * status code, and ties the tab header views to the pager. onCreateView looks up the pager and the
 * tab header views. onActivityCreated then uses those views to build the TabContainer around a
 * child-fragment adapter and select the first tab. The public fields keep every list already
 * created, so onCourseSetFinished can update those lists in place after a lesson is finished.
 */
package im.dayi.app.android.module.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.anchorer.lib.view.TabItem;
import com.anchorer.lib.view.TabContainer;

import im.dayi.app.android.R;
import im.dayi.app.android.module.course.list.CourseListFragment;

public class CourseFragment extends SherlockFragment {


    /**
     * Layout and label pairs for the five tab headers, passed to TabItem in onActivityCreated.
     */
    private RelativeLayout mInProcessNaviLayout;
    private RelativeLayout mToEvaluateNaviLayout;
    private RelativeLayout mAllNaviLayout;
    private RelativeLayout mUnstartedNaviLayout;
    private RelativeLayout mFinishedNaviLayout;
    private TextView mAllNavi;
    private TextView mUnstartedNavi;
    private TextView mFinishedNavi;
    private TextView mInProcessNavi;
    private TextView mToEvaluateNavi;

    private ViewPager mViewPager;
    private TabContainer mContainer;

    /**
     * Each stays null until the adapter first asks for its page, and onCourseSetFinished skips any
     * list that is still null.
     */
    public CourseListFragment mAllCourseFragment;
    public CourseListFragment mUnstartedCourseFragment;
    public CourseListFragment mInProcessCourseFragment;
    public CourseListFragment mToEvaluateCourseFragment;
    public CourseListFragment mFinishedCourseFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_page, null);

        mViewPager = (ViewPager) view.findViewById(R.id.course_page_pager);
        mAllNaviLayout = (RelativeLayout) view.findViewById(R.id.course_page_navi_all_layout);
        mAllNavi = (TextView) view.findViewById(R.id.course_page_navi_all);
        mUnstartedNaviLayout = (RelativeLayout) view.findViewById(R.id.course_page_navi_unstarted_layout);
        mUnstartedNavi = (TextView) view.findViewById(R.id.course_page_navi_unstarted);
        mInProcessNaviLayout = (RelativeLayout) view.findViewById(R.id.course_page_navi_in_process_layout);
        mInProcessNavi = (TextView) view.findViewById(R.id.course_page_navi_in_process);
        mToEvaluateNaviLayout = (RelativeLayout) view.findViewById(R.id.course_page_navi_to_evaluate_layout);
        mToEvaluateNavi = (TextView) view.findViewById(R.id.course_page_navi_to_evaluate);
        mFinishedNaviLayout = (RelativeLayout) view.findViewById(R.id.course_page_navi_finished_layout);
        mFinishedNavi = (TextView) view.findViewById(R.id.course_page_navi_finished);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager makes the list pages children of this fragment rather than of
        // the activity.
        mContainer = new TabContainer(mViewPager, 4, new CoursePageAdapter(getChildFragmentManager()), null);

        // Tabs are added in the same order as adapter positions 0 to 4: all, unstarted, in
        // process, to evaluate, finished.
        mContainer.addTabViews(new TabItem(getActivity(), mAllNaviLayout, mAllNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(getActivity(), mUnstartedNaviLayout, mUnstartedNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(getActivity(), mInProcessNaviLayout, mInProcessNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(getActivity(), mToEvaluateNaviLayout, mToEvaluateNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));
        mContainer.addTabViews(new TabItem(getActivity(), mFinishedNaviLayout, mFinishedNavi, null, 0, 0, R.color.public_title, R.color.public_ab, 0, 0));

        // Opens on the all-courses list, both in the tab headers and in the pager.
        mContainer.setTabAtPosition(0, false);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Builds the all-courses list with status code 10 on first use and returns that same instance
     * afterwards, so the field and the page shown are one object.
     */
    private CourseListFragment getAllCourseFragment() {
        if (mAllCourseFragment == null) {
            mAllCourseFragment = new CourseListFragment();
            mAllCourseFragment.setStatus(10);
        }

        return mAllCourseFragment;
    }

    /**
     * Same lazy pattern with status code 1.
     */
    private CourseListFragment getUnstartedCourseFragment() {
        if (mUnstartedCourseFragment == null) {
            mUnstartedCourseFragment = new CourseListFragment();
            mUnstartedCourseFragment.setStatus(1);
        }

        return mUnstartedCourseFragment;
    }

    /**
     * Same lazy pattern with status code 2.
     */
    private CourseListFragment getInProcessCourseFragment() {
        if (mInProcessCourseFragment == null) {
            mInProcessCourseFragment = new CourseListFragment();
            mInProcessCourseFragment.setStatus(2);
        }

        return mInProcessCourseFragment;
    }

    /**
     * Uses status code 4, while the finished list after it uses 3, so the codes do not follow tab
     * order.
     */
    private CourseListFragment getToEvaluateCourseFragment() {
        if (mToEvaluateCourseFragment == null) {
            mToEvaluateCourseFragment = new CourseListFragment();
            mToEvaluateCourseFragment.setStatus(4);
        }

        return mToEvaluateCourseFragment;
    }

    /**
     * Same lazy pattern with status code 3.
     */
    private CourseListFragment getFinishedCourseFragment() {
        if (mFinishedCourseFragment == null) {
            mFinishedCourseFragment = new CourseListFragment();
            mFinishedCourseFragment.setStatus(3);
        }

        return mFinishedCourseFragment;
    }

    /**
     * Maps pager positions to the lazily built list fragments, and getCount fixes the pager at
     * five pages.
     */
    class CoursePageAdapter extends FragmentPagerAdapter {

        public CoursePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions 0 to 4 match the tab order, and any other position falls back to the
            // all-courses list instead of returning null.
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
     * Called when the lesson lesson_id at row index is finished. The all list marks that row as
     * to-evaluate, the in-process list removes it, and the to-evaluate list refreshes. Lists not
     * yet created are skipped.
     */
    public void onCourseSetFinished(int index, int lesson_id) {
        if (mAllCourseFragment != null)
            mAllCourseFragment.setItemToEvaluate(index, lesson_id);
        if (mInProcessCourseFragment != null)
            mInProcessCourseFragment.removeItem(index, lesson_id);
        if (mToEvaluateCourseFragment != null)
            mToEvaluateCourseFragment.startRefresh();
    }

}
