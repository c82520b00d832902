/*
 * Tests the lesson scheduling screen: the date and time wheels, the length grid, and the saving of
 * a lesson. The grid only accepts lengths that fit into the time left, counting the lesson's own
 * length when it is rescheduled. Rescheduling is reached both from the order detail screen and
 * from the course detail screen. A new lesson opened directly is checked for its order of
 * validation toasts and for the prompt to save on leaving. Saved values are read back from the
 * JSON objects in the backend state.
 */
package im.dayi.app.android.module.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.course.CourseFixtures;
import im.dayi.app.android.module.course.detail.CourseDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Schedule a lesson: date and time wheels, the length grid limited by the time left, rescheduling from both callers. */
@RunWith(RobolectricTestRunner.class)
public class CourseArrangeActivityTest
{
    private final AppDriver driver = new AppDriver();

    private String text(String id)
    {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** An order with 30 minutes left and an unstarted one-hour lesson. */
    private JSONObject lesson()
    {
        // The order id 401 and the lesson's own values come from CourseFixtures; the course refers
        // to the order through its shopping_id.
        JSONObject order = CourseFixtures.addOrder(driver, 401, "left_time_length", 30);
        return CourseFixtures.addCourse(driver, 301, 3, "shopping_id", order.get("shopping_id"), "lesson_num", 1,
                "status", 1, "start", "09:30", "time_length", 60);
    }

    @Test
    public void rescheduleFromTheOrderWithTheWheelsAndTheLengthGrid()
    {
        CourseFixtures.login(driver);
        JSONObject lesson = lesson();
        driver.start(new Intent(driver.app, OrderDetailActivity.class).putExtra("shopping_id", lesson.getIntValue("shopping_id")));
        assertTrue(driver.waitFor(() -> driver.viewWithText("重新排课") != null, 5000));
        driver.click("重新排课");
        CourseArrangeActivity arrange = (CourseArrangeActivity) driver.current();
        // The screen starts with the lesson's current length.
        assertEquals("1小时", text("course_length"));

        // The lesson's own hour comes back to the 30 minutes left: up to 90 minutes.
        driver.click("course_length");
        // The lesson's own 60 minutes count as free again: 30 + 60 = 90.
        assertEquals("剩余90分钟", text("course_left_time"));
        // Two hours is 120 minutes, more than the 90 left, so the choice is refused and the length
        // stays one hour.
        driver.click("2小时");
        assertEquals("1小时", text("course_length"));
        driver.click("1.5小时");
        assertEquals("1.5小时", text("course_length"));

        // Date wheels: February of next year has its own number of days.
        driver.click("course_date");
        int year = LocalDate.now().getYear() + 1;
        // The first wheel at item 1 is next year and the second wheel at item 1 is February, as
        // the formatted date below confirms.
        arrange.dateOptions.getWheelOptions().getWheelView1().setCurrentItem(1);
        arrange.dateOptions.getWheelOptions().getWheelView2().setCurrentItem(1);
        // The day wheel must follow the month's real length, for example 28 in a common year and
        // 29 in a leap year.
        int days = LocalDate.of(year, 2, 1).lengthOfMonth();
        assertEquals(days, arrange.dateOptions.getWheelOptions().getWheelView3().getAdapter().getItemsCount());
        arrange.dateOptions.getWheelOptions().getWheelView3().setCurrentItem(days - 1);
        driver.click("确定");
        assertEquals(year + "-02-" + days, text("course_date"));
        driver.click("course_time");
        // Hour wheel 9 and third wheel 5 give 09:05; the middle wheel is left at its default.
        arrange.timeOptions.getWheelOptions().getWheelView1().setCurrentItem(9);
        arrange.timeOptions.getWheelOptions().getWheelView3().setCurrentItem(5);
        driver.click("确定");
        assertEquals("09:05", text("course_time"));

        driver.click("保存");
        assertTrue(driver.waitFor(() -> driver.current() instanceof OrderDetailActivity, 5000));
        assertEquals(year + "-02-" + days, lesson.getString("date"));
        assertEquals("09:05", lesson.getString("start"));
        assertEquals(90, lesson.getIntValue("time_length"));
        JSONObject order = driver.backend.state().getJSONArray("orders").stream().map(o -> (JSONObject) o)
                .filter(o -> o.getIntValue("shopping_id") == lesson.getIntValue("shopping_id")).findFirst().get();
        // All 90 free minutes are spent, so nothing is left on the order.
        assertEquals(0, order.getIntValue("left_time_length"));
    }

    @Test
    public void rescheduleFromTheCourseAndTheChecksOfANewLesson()
    {
        CourseFixtures.login(driver);
        JSONObject lesson = lesson();
        // course_type 2 together with the course id opens the course detail screen for this
        // lesson.
        driver.start(new Intent(driver.app, CourseDetailActivity.class).putExtra("course_type", 2)
                .putExtra("course_id", lesson.getIntValue("id")));
        assertTrue(driver.waitFor(() -> driver.viewWithText("重新排课") != null, 5000));
        driver.click("重新排课");
        assertTrue(driver.current() instanceof CourseArrangeActivity);
        driver.click("course_length");
        // The same 30 + 60 = 90 is offered from this caller as well.
        assertEquals("剩余90分钟", text("course_left_time"));
        driver.back();
        // Going back without saving returns straight to the course detail screen.
        assertTrue(driver.current() instanceof CourseDetailActivity);

        // A new lesson: each field is asked for in turn; leaving with all filled asks to save.
        driver.start(new Intent(driver.app, CourseArrangeActivity.class).putExtra("shopping_id", lesson.getIntValue("shopping_id"))
                .putExtra("leftTime", 30));
        driver.click("保存");
        // The checks run in order: date, then time, then length. Each save reports the first
        // missing field.
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        driver.click("course_date");
        // Confirming the untouched wheels accepts their default value.
        driver.click("确定");
        driver.click("保存");
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        driver.click("course_time");
        driver.click("确定");
        driver.click("保存");
        assertEquals("请选择时长", ShadowToast.getTextOfLatestToast());
        driver.click("course_length");
        assertEquals("剩余30分钟", text("course_left_time"));
        driver.click("1小时");
        // One hour is more than the 30 minutes left, so the length stays empty.
        assertEquals("", text("course_length"));
        driver.click("30分钟");
        // With all three fields filled, leaving asks whether to save.
        driver.back();
        assertTrue(driver.viewWithText("是否保存排课内容？") != null);
    }
}
