/*
 * Drives the app through its student lists: the recent visitors reached from the home screen, and
 * the fans and taught students reached from the Mine tab. Each list is checked for its order of
 * nicks, and a tap on a row must open that student's profile. The second test adds 25 students and
 * 25 visits to the backend state, scrolls until every page is loaded, and checks that paging adds
 * no duplicate rows. The finally block puts the original arrays back afterwards.
 */
package im.dayi.app.android.module.mine.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.student.RecentlyVisitorActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The recent visitors (Home), the fans and the taught students (Mine): pages, a row opens the student. */
@RunWith(RobolectricTestRunner.class)
public class StudentListsTest
{
    /**
     * One driver per test instance, so each test logs in and navigates from the start.
     */
    private final AppDriver driver = new AppDriver();

    @SuppressWarnings("unchecked")
    private BaseRefreshableListViewFragment<Student> list()
    {
        // Casting to FragmentActivity assumes the current screen is one of the single-fragment
        // list activities opened just before.
        android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) driver.current();
        BaseRefreshableListViewFragment<Student> list = (BaseRefreshableListViewFragment<Student>) screen.getSupportFragmentManager()
                .findFragmentById(R.id.public_activity_singlefragment);
        // Returns only once the first page has arrived, so callers can read getListData() without
        // it being null or empty.
        assertTrue(driver.waitFor(() -> list.getListData() != null && !list.getListData().isEmpty(), 5000));
        return list;
    }

    private List<String> nicks(BaseRefreshableListViewFragment<Student> list)
    {
        List<String> nicks = new ArrayList<>();
        for (Student student : list.getListData())
        {
            nicks.add(student.getNick());
        }
        return nicks;
    }

    /**
     * Assumes the row with this nick is on screen. It waits until the profile shows the same nick,
     * then goes back to the list.
     */
    private void opensStudent(String nick)
    {
        driver.click(nick);
        assertTrue(driver.waitFor(() -> driver.current() instanceof StudentInfoActivity, 3000));
        assertTrue(driver.waitFor(() -> ((TextView) driver.view("student_info_name")).getText().toString().equals(nick), 5000));
        driver.back();
    }

    @Test
    public void visitorsFansAndTaughtStudents()
    {
        assertTrue(driver.login());
        driver.click("home_more_visitor_layout");
        assertTrue(driver.current() instanceof RecentlyVisitorActivity);
        // The visitors are in the order the backend serves them, not in alphabetical order.
        assertEquals(Arrays.asList("张浩", "刘洋", "李小雨"), nicks(list()));
        assertNotNull(driver.viewWithText("昨天 20:45"));
        opensStudent("刘洋");
        // opensStudent already left the profile, so this back leaves the visitors screen and
        // returns to the main screen, where the Mine tab can be clicked.
        driver.back();

        driver.click("main_frame_tab_mine");
        driver.click("my_fans");
        assertTrue(driver.current() instanceof MyFansActivity);
        assertEquals(Arrays.asList("李小雨", "张浩", "刘洋"), nicks(list()));
        opensStudent("张浩");
        // Leaves the fans list and returns to the Mine tab for the next entry.
        driver.back();

        driver.click("my_students");
        assertTrue(driver.current() instanceof MyStudentsActivity);
        assertEquals(Arrays.asList("李小雨", "陈思"), nicks(list()));
        opensStudent("陈思");
    }

    /**
     * Selecting the last row asks the list for its next page. There are at most four rounds, and
     * the loop stops early once total rows are loaded. The method does not fail when total is
     * never reached: the caller compares the returned size.
     */
    private int scrollToAll(BaseRefreshableListViewFragment<Student> list, int total)
    {
        ListView view = list.getListView().getRefreshableView();
        for (int i = 0; i < 4 && list.getListData().size() < total; i++)
        {
            view.setSelection(view.getCount() - 1);
            driver.waitFor(() -> list.getListData().size() >= total, 3000);
        }
        // The short idle lets any further page that is still loading land before rows are counted,
        // so an extra page shows up as duplicates.
        driver.idle(300);
        Set<Long> ids = new HashSet<>();
        for (Student student : list.getListData())
        {
            ids.add(student.getId());
        }
        // Paging must not append a row twice; equal set and list sizes mean every id is distinct.
        assertEquals(list.getListData().size(), ids.size());
        return list.getListData().size();
    }

    @Test
    public void longListsPage()
    {
        // The state arrays are changed in place, so their JSON text is saved first and parsed back
        // in the finally block, even when an assertion fails.
        JSONObject state = driver.backend.state();
        String students = state.getJSONArray("students").toJSONString();
        String visitors = state.getJSONArray("visitors").toJSONString();
        try
        {
            for (int i = 0; i < 25; i++)
            {
                // The new student ids 700 to 724 match the student_id of the visits added on the
                // next line, so every new visitor resolves to a known student.
                state.getJSONArray("students").add(new JSONObject().fluentPut("id", 700 + i).fluentPut("nick", "学生" + i)
                        .fluentPut("categories", new JSONArray().fluentAdd(2)));
                state.getJSONArray("visitors").add(new JSONObject().fluentPut("record_id", 900 + i).fluentPut("student_id", 700 + i)
                        .fluentPut("visit_time", "12-01 10:00"));
            }
            assertTrue(driver.login());
            driver.click("main_frame_tab_mine");
            driver.click("my_students");
            BaseRefreshableListViewFragment<Student> taught = list();
            // The first page holds 20 rows, fewer than the full list.
            assertEquals(20, taught.getListData().size());
            // The two taught students seen in the first test plus the 25 added ones: 2 + 25 = 27.
            assertEquals(27, scrollToAll(taught, 27));
            driver.back();

            // Opens the visitors screen from whatever screen is current, without going through the
            // home layout; the idle lets it start.
            RecentlyVisitorActivity.gotoActivity(driver.current());
            driver.idle(100);
            BaseRefreshableListViewFragment<Student> visited = list();
            // The three original visitors plus 25 added visits: 3 + 25 = 28.
            assertEquals(28, scrollToAll(visited, 28));
        }
        finally
        {
            state.put("students", JSON.parseArray(students));
            state.put("visitors", JSON.parseArray(visitors));
        }
    }
}
