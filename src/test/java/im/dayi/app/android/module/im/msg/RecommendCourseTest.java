package im.dayi.app.android.module.im.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.course.choose.ChooseCourseActivity;
import im.dayi.app.android.module.msg.chat.ChatActivity;
import im.dayi.app.android.module.msg.chat.ChatListActivity;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Recommending a course in a chat: the plug-in, the chooser, the card and the note. */
@RunWith(RobolectricTestRunner.class)
public class RecommendCourseTest
{
    /**
     * JUnit builds a new test instance per test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    private void openChooser()
    {
        // The plug-in entry may already be showing from an earlier open, so "+" is clicked only
        // when it is missing.
        if (driver.viewWithText("推荐课程") == null)
        {
            driver.click("+");
        }
        driver.click("推荐课程");
        assertTrue(driver.current() instanceof ChooseCourseActivity);
        assertTrue(driver.waitFor(() -> driver.viewWithText("高中数学一对一辅导（10课时）") != null, 5000));
    }

    private List<Message> studentsMessages()
    {
        // Connecting as the student lets getLatestMessages read the conversation with teacher_1001
        // from the student's side, at most 10 messages. Reconnecting as the teacher restores the
        // app's own connection for the later steps.
        driver.imConnect("student_11");
        List<Message> got = RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.PRIVATE, "teacher_1001", 10);
        driver.imConnect("teacher_1001");
        return got;
    }

    @Test
    public void recommendACourseInAChat()
    {
        assertTrue(driver.login());
        // The URI's targetId selects the student and its title sets the chat header.
        driver.start(new Intent().setData(Uri.parse("rong://im.dayi.app.android/conversation/private?targetId=student_11&title=李小雨")));
        assertTrue(driver.current() instanceof ChatActivity);
        openChooser();
        driver.click("高中数学一对一辅导（10课时）");
        driver.type("course_choose_text", "这门课适合你");
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 3000));
        assertNotNull(driver.viewWithText("高中数学一对一辅导（10课时）"));
        assertNotNull(driver.viewWithText("¥800"));
        assertNotNull(driver.viewWithText("这门课适合你"));

        // The student gets the card (decoded from its encoded form) and then the note.
        List<Message> got = studentsMessages();
        // Exactly two messages must arrive: the card first, then the typed note.
        assertEquals(2, got.size());
        RecommendCourseMessage card = (RecommendCourseMessage) got.get(0).getContent();
        assertEquals("高中数学一对一辅导（10课时）", card.getDigest());
        assertEquals("¥800", card.getExtra());
        assertEquals("http://cdn.example/img/goods_801.png", card.getImageUrl());
        assertEquals("http://teacher.example/goods/801/", card.getTargetUrl());
        assertEquals("这门课适合你", ((TextMessage) got.get(1).getContent()).getContent());
    }

    @Test
    public void nothingChosenNothingSentAndNoNoteNoText()
    {
        assertTrue(driver.login());
        driver.start(new Intent().setData(Uri.parse("rong://im.dayi.app.android/conversation/private?targetId=student_11&title=李小雨")));
        openChooser();
        driver.click("发送");
        // Sending with no course chosen only shows this toast and stays in the chooser.
        assertEquals("请选择要推荐的课程", ShadowToast.getTextOfLatestToast());
        // Leaving with a course chosen asks first; leaving sends nothing.
        driver.click("语音答疑（60分钟）");
        driver.back();
        driver.click("确定");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 3000));
        // No message reached the student, so confirming the exit sent nothing.
        assertEquals(0, studentsMessages().size());

        openChooser();
        driver.click("语音答疑（60分钟）");
        // No note is typed this time, so exactly one message, the card alone, must arrive.
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 3000));
        List<Message> got = studentsMessages();
        assertEquals(1, got.size());
        assertEquals("语音答疑（60分钟）", ((RecommendCourseMessage) got.get(0).getContent()).getDigest());

        // The conversation list sums the card up by its title.
        driver.back();
        driver.start(new Intent().setData(Uri.parse("rong://im.dayi.app.android/conversationlist")));
        assertTrue(driver.current() instanceof ChatListActivity);
        // A conversation list line ends with a newline and the card's digest, so the card is
        // summed up by its course title.
        assertTrue(driver.texts().stream().anyMatch(t -> t.endsWith("\n语音答疑（60分钟）")));
    }
}
