/*
 * Covers the messages tab: its three counters and the unread badge on the main screen's tab. It
 * also covers the list of notifications reached from the tab. Tests read and change the
 * notifications array in the backend state directly, and the @After method restores the copy saved
 * in @Before. Helpers compare the on-screen counters with counts taken from that state. They open
 * the list and select rows by their content text, so the tests can follow how tapping, edit mode,
 * deleting and paging change read_status in the backend.
 */
package im.dayi.app.android.module.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.model.MsgModel;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.orders.OrderDetailActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.WebActivity;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The messages tab, the main screen's unread badge and the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest
{
    private AppDriver driver;
    /**
     * The JSON text of the notifications array at setup, parsed back by restore().
     */
    private String savedNotifications;

    @Before
    public void setUp()
    {
        driver = new AppDriver();
        // Saving the text rather than the array keeps the snapshot unchanged while tests mutate
        // the live array.
        savedNotifications = driver.backend.state().getJSONArray("notifications").toJSONString();
    }

    @After
    public void restore()
    {
        driver.backend.state().put("notifications", JSON.parseArray(savedNotifications));
    }

    private JSONArray notifications()
    {
        return driver.backend.state().getJSONArray("notifications");
    }

    private int unreadNotifications()
    {
        int count = 0;
        // Anything other than read_status 1 counts as unread, including a missing field, which
        // getIntValue reads as 0.
        for (Object n : notifications())
        {
            count += ((JSONObject) n).getIntValue("read_status") == 1 ? 0 : 1;
        }
        return count;
    }

    /**
     * A linear search by id that returns null when no entry matches; the delete checks wait for
     * exactly that null.
     */
    private JSONObject notification(int id)
    {
        for (Object n : notifications())
        {
            if (((JSONObject) n).getIntValue("id") == id)
            {
                return (JSONObject) n;
            }
        }
        return null;
    }

    private String text(String idName)
    {
        View view = driver.view(idName);
        // A hidden counter reads as an empty string, so a hidden badge and an empty badge compare
        // the same.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private boolean shows(String idName, int count)
    {
        // A positive count expects its digits, for example 3 expects "3"; zero expects the counter
        // to be hidden or empty.
        return text(idName).equals(count > 0 ? String.valueOf(count) : "");
    }

    @Test
    public void messagesTabCountsAndTheBadge()
    {
        assertTrue(driver.login());
        driver.click("main_frame_tab_msg");
        // Both expected counts are taken from the backend state before the screen is checked, so
        // they follow whatever the fixtures hold.
        int unread = unreadNotifications();
        int system = driver.backend.state().getJSONArray("system_messages").size();
        assertTrue(driver.waitFor(() -> shows("msg_question_count", unread), 5000));
        assertTrue(shows("msg_system_count", system));
        assertTrue(shows("msg_chat_count", 0));
        // The tab badge is the sum of the unread notifications and the system messages; the chat
        // count is 0 at this point.
        assertTrue(shows("main_frame_tab_msg_count", unread + system));

        // A notification read elsewhere: the count comes back through the broadcast on the next tab visit.
        notification(601).put("read_status", 1);
        // Leaving the messages tab and coming back triggers the recount.
        driver.click("main_frame_tab_question");
        driver.click("main_frame_tab_msg");
        assertTrue(driver.waitFor(() -> shows("main_frame_tab_msg_count", unread - 1 + system), 5000));
        assertTrue(shows("msg_question_count", unread - 1));

        // A student's chat message reaches the teacher when the teacher's IM connects again.
        driver.imConnect("student_11");
        // Sent while connected as the student, so the teacher only receives it after reconnecting
        // on the next line.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "teacher_1001",
                TextMessage.obtain("老师，这道题怎么做？"), "老师，这道题怎么做？", null, null);
        driver.imConnect("teacher_1001");
        // One notification fewer and one chat message more: (unread - 1) + system + 1 = unread +
        // system.
        assertTrue(driver.waitFor(() -> shows("main_frame_tab_msg_count", unread + system), 5000));
        assertTrue(shows("msg_chat_count", 1));

        // Opening the system messages marks them seen up to the latest id.
        driver.click("msg_system_layout");
        assertTrue(driver.current() instanceof WebActivity);
        driver.back();
        // With the system messages seen, the badge becomes (unread - 1) + 0 + 1 = unread.
        assertTrue(driver.waitFor(() -> shows("main_frame_tab_msg_count", unread), 5000));
        assertTrue(shows("msg_system_count", 0));
    }

    private MsgListFragment openList()
    {
        assertTrue(driver.login());
        driver.click("main_frame_tab_msg");
        driver.click("msg_question_layout");
        MsgListActivity screen = (MsgListActivity) driver.current();
        MsgListFragment list = (MsgListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.public_activity_singlefragment);
        // Waits for the first page, so callers can index getListData() right away.
        assertTrue(driver.waitFor(() -> list.getListData() != null && !list.getListData().isEmpty(), 5000));
        return list;
    }

    /** Scrolls the list to the row with this content. */
    private void show(MsgListFragment list, String content)
    {
        // The loop does not stop at the first match; each row with this content is selected in
        // turn.
        for (int i = 0; i < list.getListData().size(); i++)
        {
            if (content.equals(list.getListData().get(i).getContent()))
            {
                // The ListView position is one more than the data index here, so i + 1 brings data
                // row i on screen.
                list.getListView().getRefreshableView().setSelection(i + 1);
                driver.idle(100);
            }
        }
    }

    @Test
    public void aNotificationOpensItsTargetAndIsRead()
    {
        MsgListFragment list = openList();
        // Each row holds the content text to tap, the notification id, the screen expected to
        // open, and optionally a text that screen must show.
        Object[][] rows = {{"关注了你", 602, StudentInfoActivity.class}, {"向你提问了一道数学题", 601, QuestionDetailActivity.class},
                {"邀请你进行辅导", 606, WebActivity.class}, {"报名了你的一元精品课", 604, GreatCourseDetailActivity.class, "用一节课讲透函数单调性的判定与应用，附练习。"},
                {"购买了你的一对一辅导", 605, OrderDetailActivity.class}, {"教务通知：本周六系统维护", 603, MsgListActivity.class}};
        for (Object[] row : rows)
        {
            show(list, (String) row[0]);
            driver.click((String) row[0]);
            // The content text is the failure message, so a failing row is named in the report.
            assertTrue((String) row[0], driver.waitFor(() -> ((Class<?>) row[2]).isInstance(driver.current()), 3000));
            assertTrue(driver.waitFor(() -> notification((Integer) row[1]).getIntValue("read_status") == 1, 3000));
            // a target with its own content shows it
            assertTrue(row.length < 4 || driver.waitFor(() -> driver.viewWithText((String) row[3]) != null, 3000));
            // The maintenance notice keeps the list screen open, so going back there would leave
            // the list.
            if (!(driver.current() instanceof MsgListActivity))
            {
                driver.back();
            }
        }
        // By now every notification in the state is read, which means the six rows cover all
        // unread seeds.
        assertEquals(0, unreadNotifications());
    }

    /**
     * In edit mode each tap toggles a row's selection. The live list data is returned so callers
     * can check its size after an action.
     */
    private List<MsgModel> select(MsgListFragment list, String... contents)
    {
        for (String content : contents)
        {
            driver.click(content);
        }
        return list.getListData();
    }

    @Test
    public void editModeReadsAndDeletes()
    {
        MsgListFragment list = openList();
        int total = list.getListData().size();

        driver.click("编辑");
        assertNotNull(driver.viewWithText("取消"));
        assertTrue(driver.view("msg_list_btn_read_all").isShown());
        // Tapping a row in edit mode selects it instead of opening it.
        select(list, "关注了你", "向你提问了一道数学题");
        assertTrue(driver.current() instanceof MsgListActivity);
        assertTrue(driver.view("msg_list_btn_read").isShown());
        driver.click("msg_list_btn_read");
        // Both selected rows become read, while the course signup (604) was not selected and stays
        // unread.
        assertTrue(driver.waitFor(() -> notification(602).getIntValue("read_status") == 1, 5000));
        assertEquals(1, notification(601).getIntValue("read_status"));
        assertEquals(0, notification(604).getIntValue("read_status"));
        assertEquals("标记成功！", ShadowToast.getTextOfLatestToast());
        // After marking, the list leaves edit mode and the button reads 编辑 again.
        assertNotNull(driver.viewWithText("编辑"));

        // Deleting read messages asks nothing.
        driver.click("编辑");
        select(list, "关注了你");
        driver.click("msg_list_btn_delete");
        assertTrue(driver.waitFor(() -> notification(602) == null, 5000));
        // The list drops the deleted row without a reload.
        assertEquals(total - 1, list.getListData().size());

        // Deleting an unread one asks first.
        driver.click("编辑");
        select(list, "报名了你的一元精品课");
        driver.click("msg_list_btn_delete");
        // Only the confirm dialog stands between the tap and the delete; the backend entry still
        // exists until 确认删除 is tapped.
        assertNotNull(driver.viewWithText("所选消息有未读消息，确定要删除吗？"));
        driver.click("确认删除");
        assertTrue(driver.waitFor(() -> notification(604) == null, 5000));
        assertNull(driver.viewWithText("报名了你的一元精品课"));

        driver.click("编辑");
        driver.click("msg_list_btn_read_all");
        assertTrue(driver.waitFor(() -> unreadNotifications() == 0, 5000));
        for (MsgModel model : list.getListData())
        {
            assertTrue(model.isRead());
        }
        // With nothing unread, read-all is off.
        driver.click("编辑");
        // With nothing unread, the read-all button has no click listener.
        assertFalse(driver.view("msg_list_btn_read_all").hasOnClickListeners());
    }

    @Test
    public void theListPages()
    {
        for (int i = 0; i < 25; i++)
        {
            // These 25 notifications are already read, with ids 9000 to 9024, so they add pages
            // without changing the unread counts.
            notifications().add(new JSONObject().fluentPut("id", 9000 + i).fluentPut("category", 4).fluentPut("stu_id", 0)
                    .fluentPut("content", "通知" + i).fluentPut("target_id", 0).fluentPut("read_status", 1).fluentPut("date", "01-01 00:00"));
        }
        int total = notifications().size();
        MsgListFragment list = openList();
        // The first page stops at 20 rows even though the total is larger.
        assertEquals(20, list.getListData().size());
        ListView view = ((PullToRefreshListView) driver.view("msg_list")).getRefreshableView();
        // At most three rounds of scrolling to the last row, each of which loads one more page.
        for (int i = 0; i < 3 && list.getListData().size() < total; i++)
        {
            view.setSelection(view.getCount() - 1);
            driver.waitFor(() -> list.getListData().size() == total, 3000);
        }
        Set<Integer> ids = new HashSet<>();
        for (MsgModel model : list.getListData())
        {
            ids.add(model.getMsgId());
        }
        assertEquals(total, list.getListData().size());
        // Equal sizes show that paging added no notification twice.
        assertEquals(total, ids.size());
    }
}
