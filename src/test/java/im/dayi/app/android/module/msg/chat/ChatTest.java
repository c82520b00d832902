/*
 * Exercises chat through the RongIM client that the driver connects: a student's messages reach
 * the teacher, and the conversation list, the chat screen and the unread counter react to them.
 * studentSends connects as the student, sends, and reconnects as the teacher, so the order of
 * connect calls decides who receives what. Other tests cover how the IM token is obtained when the
 * stored one is empty or wrong, and the three sources of user info: the cache, the logged-in
 * session and a network lookup. The last test checks that a message pushed while no chat screen is
 * open becomes a system notification.
 */
package im.dayi.app.android.module.msg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.model.ChatUserInfo;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Chat over the IM stand-in: connect, the conversation list, a private chat, user info, taps, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest
{
    private final AppDriver driver = new AppDriver();

    private void studentSends(String studentId, io.rong.imlib.model.MessageContent content)
    {
        // Connecting as the student switches the single client over to that user, which is why the
        // teacher must connect again afterwards.
        driver.imConnect(studentId);
        // The push text is the message text for a text message and 图片 for anything else.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "teacher_1001", content,
                content instanceof TextMessage ? ((TextMessage) content).getContent() : "[图片]", null, null);
        driver.imConnect("teacher_1001");
    }

    /** The view of the message at this position in the open conversation (under its sender's name). */
    private ViewGroup row(int position)
    {
        ListView list = (ListView) driver.view("list");
        return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void chatWithAStudentFromTheMessagesTab()
    {
        assertTrue(driver.login());
        studentSends("student_11", TextMessage.obtain("老师，这道题怎么做？"));
        driver.click("main_frame_tab_msg");
        driver.click("msg_chat_layout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatListActivity, 3000));
        // Not cached yet: the list names the student after the network lookup has filled the cache.
        assertTrue(driver.waitFor(() -> "李小雨".equals(IMUtils.getUserInfo("student_11").getName()), 5000));
        // Going back and opening the list again rebuilds it with the cached nick; the entry text
        // is the nick, the unread count in brackets, a line break, then the last message.
        driver.back();
        driver.click("msg_chat_layout");
        assertNotNull(driver.viewWithText("李小雨  (1)\n老师，这道题怎么做？"));

        driver.click("李小雨  (1)\n老师，这道题怎么做？");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 3000));
        assertNotNull(driver.viewWithText("老师，这道题怎么做？"));
        driver.type("edit", "先画出函数图像");
        driver.click("button1");
        assertNotNull(driver.viewWithText("先画出函数图像"));
        // Row 1 is the teacher's own reply, and its first child shows the sender's name from the
        // session.
        assertEquals("王明", ((TextView) row(1).getChildAt(0)).getText().toString());

        // The student's name opens the student's profile; a picture opens the picture viewer.
        row(0).getChildAt(0).performClick();
        driver.idle(100);
        assertTrue(driver.waitFor(() -> driver.current() instanceof StudentInfoActivity, 3000));
        driver.back();
        studentSends("student_11", ImageMessage.obtain(Uri.parse("http://cdn.example/img/student_11.png")));
        // studentSends leaves the chat screen open, so this back returns to the conversation list,
        // whose entry now shows the picture as its last message.
        driver.back();
        driver.click("李小雨  (1)\n[图片]");
        // Row 2 is the new picture; its second child is the image.
        row(2).getChildAt(1).performClick();
        driver.idle(100);
        assertTrue(driver.current() instanceof PicViewActivity);
        driver.back();
        driver.back();
        // The three backs leave the picture viewer, the chat and the conversation list, ending on
        // the messages tab, where the chat counter must be hidden because everything was read.
        driver.back();
        assertTrue(driver.waitFor(() -> driver.view("msg_chat_count").getVisibility() == View.GONE, 3000));

        driver.imConnect("student_11");
        List<Message> got = RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.PRIVATE, "teacher_1001", 10);
        // From the student's side, the teacher's reply is the second of the latest messages.
        assertEquals("先画出函数图像", ((TextMessage) got.get(1).getContent()).getContent());
    }

    @Test
    public void theTokenIsFetchedWhenNoneOrAWrongOneIsStored()
    {
        assertTrue(driver.login());
        // An empty token and a token with the right prefix but no user both have to be replaced by
        // the one fetched for this teacher.
        for (String stored : new String[] {"", "imtoken-"})
        {
            UserSession.getInstance().setUserImToken(stored);
            // Marking the IM as offline makes opening the chat list connect again, which is when
            // the token is checked.
            DayiWorkshopApplication.isIMOnline = false;
            driver.click("main_frame_tab_msg");
            driver.click("msg_chat_layout");
            assertTrue(driver.waitFor(() -> driver.current() instanceof ChatListActivity, 5000));
            assertEquals("imtoken-teacher_1001", UserSession.getInstance().getUserImToken());
            driver.back();
        }
    }

    @Test
    public void userInfoComesFromTheCacheTheSessionOrTheNetwork() throws Exception
    {
        assertTrue(driver.login());
        DayiWorkshopApplication app = (DayiWorkshopApplication) driver.app;
        ChatUserInfo cached = new ChatUserInfo("student_13");
        cached.setName("陈同学");
        cached.setPortrait("http://cdn.example/img/x.png");
        IMUtils.cacheUserInfo(cached);
        // A cached entry wins for both the name and the portrait.
        assertEquals("陈同学", app.getUserInfo("student_13").getName());
        assertEquals("http://cdn.example/img/x.png", app.getUserInfo("student_13").getPortraitUri().toString());
        // The teacher's own id is answered from the session, and the fixed service id gets its own
        // display name.
        assertEquals("王明", app.getUserInfo("teacher_1001").getName());
        assertEquals("客服咨询", app.getUserInfo("KEFU1427424698841").getName());

        // On the main thread a placeholder, the lookup caching the name behind it.
        assertEquals("小助手", app.getUserInfo("student_12").getName());
        assertTrue(driver.waitFor(() -> "张浩".equals(IMUtils.getUserInfo("student_12").getName()), 5000));
        // Elsewhere the lookup answers; an unknown user gets the default name.
        AtomicReference<UserInfo> found = new AtomicReference<>();
        AtomicReference<UserInfo> unknown = new AtomicReference<>();
        Thread thread = new Thread(() ->
        {
            // Off the main thread, the lookup blocks and returns the real user.
            found.set(app.getUserInfo("student_14"));
            unknown.set(app.getUserInfo("student_99"));
        });
        thread.start();
        // Bounded so that a lookup that hangs fails the assertions instead of blocking the test
        // run.
        thread.join(10000);
        // The expected nick is read from the fourth student in the backend state.
        assertEquals(driver.backend.state().getJSONArray("students").getJSONObject(3).getString("nick"), found.get().getName());
        assertEquals("小助手老师", unknown.get().getName());
        // The unknown user is cached with a null name; only the returned info carries the default
        // name.
        assertNull(IMUtils.getUserInfo("student_99").getName());
    }

    @Test
    public void aPushWhileAwayIsShownAsANotification()
    {
        assertTrue(driver.login());
        // Lets the main screen settle so that no chat screen is in front when the push arrives.
        driver.idle(200);
        driver.imConnect("student_12");
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "teacher_1001",
                TextMessage.obtain("老师在吗"), "老师在吗", null, null);
        driver.idle(100);
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is posted, carrying the message text.
        assertEquals(1, shown.size());
        assertEquals("老师在吗", shadowOf(shown.get(0)).getContentText().toString());
        // Drains the main looper so that work queued by the push does not carry over past the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
