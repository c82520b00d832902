/*
 * Opens course detail screens directly, using the course_type and course_id extras of courses that
 * CourseFixtures adds. It drives the screens by button label or view id, and checks both the
 * screen text and the backend JSON objects the actions change. The first test walks a voice course
 * through call and finish, an unstarted order lesson through reschedule, and a commented course
 * through reply and then refresh broadcasts for another id and for its own. The second checks the
 * reply screen's limits on tags and reply length. The third opens a one-yuan course: its subject,
 * counts, student lists, comment and finish broadcast.
 */
package im.dayi.app.android.module.course.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.module.course.CourseFixtures;
import im.dayi.app.android.module.orders.CourseArrangeActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Course detail (finish, call, reschedule, reply, refresh), the reply screen's rules, the one-yuan course detail. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest
{
    private final AppDriver driver = new AppDriver();

    private void open(Class<?> screen, JSONObject course)
    {
        Intent intent = new Intent(driver.app, screen);
        intent.putExtra("course_type", course.getIntValue("course_type"));
        intent.putExtra("course_id", course.getIntValue("id"));
        driver.start(intent);
        // A non-empty status text is taken as the sign that the detail has loaded.
        assertTrue(driver.waitFor(() -> text("course_detail_status").length() > 0, 5000));
    }

    private String text(String id)
    {
        // Returns an empty string when the view is absent, so comparisons inside waits need no
        // null check.
        return driver.view(id) == null ? "" : ((TextView) driver.view(id)).getText().toString();
    }

    private static void comment(JSONObject course, Object... fields)
    {
        // The comment id is 9000 plus the course id, for example 9512 for course 512. The later
        // pairs override these defaults, which is how the third test sets student_id 14.
        JSONObject c = new JSONObject().fluentPut("comment_id", 9000 + course.getIntValue("id")).fluentPut("comment_status", 1)
                .fluentPut("student_id", course.get("student_id")).fluentPut("comment_time", "12-15 20:00");
        for (int i = 0; i < fields.length; i += 2)
        {
            c.put((String) fields[i], fields[i + 1]);
        }
        // This replaces the whole comments array, and addCourse already removed the copied
        // comments, so the course has exactly this one comment.
        course.put("comments", new JSONArray(Arrays.asList(c)));
    }

    @Test
    public void callFinishRescheduleReplyAndRefresh()
    {
        CourseFixtures.login(driver);
        // A copy of course 302 set for tomorrow with status 2; status 4 after finishing is checked
        // on this same object.
        JSONObject voice = CourseFixtures.addCourse(driver, 302, 1, "status", 2);
        open(CourseDetailActivity.class, voice);
        assertEquals("语音通话", text("course_detail_subject_title"));
        assertEquals("剩余时间18分钟", text("course_detail_left_time"));
        driver.click("goto_talk");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "拨打成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The backend counts calls on the course object, so a value of 1 shows that exactly one
        // call reached the server.
        assertEquals(1, voice.getIntValue("calls"));
        driver.click("确认完成");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "待评价".equals(text("course_detail_status")), 5000));
        assertEquals(4, voice.getIntValue("status"));
        assertTrue(!driver.view("course_detail_button_container").isShown());

        // Unstarted lesson of an order: rescheduling opens the arrange screen with the lesson's own data.
        JSONObject lesson = CourseFixtures.addCourse(driver, 301, 2, "start", "09:30", "time_length", 90);
        open(CourseDetailActivity.class, lesson);
        driver.click("重新排课");
        assertTrue(driver.current() instanceof CourseArrangeActivity);
        assertEquals(lesson.getString("date"), text("course_date"));
        assertEquals("09:30", text("course_time"));
        assertEquals("1.5小时", text("course_length"));
        driver.back();

        // The student's comment, a reply with tags, then a change pushed by the server.
        JSONObject done = CourseFixtures.addCourse(driver, 303, -4);
        // Level 3 is shown as its level label, and the content is shown as given.
        comment(done, "comment_level", 3, "comment_content", "讲得清楚。", "comment_tags", new JSONArray(Arrays.asList("耐心细致")));
        open(CourseDetailActivity.class, done);
        assertEquals("讲得清楚。", text("course_detail_evaluate_content"));
        assertEquals("好评", text("course_detail_evaluate_level"));
        driver.click("course_detail_btn_reply");
        assertTrue(driver.current() instanceof CourseEvaluateActivity);
        driver.type("course_evaluate_content", "谢谢你，下次继续加油。");
        driver.type("course_evaluate_tip_add_text", "认真");
        driver.click("course_evaluate_tip_add");
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CourseDetailActivity
                && "谢谢你，下次继续加油。".equals(text("course_detail_reply_content")), 5000));
        JSONObject stored = done.getJSONArray("comments").getJSONObject(0);
        assertEquals("谢谢你，下次继续加油。", stored.getString("response_content"));
        // Only the typed tag was added and no suggested tag was picked, so response_tags holds
        // that one value.
        assertEquals(Arrays.asList("认真"), stored.getJSONArray("response_tags"));
        assertTrue(!driver.view("course_detail_btn_reply").isShown());

        done.put("description", "服务器改过的描述");
        // This broadcast names the voice course while the commented course is open, and the
        // description stays the one loaded earlier; the screen refreshes only for its own id.
        driver.app.sendBroadcast(new Intent("action_refresh_course_detail").putExtra("course_type", 2).putExtra("course_id", voice.getIntValue("id")));
        driver.idle(500);
        assertEquals("错位相减与裂项相消。", text("course_detail_desc"));
        // The same broadcast with this course's id loads the description that was changed in the
        // backend.
        driver.app.sendBroadcast(new Intent("action_refresh_course_detail").putExtra("course_type", 2).putExtra("course_id", done.getIntValue("id")));
        assertTrue(driver.waitFor(() -> "服务器改过的描述".equals(text("course_detail_desc")), 5000));
    }

    @Test
    public void replyRules()
    {
        CourseFixtures.login(driver);
        JSONObject done = CourseFixtures.addCourse(driver, 303, -4);
        comment(done, "comment_level", 1, "comment_content", "一般。");
        open(CourseDetailActivity.class, done);
        driver.click("course_detail_btn_reply");
        ViewGroup tips = (ViewGroup) driver.view("course_evaluate_tips");
        // The tag area holds six suggestions, and the refresh control replaces them with six
        // again.
        assertEquals(6, tips.getChildCount());
        driver.click("course_evaluate_tips_refresh");
        assertEquals(6, tips.getChildCount());

        // Up to two tags: a third is refused; tapping a chosen one takes it away; a tag has up to five characters.
        String first = ((TextView) tips.getChildAt(0)).getText().toString();
        tips.getChildAt(0).performClick();
        tips.getChildAt(1).performClick();
        // The third pick is refused with a toast, and the first pick stays in slot 1.
        tips.getChildAt(2).performClick();
        assertEquals("最多选择两个标签", ShadowToast.getTextOfLatestToast());
        assertEquals(first, text("course_evaluate_tip_1_text"));
        // Tapping a chosen suggestion again removes it, so the second pick moves up into slot 1
        // and slot 2 is hidden.
        tips.getChildAt(0).performClick();
        assertEquals(((TextView) tips.getChildAt(1)).getText().toString(), text("course_evaluate_tip_1_text"));
        assertTrue(!driver.view("course_evaluate_tip_2_layout").isShown());
        // A six-character tag is refused.
        driver.type("course_evaluate_tip_add_text", "六个字的标签");
        driver.click("course_evaluate_tip_add");
        assertEquals("请填写5个字以内的标签", ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed before the length check, so this five-character tag is
        // accepted into the free slot 2.
        driver.type("course_evaluate_tip_add_text", " 五个字标签 ");
        driver.click("course_evaluate_tip_add");
        assertEquals("五个字标签", text("course_evaluate_tip_2_text"));
        // Tapping the chosen tag in slot 1 removes it, and the typed tag shifts from slot 2 into
        // slot 1.
        driver.click("course_evaluate_tip_1_layout");
        assertEquals("五个字标签", text("course_evaluate_tip_1_text"));

        // Up to fifty characters of reply.
        driver.click("发送");
        assertEquals("请输入您的评价", ShadowToast.getTextOfLatestToast());
        String fifty = "好好学习天天向上好好学习天天向上好好学习天天向上好好学习天天向上好好学习天天向上好好学习天天向上好好";
        // 51 characters are refused and the reply screen stays open; exactly 50 are sent.
        driver.type("course_evaluate_content", fifty + "习");
        driver.click("发送");
        assertEquals("请输入50字以内的评价", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof CourseEvaluateActivity);
        driver.type("course_evaluate_content", fifty);
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof CourseDetailActivity, 5000));
        assertEquals(fifty, done.getJSONArray("comments").getJSONObject(0).getString("response_content"));
        // Only the tag still chosen is sent with the reply.
        assertEquals(Arrays.asList("五个字标签"), done.getJSONArray("comments").getJSONObject(0).getJSONArray("response_tags"));
    }

    @Test
    public void oneYuanCourseStudentsCommentsAndFinish()
    {
        CourseFixtures.login(driver);
        // A copy of course 305 dated yesterday; the counts shown below come from the copied
        // fields.
        JSONObject great = CourseFixtures.addCourse(driver, 305, -1);
        // The student_id 14 overrides the course's own student in the comment.
        comment(great, "comment_level", 3, "comment_content", "收获很大。", "student_id", 14);
        open(GreatCourseDetailActivity.class, great);
        assertEquals("理综", text("course_detail_subject_title"));
        // The subject icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.course_lizong, shadowOf(((ImageView) driver.view("course_detail_subject")).getDrawable()).getCreatedFromResId());
        assertEquals("报名学生（1/5）", text("course_detail_participate_count"));
        assertEquals("待支付学生（1）", text("course_detail_to_pay_count"));
        ((android.widget.ListView) driver.view("public_listview")).setSelection(1);
        assertTrue(driver.waitFor(() -> driver.viewWithText("好评，收获很大。") != null, 2000));

        driver.click("course_detail_participate");
        assertTrue(driver.current() instanceof CourseStudentListActivity);
        // Tapping a name in the enrolled list opens that student's info; two backs return to the
        // detail.
        driver.click("刘洋");
        assertTrue(driver.current() instanceof StudentInfoActivity);
        driver.back();
        driver.back();
        driver.click("course_detail_to_pay");
        assertTrue(driver.viewWithText("李小雨") != null);
        driver.back();

        driver.click("course_detail_btn_finish");
        driver.click("是");
        assertTrue(driver.waitFor(() -> "待评价".equals(text("course_detail_status")), 5000));
        assertEquals(4, great.getIntValue("status"));
        // Finishing sends a broadcast carrying this course's id and course_type 2.
        Intent sent = shadowOf(driver.app).getBroadcastIntents().stream()
                .filter(i -> "action_course_set_finished".equals(i.getAction())).findFirst().get();
        assertEquals(great.getIntValue("id"), sent.getIntExtra("course_id", 0));
        assertEquals(2, sent.getIntExtra("course_type", 0));
    }
}
