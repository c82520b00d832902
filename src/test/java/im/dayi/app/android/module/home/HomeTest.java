/*
 * Checks the home tab after login: announcement, follower count, monthly income, question and
 * course counts, recent visitors and four web links, plus pull-to-refresh. Every figure comes from
 * the JSON state in driver.backend. The tests change that state before login, or before a refresh,
 * to steer what the screen shows. shown() and text() read views by resource id name in the current
 * activity.
 */
package im.dayi.app.android.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab: announcement, figures, recent visitors, web links, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /**
     * Assigned at the start of each test; the helpers read it.
     */
    private AppDriver driver;


    private boolean shown(String id)
    {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false.
        return driver.view(id).getVisibility() == View.VISIBLE;
    }

    private String text(String id)
    {
        return ((TextView) driver.view(id)).getText().toString();
    }

    @Test
    public void homeFromTheLogin()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        assertTrue(driver.waitFor(() -> driver.texts().contains("寒假答疑奖励计划开始啦"), 5000));
        assertEquals("被关注 3", text("home_user_follow_count"));
        assertEquals("本月收入 1288.5", text("home_user_monthly_income"));
        assertEquals("2", text("home_question_count"));
        assertEquals("2", text("home_course_count"));
        assertFalse(shown("home_notice_close"));
        AdapterView<?> visitors = (AdapterView<?>) driver.view("home_visitor_list_view");
        assertEquals(3, visitors.getAdapter().getCount());
        // Row views are reached through an id looked up at runtime by name from the app's
        // resources.
        int nameId = driver.app.getResources().getIdentifier("home_visitor_name", "id", driver.app.getPackageName());
        assertEquals("张浩", ((TextView) visitors.getChildAt(0).findViewById(nameId)).getText().toString());
        // Position 1 is the second visitor; its StudentId extra must be 14, taken from the backend
        // data.
        visitors.performItemClick(visitors.getChildAt(1), 1, 1);
        driver.idle(200);
        assertTrue(driver.current() instanceof StudentInfoActivity);
        assertEquals(14, driver.current().getIntent().getLongExtra("StudentId", 0));
        driver.back();

        // The announcement opens its page; once read it can be closed, and then stays away.
        driver.click("home_notice");
        assertTrue(driver.current() instanceof WebActivity);
        assertTrue(shadowOf((WebView) driver.view("public_activity_webview")).getLastLoadedUrl()
                .startsWith("http://teacher.example/teacher/wap/announcement/1/"));
        driver.back();
        // The close button appears only after the announcement page was opened and left, so the
        // test waits for it.
        assertTrue(driver.waitFor(() -> shown("home_notice_close"), 5000));
        driver.click("home_notice_close");
        assertFalse(shown("home_notice_layout"));

        // Pull to refresh shows the server's new figures.
        JSONObject teacher = driver.backend.state().getJSONObject("teacher");
        // Changes to the teacher object show only after the next fetch. 1500 is displayed as
        // "1500.0", so the income is printed as a decimal value.
        teacher.put("month_total_salary", 1500);
        // A flag of 0 must hide the whole visitor layout after the refresh.
        teacher.put("show_visitor_list_flag", 0);
        driver.pullDown("ptr_home");
        assertTrue(driver.waitFor(() -> text("home_user_monthly_income").equals("本月收入 1500.0"), 5000));
        assertFalse(shown("home_visitor_layout"));
        // The closed announcement stays hidden even after the server data is reloaded.
        assertFalse(shown("home_notice_layout"));

        // The four web links.
        String[][] links = {{"home_target_layout", "业务指标", "my_stat"}, {"home_rank_layout", "每日劳模榜", "recent_ranking_list"},
                {"home_invite_layout", "邀请拿奖金", "invite_index"}, {"home_score_layout", "积分排行榜", "score_ranking_list"}};
        // Each row holds the view id to click, the expected page title and the URL segment the
        // page must load under teacher/wap/. back() must always return to MainFrameActivity.
        for (String[] link : links)
        {
            driver.click(link[0]);
            assertTrue(driver.current() instanceof WebActivity);
            assertTrue(driver.texts().contains(link[1]));
            assertTrue(shadowOf((WebView) driver.view("public_activity_webview")).getLastLoadedUrl()
                    .startsWith("http://teacher.example/teacher/wap/" + link[2] + "/?"));
            driver.back();
            assertTrue(driver.current() instanceof MainFrameActivity);
        }
    }

    @Test
    public void countsOverNinetyNineAndNone()
    {
        driver = new AppDriver();
        // Before login, adds 100 clones of the first question with ids 9000 to 9099 and matching
        // tokens. This pushes the question count past 99 whatever the starting data holds.
        JSONArray questions = driver.backend.state().getJSONArray("questions");
        JSONObject pushed = questions.getJSONObject(0);
        for (int i = 0; i < 100; i++)
        {
            JSONObject copy = (JSONObject) pushed.clone();
            copy.put("id", 9000 + i);
            copy.put("question_token", "qt-" + (9000 + i));
            questions.add(copy);
        }
        // Status 0 on every course leaves no course to count, and the course count view must then
        // be hidden.
        for (Object c : driver.backend.state().getJSONArray("courses"))
        {
            ((JSONObject) c).put("status", 0);
        }
        driver.login();
        // A count over 99 is shown as "..." rather than as a number.
        assertTrue(driver.waitFor(() -> text("home_question_count").equals("..."), 5000));
        assertFalse(shown("home_course_count"));
    }
}
