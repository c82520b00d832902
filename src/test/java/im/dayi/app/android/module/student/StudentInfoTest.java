/*
 * Drives the student profile screen end to end under Robolectric through AppDriver. One test
 * reaches the screen from a push notification, and the other from the menu of a chat opened by a
 * deep link; both log in first. The screen is read through text() for its TextViews and through
 * switchIcon() for the switch drawable. The blacklist toggle is checked by studentWrites(), which
 * sends a message as the student and reports the error the IM client returns. studentWrites() ends
 * by reconnecting as teacher_1001, so the test carries on in the teacher's session.
 */
package im.dayi.app.android.module.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.module.msg.chat.ChatActivity;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The student profile: details, the blacklist switch, starting a chat. */
@RunWith(RobolectricTestRunner.class)
public class StudentInfoTest
{
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    private String text(String idName)
    {
        return ((TextView) driver.view(idName)).getText().toString();
    }

    private int switchIcon()
    {
        // Compares the resource id the drawable was created from, read through the Robolectric
        // shadow, because the ImageView itself only holds the Drawable object.
        return shadowOf(((ImageView) driver.view("student_info_im_switch_icon")).getDrawable()).getCreatedFromResId();
    }

    /** What the stand-in answers when this student writes to the teacher: null when delivered. */
    private RongIMClient.ErrorCode studentWrites(String studentId)
    {
        // The callback writes into this holder and the method reads it afterwards; it stays null
        // unless onError has run by the time of the read.
        AtomicReference<RongIMClient.ErrorCode> error = new AtomicReference<>();
        // Switches the IM session to the student, so the message goes from that id to
        // teacher_1001.
        driver.imConnect(studentId);
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "teacher_1001", TextMessage.obtain("老师好"),
                "老师好", null, new RongIMClient.ResultCallback<Message>()
                {
                    @Override
                    public void onSuccess(Message message)
                    {
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode)
                    {
                        error.set(errorCode);
                    }
                });
        // Reconnects as the teacher before the error is read, which leaves the driver in the
        // teacher's session for the rest of the test.
        driver.imConnect("teacher_1001");
        return error.get();
    }

    @Test
    public void aStudentFromAPushBlacklistedAndChattedWith() throws Exception
    {
        assertTrue(driver.login());
        // The push with type 53 and sid 12 posts a notification; get(0) below takes the first one
        // posted and fires its content intent.
        driver.push("{\"type\":53,\"data\":{\"sid\":12}}");
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = shadowOf(manager).getAllNotifications().get(0);
        push.contentIntent.send();
        assertTrue(driver.waitFor(() -> driver.current() instanceof StudentInfoActivity, 5000));
        assertTrue(driver.waitFor(() -> text("student_info_name").equals("张浩"), 5000));
        assertEquals("提问数量：8", text("student_info_ask_count"));
        assertEquals("宁波", text("student_info_district"));
        assertEquals("宁波中学", text("student_info_school"));
        assertEquals("高三", text("student_info_grade"));
        assertTrue(driver.texts().contains("张浩"));

        driver.click("student_info_im_switch");
        assertTrue(driver.waitFor(() -> switchIcon() == R.drawable.im_switch_on, 3000));
        // With the switch on, the student's send is refused with REJECTED_BY_BLACKLIST; once it is
        // turned off, the same send must get no error.
        assertEquals(RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST, studentWrites("student_12"));
        driver.click("student_info_im_switch");
        assertTrue(driver.waitFor(() -> switchIcon() == R.drawable.im_switch_off, 3000));
        assertEquals(null, studentWrites("student_12"));

        driver.click("student_info_chat");
        assertTrue(driver.waitFor(() -> driver.current() instanceof ChatActivity, 3000));
        // The chat screen is opened with a URI whose targetId query parameter carries the
        // student's IM id, student_12 for sid 12.
        assertEquals("student_12", driver.current().getIntent().getData().getQueryParameter("targetId"));
        assertTrue(driver.texts().contains("张浩"));
    }

    @Test
    public void fromAChatOfflineAndUnknown()
    {
        assertTrue(driver.login());
        driver.start(new Intent().setData(Uri.parse("rong://im.dayi.app.android/conversation/private?targetId=student_13&title=陈思")));
        driver.click("public_ab_icon_menu");
        assertTrue(driver.waitFor(() -> driver.current() instanceof StudentInfoActivity, 3000));
        assertTrue(driver.waitFor(() -> text("student_info_name").equals("陈思"), 5000));
        assertTrue(driver.texts().contains("聊天设置"));

        // With the IM offline the switch connects first, then blacklists.
        DayiWorkshopApplication.isIMOnline = false;
        driver.click("student_info_im_switch");
        assertTrue(driver.waitFor(() -> switchIcon() == R.drawable.im_switch_on, 3000));
        assertEquals(RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST, studentWrites("student_13"));
        // Leaves the profile, so gotoStudentInfoActivity below is called with the screen that had
        // opened it as context.
        driver.back();

        // Student id 99 has no record on the backend, so the test waits for the failure toast
        // instead of a filled profile.
        StudentInfoActivity.gotoStudentInfoActivity(driver.current(), 99);
        driver.idle(100);
        // The latest toast is checked for null first, because no toast may have been shown yet
        // when polling starts.
        assertTrue(driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("获取信息失败"), 5000));
    }
}
