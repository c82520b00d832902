/*
 * Logs in, opens today's course list from home and checks that it shows the expected lessons, each
 * dated today. It then opens a chat with the listed student and returns, and finally follows the
 * link to the full course list. The AppDriver runs one app, so each step acts on whatever activity
 * the previous step left on top.
 */
package im.dayi.app.android.module.course.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.module.course.CourseFixtures;
import im.dayi.app.android.module.course.MyCourseActivity;
import im.dayi.app.android.module.msg.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Today's courses (Home): the day's lessons and a chat with the student. */
@RunWith(RobolectricTestRunner.class)
public class TodayCourseActivityTest
{
    @Test
    public void todaysLessonsAndAChatWithTheStudent()
    {
        AppDriver driver = new AppDriver();
        CourseFixtures.login(driver);
        driver.click("home_course_layout");
        assertTrue(driver.current() instanceof TodayCourseActivity);
        // The list loads asynchronously, so waitFor polls for up to 5000 ms until both lesson
        // titles are present.
        assertTrue(driver.waitFor(() -> driver.viewWithText("圆锥曲线入门") != null && driver.viewWithText("语音答疑") != null, 5000));
        assertTrue(driver.texts().stream().filter(t -> t.startsWith("上课时间： "))
                .allMatch(t -> t.equals("上课时间： " + java.time.LocalDate.now())));
        assertEquals("李小雨", ((TextView) driver.view("course_item_name")).getText().toString());

        driver.click("course_item_btn_chat");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 5000));
        // The chat is opened by a URI whose query names the chat target, so the student's id must
        // appear there.
        assertTrue(driver.current().getIntent().getData().toString().contains("targetId=student_11"));
        assertTrue(DayiWorkshopApplication.isIMOnline);
        driver.back();

        driver.click("所有课程");
        assertTrue(driver.current() instanceof MyCourseActivity);
    }
}
