/*
 * Logs in through the screens and adds courses to the backend state: one in-process copy of course
 * 305 with a unique remark, and 22 finished copies of course 303. It then opens My courses from
 * the Mine tab and checks the fragments: a first page of 20 rows, more rows loaded at the end of
 * the list without duplicates, and a course finished on its detail screen moving from the
 * in-process list to the to-evaluate list. It also checks that the ACTION_COURSE_CHANGE and
 * ACTION_REFRESH_ORDER_LIST broadcasts reload the lists from the changed state. The helpers count
 * a fragment's loaded rows and search its view tree for a text.
 */
package im.dayi.app.android.module.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.course.list.CourseListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My courses (Mine): five tabs by status, pages, a finished course moving between tabs, refreshes. */
@RunWith(RobolectricTestRunner.class)
public class MyCourseActivityTest
{
    private final AppDriver driver = new AppDriver();

    @Test
    public void tabsPagesAndAFinishedCourseMovingBetweenTabs()
    {
        CourseFixtures.login(driver);
        // The remark is unique, so it both locates the row and tells whether it is shown in a
        // list.
        JSONObject great = CourseFixtures.addCourse(driver, 305, 60, "status", 2, "remark", "备注-移动测试");
        // The dates run from 10 to 31 days back. The 22 added courses alone exceed a 20-row page,
        // so the finished list must have a second page.
        for (int i = 0; i < 22; i++)
        {
            CourseFixtures.addCourse(driver, 303, -10 - i, "status", 3, "desc", "分页课" + i);
        }
        driver.click("main_frame_tab_mine");
        driver.click("my_course");
        MyCourseActivity screen = (MyCourseActivity) driver.current();
        // All is checked first because it is the tab showing when the screen opens; 20 rows is one
        // full page.
        assertTrue(driver.waitFor(() -> rows(screen.mAllCourseFragment) == 20, 5000));

        // Finished (3): the first page holds 20, the last row shown asks for the next page.
        driver.click("course_page_navi_finished");
        assertTrue(driver.waitFor(() -> rows(screen.mFinishedCourseFragment) == 20, 5000));
        ListView list = screen.mFinishedCourseFragment.getListView().getRefreshableView();
        // Selecting the last row brings the end of the list into view, which is what asks for the
        // next page.
        list.setSelection(list.getCount() - 1);
        assertTrue(driver.waitFor(() -> rows(screen.mFinishedCourseFragment) >= 23, 5000));
        // Comparing the row count with the count of distinct course ids shows that the appended
        // page repeated no course already shown.
        assertEquals(rows(screen.mFinishedCourseFragment), screen.mFinishedCourseFragment.getListData().stream()
                .mapToInt(c -> c.getCourseId()).distinct().count());

        // In process (2): the one-yuan course is there; finishing it on its detail screen moves it.
        driver.click("course_page_navi_in_process");
        assertTrue(driver.waitFor(() -> shown(screen.mInProcessCourseFragment, "备注-移动测试"), 5000));
        driver.click("备注-移动测试");
        assertTrue(driver.waitFor(() -> driver.current() instanceof GreatCourseDetailActivity
                && driver.view("course_detail_btn_finish").isShown(), 5000));
        driver.click("course_detail_btn_finish");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "待评价".contentEquals(((TextView) driver.view("course_detail_status")).getText()), 5000));
        // great is the same JSONObject that sits in the backend's courses array, so the
        // server-side change to status 4 shows up on it directly.
        assertEquals(4, great.getIntValue("status"));
        driver.back();
        // Going back returns to the same activity instance, so the fragments checked next are the
        // ones already loaded.
        assertTrue(driver.current() == screen);
        assertTrue(driver.waitFor(() -> !shown(screen.mInProcessCourseFragment, "备注-移动测试"), 5000));
        assertTrue(driver.waitFor(() -> shown(screen.mToEvaluateCourseFragment, "备注-移动测试"), 5000));
        assertTrue(screen.mAllCourseFragment.getListData().stream()
                .anyMatch(c -> c.getCourseId() == great.getIntValue("id") && c.getStatus() == 4));

        // A course arranged or an order changed elsewhere: the lists load again.
        JSONObject added = CourseFixtures.addCourse(driver, 301, 61, "status", 2, "desc", "新排的课");
        // The new course exists only in the backend state until this broadcast makes the lists
        // load again.
        driver.app.sendBroadcast(new Intent("ACTION_COURSE_CHANGE"));
        assertTrue(driver.waitFor(() -> shown(screen.mInProcessCourseFragment, "新排的课"), 5000));
        // The status is changed directly in the backend state; the app learns of it only through
        // the order-list broadcast that follows.
        added.put("status", 4);
        // Every list's first refresh ends before the next broadcast: a list drops a refresh asked for meanwhile.
        driver.idle(1500);
        driver.app.sendBroadcast(new Intent("ACTION_REFRESH_ORDER_LIST"));
        assertTrue(driver.waitFor(() -> !shown(screen.mInProcessCourseFragment, "新排的课")
                && shown(screen.mToEvaluateCourseFragment, "新排的课"), 5000));
    }

    private static int rows(CourseListFragment f)
    {
        // Returns -1 while the fragment or its data is missing, so waits for a row count do not
        // match an empty or unloaded list.
        return f == null || f.getListData() == null ? -1 : f.getListData().size();
    }

    /** Whether a row of the fragment's list shows this text. */
    private static boolean shown(CourseListFragment f, String text)
    {
        return f != null && f.getView() != null && find(f.getView(), text);
    }

    /**
     * A depth-first search through the view tree that stops at the first TextView whose text
     * equals the given string.
     */
    private static boolean find(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return true;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (find(((ViewGroup) view).getChildAt(i), text))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
