/*
 * Searches students from the chat list's menu and checks the result list held by
 * SearchStudentListFragment. openSearch() logs in, goes through the message tab and the chat list
 * to the search screen, and returns the fragment in student_search_frame. search() types a
 * keyword, starts the search and waits until getListData() has the expected size. The second test
 * adds 26 students to the backend's shared JSON state and restores a saved copy in finally. It
 * also checks paging to 25 distinct results, the keyword history kept in the local SearchItem
 * table, and clearing that history.
 */
package im.dayi.app.android.module.student.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.IMUtils;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.model.SearchItem;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.msg.chat.ChatActivity;
import im.dayi.app.android.module.msg.chat.ChatListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Searching students from the chat list: keyword, pages, history, a result opens a chat. */
@RunWith(RobolectricTestRunner.class)
public class SearchStudentTest
{
    private final AppDriver driver = new AppDriver();

    private SearchStudentListFragment openSearch()
    {
        assertTrue(driver.login());
        driver.click("main_frame_tab_msg");
        driver.click("msg_chat_layout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatListActivity, 5000));
        driver.click("public_ab_icon_menu");
        SearchStudentActivity screen = (SearchStudentActivity) driver.current();
        // The fragment is looked up by its container id, so it is whatever the activity has placed
        // in student_search_frame.
        return (SearchStudentListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.student_search_frame);
    }

    private void search(SearchStudentListFragment results, String keyword, int count)
    {
        driver.type("student_search_ab_keyword", keyword);
        driver.click("student_search_ab_start");
        // The keyword is used as the assert message, so a failing wait names the search; null list
        // data counts as not done.
        assertTrue(keyword, driver.waitFor(() -> results.getListData() != null && results.getListData().size() == count, 5000));
    }

    @Test
    public void searchAStudentAndChat()
    {
        SearchStudentListFragment results = openSearch();
        driver.idle(500);
        // Nothing is searched before a keyword is given.
        assertNull(results.getListData());
        // The no-match text is absent as well, so no empty-result state was shown before a search.
        assertNull(driver.viewWithText("没有符合条件的学生"));

        // Only one student in the default data matches this keyword; its row is clicked by its
        // text.
        search(results, "李", 1);
        driver.click("李小雨");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 5000));
        assertEquals("student_11", driver.current().getIntent().getData().getQueryParameter("targetId"));
        // After the chat opens, IMUtils holds the student's name under the IM id.
        assertEquals("李小雨", IMUtils.getUserInfo("student_11").getName());
    }

    @Test
    public void keywordsPagesAndHistory()
    {
        // state() is the live JSON the backend serves, so the added students become searchable; a
        // string copy is kept to restore it.
        JSONArray students = driver.backend.state().getJSONArray("students");
        String saved = students.toJSONString();
        try
        {
            for (int i = 0; i < 25; i++)
            {
                // Ids 700 to 724 all share the nick prefix, which gives 25 matches, more than the
                // first page of 20.
                students.add(new JSONObject().fluentPut("id", 700 + i).fluentPut("nick", "测试生" + i).fluentPut("categories", new JSONArray()));
            }
            // A keyword containing a percent sign must still match only this student, id 800.
            students.add(new JSONObject().fluentPut("id", 800).fluentPut("nick", "满分100%同学").fluentPut("categories", new JSONArray()));
            SearchStudentListFragment results = openSearch();

            search(results, "100%同", 1);
            assertEquals(800, results.getListData().get(0).getId());

            // The first page stops at 20 of the 25 matches.
            search(results, "测试生", 20);
            ListView list = results.getListView().getRefreshableView();
            // Up to three scrolls to the last row, each waiting up to 3000 ms for the next page;
            // the loop stops once all 25 are loaded.
            for (int i = 0; i < 3 && results.getListData().size() < 25; i++)
            {
                list.setSelection(list.getCount() - 1);
                driver.waitFor(() -> results.getListData().size() == 25, 3000);
            }
            // Counting distinct ids checks that the next page appended the remaining 5 instead of
            // repeating rows from the first page.
            Set<Long> ids = new HashSet<>();
            for (Student student : results.getListData())
            {
                ids.add(student.getId());
            }
            assertEquals(25, results.getListData().size());
            assertEquals(25, ids.size());

            // The history, latest first; a past keyword searches again; the footer clears it.
            driver.view("student_search_ab_keyword").requestFocus();
            // Idle time lets the focus change take effect before the history layout is checked.
            driver.idle(100);
            assertTrue(driver.view("student_search_search_history_layout").isShown());
            ListView history = (ListView) driver.view("student_search_search_history_list");
            // The page search ran after the percent search, so it is listed first.
            assertEquals("测试生", ((SearchItem) history.getItemAtPosition(0)).getKeyword());
            assertEquals("100%同", ((SearchItem) history.getItemAtPosition(1)).getKeyword());
            // Clicking a history row by its text runs that search again, which gives one result
            // and hides the history.
            driver.click("100%同");
            assertTrue(driver.waitFor(() -> results.getListData().size() == 1, 5000));
            assertEquals(View.GONE, driver.view("student_search_search_history_layout").getVisibility());

            driver.view("student_search_ab_keyword").requestFocus();
            driver.idle(100);
            driver.click("student_search_footer_clear");
            // Reads the SearchItem table directly, so the footer must delete the stored rows and
            // not only empty the list.
            List<SearchItem> left = new Select().from(SearchItem.class).orderBy("id desc").execute();
            assertEquals(0, left.size());
            assertEquals(View.GONE, history.getVisibility());
        }
        finally
        {
            // Restores a parsed copy of the saved students, so the backend list is back to its
            // earlier contents even when an assert failed.
            driver.backend.state().put("students", JSON.parseArray(saved));
        }
    }
}
