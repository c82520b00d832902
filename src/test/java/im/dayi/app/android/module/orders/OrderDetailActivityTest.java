/*
 * Drives the order detail screen against lessons added to the backend state through
 * CourseFixtures. Helpers find a lesson row by the start of its title, read its status, and press
 * one of its up to three action buttons by label. Tests mutate the state objects directly, follow
 * cancel, confirm finished, reschedule and add, and check the remaining time the order shows after
 * each step. They also cover a call, the reply to a comment, and a refresh broadcast that only the
 * matching order obeys.
 */
package im.dayi.app.android.module.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.module.course.CourseFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Order detail: lessons, cancel, confirm finished, call, add or reschedule a lesson, reply to the comment, refresh. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest
{
    private final AppDriver driver = new AppDriver();

    private void open(JSONObject order)
    {
        Intent intent = new Intent(driver.app, OrderDetailActivity.class);
        intent.putExtra("shopping_id", order.getIntValue("shopping_id"));
        driver.start(intent);
        // Waits for both the detail view and the user name, so assertions run against loaded data.
        assertTrue(driver.waitFor(() -> driver.view("order_detail_view").isShown() && text("order_user_name").length() > 0, 5000));
    }

    private String text(String id)
    {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** The lesson row (OrderCourseView) whose name starts with this text. */
    private View row(String name)
    {
        ViewGroup rows = (ViewGroup) driver.view("course_container");
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            TextView title = rows.getChildAt(i).findViewById(R.id.course_item_name);
            if (title != null && title.getText().toString().startsWith(name))
            {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no lesson " + name);
    }

    private String status(String name)
    {
        return ((TextView) row(name).findViewById(R.id.course_item_status)).getText().toString();
    }

    private void press(String name, String button)
    {
        // Checks the three button slots in order and clicks the first visible one with this label;
        // the idle lets the click's work run before returning.
        for (int id : new int[] {R.id.course_item_button, R.id.course_item_button2, R.id.course_item_button3})
        {
            TextView b = row(name).findViewById(id);
            if (b.isShown() && button.contentEquals(b.getText()))
            {
                b.performClick();
                driver.idle(100);
                return;
            }
        }
        throw new AssertionError("no button " + button + " on " + name);
    }

    /**
     * The extra key/value pairs in more are put after the defaults and override them. The array
     * must alternate String keys and values and have an even length.
     */
    private JSONObject lesson(JSONObject order, int like, int num, int status, Object... more)
    {
        JSONObject l = CourseFixtures.addCourse(driver, like, 2 + num, "shopping_id", order.get("shopping_id"), "lesson_num", num,
                "status", status, "label", "课" + num);
        for (int i = 0; i < more.length; i += 2)
        {
            l.put((String) more[i], more[i + 1]);
        }
        return l;
    }

    @Test
    public void lessonsCancelFinishArrangeCallReplyAndRefresh()
    {
        CourseFixtures.login(driver);
        JSONObject order = CourseFixtures.addOrder(driver, 401, "left_time_length", 300);
        JSONObject first = lesson(order, 301, 1, 1);
        JSONObject second = lesson(order, 301, 2, 2, "can_finish", 1);
        JSONObject third = lesson(order, 301, 3, 1);
        JSONObject fourth = lesson(order, 301, 4, 1);
        open(order);
        // 300 minutes left is shown as 300 / 60 = 5.0 hours.
        assertEquals("剩余5.0小时", text("order_left_time"));
        assertEquals("未开始", status("第1节课：课1"));

        // Cancel: refused by the server for a lesson that started meanwhile, then done for the first.
        fourth.put("status", 2);
        press("第4节课", "取消");
        driver.click("确定");
        assertTrue(driver.waitFor(() -> "只能取消未开始的课程".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("未开始", status("第4节课"));
        press("第1节课", "取消");
        driver.click("确定");
        assertTrue(driver.waitFor(() -> "已取消".equals(status("第1节课")), 5000));
        assertEquals(-1, first.getIntValue("status"));
        // Cancelling returns the first lesson's 60 minutes: 300 + 60 = 360, shown as 6.0 hours.
        assertEquals(360, order.getIntValue("left_time_length"));
        assertEquals("剩余6.0小时", text("order_left_time"));
        // A cancelled lesson no longer shows its first action button.
        assertTrue(!row("第1节课").findViewById(R.id.course_item_button).isShown());

        // Confirm finished.
        press("第2节课", "确认完成");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "已完成".equals(status("第2节课")), 5000));
        assertEquals(4, second.getIntValue("status"));
        // Confirming a lesson also tells the order list to refresh.
        assertTrue(shadowOf(driver.app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_REFRESH_ORDER_LIST".equals(i.getAction())));

        // Reschedule the third lesson to 2 hours, then add a lesson of 1 hour.
        press("第3节课", "重新排课");
        assertTrue(driver.current() instanceof CourseArrangeActivity);
        driver.click("course_length");
        driver.click("2小时");
        driver.click("保存");
        // Lengthening from one hour to two takes 60 more minutes: 360 - 60 = 300, shown as 5.0
        // hours.
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrderDetailActivity && "剩余5.0小时".equals(text("order_left_time")), 5000));
        assertEquals(120, third.getIntValue("time_length"));
        driver.click("order_arrange_course");
        CourseArrangeActivity arrange = (CourseArrangeActivity) driver.current();
        driver.click("course_date");
        // Moving to the next year keeps the new lesson's date in the future.
        arrange.dateOptions.getWheelOptions().getWheelView1().setCurrentItem(1);
        driver.click("确定");
        driver.click("course_time");
        driver.click("确定");
        driver.click("course_length");
        driver.click("1小时");
        String start = text("course_date") + " " + text("course_time");
        driver.click("保存");
        // The new one-hour lesson leaves 300 - 60 = 240 minutes, shown as 4.0 hours, and closes
        // the arrange screen.
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrderDetailActivity && "剩余4.0小时".equals(text("order_left_time")), 5000));
        assertTrue(arrange.isFinishing());
        JSONObject added = CourseFixtures.lessonsOf(driver, order.getIntValue("shopping_id")).get(4);
        // The stored start keeps more than hours and minutes, so only its first five characters,
        // HH:mm, are compared.
        assertEquals(start, added.getString("date") + " " + added.getString("start").substring(0, 5));
        assertEquals("未开始", status("第5节课"));

        // Refresh pushed for this order only.
        order.put("label", "改名后的辅导");
        // A refresh for another shopping_id is ignored, so the old label stays after the idle.
        driver.app.sendBroadcast(new Intent("action_refersh_order_detail").putExtra("shopping_id", 1));
        driver.idle(500);
        assertEquals("高中数学一对一辅导", text("order_content"));
        driver.app.sendBroadcast(new Intent("action_refersh_order_detail").putExtra("shopping_id", order.getIntValue("shopping_id")));
        assertTrue(driver.waitFor(() -> "改名后的辅导".equals(text("order_content")), 5000));
    }

    @Test
    public void callAndReplyToTheComment()
    {
        CourseFixtures.login(driver);
        JSONObject voice = CourseFixtures.addOrder(driver, 402);
        // Status 2 with 18 exact minutes left gives a lesson that can be called.
        JSONObject call = lesson(voice, 302, 1, 2, "left_exact_minutes", 18);
        open(voice);
        assertEquals("剩余时间：18分钟", ((TextView) row("第1节课").findViewById(R.id.course_left_time)).getText().toString());
        press("第1节课", "去通话");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "拨打成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The call is counted on the lesson in the backend state.
        assertEquals(1, call.getIntValue("calls"));
        // Too little time left on the order to arrange another lesson.
        driver.click("order_arrange_course");
        // The toast refuses to arrange a lesson because too little time is left, and the detail
        // screen stays open.
        assertEquals("剩余时长不足，无法排课！", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof OrderDetailActivity);

        JSONObject done = CourseFixtures.addOrder(driver, 403);
        // The comment is attached before the screen opens, so it is part of the first load.
        done.put("comment", new JSONObject().fluentPut("comment_type", 1).fluentPut("shopping_comment_id", 9500 + done.getIntValue("shopping_id"))
                .fluentPut("level", 3).fluentPut("create_time", "2026-12-15 21:10").fluentPut("content", "很有收获。"));
        open(done);
        assertEquals("很有收获。", text("course_evaluate_content"));
        driver.click("order_reply_button");
        assertTrue(driver.current() instanceof EvaluateEditActivity);
        driver.type("edit_text", "");
        driver.click("保存");
        // An empty reply is refused on the edit screen.
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        driver.type("edit_text", "谢谢认可，继续加油！");
        driver.click("保存");
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrderDetailActivity
                && "回复：谢谢认可，继续加油！".equals(text("course_reply_content")), 5000));
        assertEquals("谢谢认可，继续加油！", done.getJSONObject("comment").getString("response_content"));
        // Once a reply is saved, the reply button is hidden.
        assertTrue(!driver.view("order_reply_button").isShown());
    }
}
