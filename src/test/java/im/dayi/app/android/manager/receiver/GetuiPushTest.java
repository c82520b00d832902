/*
 * Feeds pass-through push payloads through driver.push and checks their effects. Each payload is
 * JSON with a numeric type, a title, content, an optional is_login and type-specific data. The
 * effects checked are refresh broadcasts, notifications keyed by an id taken from the data, the
 * screen a notification's tap opens, and preference or call state. The helpers read notifications
 * from the shadow NotificationManager, replay a notification's saved content intent through the
 * driver, and filter the app's sent broadcasts by action. Each test builds its own driver and logs
 * in before pushing.
 */
package im.dayi.app.android.manager.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.course.detail.CourseDetailActivity;
import im.dayi.app.android.module.orders.OrderDetailActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.question.push.PushQuestionActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Pushes as the Getui SDK delivers them: the client id, then each payload type. */
@RunWith(RobolectricTestRunner.class)
public class GetuiPushTest
{
    private AppDriver driver;


    /** The broadcast the SDK sends for a pass-through message. */
    private void push(String payload)
    {
        // The short idle after each push lets work the receiver posted run before the test reads
        // notifications or broadcasts.
        driver.push(payload);
        driver.idle(100);
    }

    private Notification notification(int id)
    {
        // Returns null when no notification was posted under this id, which is how a suppressed
        // push is detected.
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Taps the notification: the screen it opens through MainFrameActivity. */
    private Activity tap(Notification n)
    {
        // A content PendingIntent may wrap an array of intents; in that case the last one is the
        // screen the tap ends on, so only that one is started.
        List<Intent> intents = shadowOf(n.contentIntent).getSavedIntents() != null
                ? java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents())
                : java.util.Collections.singletonList(shadowOf(n.contentIntent).getSavedIntent());
        driver.start(intents.get(intents.size() - 1));
        driver.idle(300);
        return driver.current();
    }

    private List<Intent> broadcasts(String action)
    {
        // The list holds every broadcast sent since the app started, oldest first, so a second
        // broadcast of the same action within one test is read at index 1.
        return shadowOf(driver.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void clientIdThenAQuestionPush()
    {
        driver = new AppDriver();
        driver.login();
        // The client id is stored locally at login, and it reaches the backend's teacher record
        // asynchronously, hence the wait.
        String clientId = Preferences.getInstance().getString("getui_client_id");
        assertNotNull(clientId);
        assertTrue(driver.waitFor(() -> clientId.equals(driver.backend.state().getJSONObject("teacher").getString("push_client_id")), 5000));

        // For type 51, the qid is used both as the broadcast extra and as the notification id, so
        // 3001 finds this notification.
        push("{\"type\":51,\"title\":\"新的追问\",\"content\":\"学生追问了题目\",\"is_login\":1,\"data\":{\"qid\":3001,\"qtoken\":\"qt-3001\"}}");
        assertEquals(3001, broadcasts("action_refresh_question_detail").get(0).getIntExtra("qid", 0));
        Notification n = notification(3001);
        assertEquals("新的追问", n.extras.getString(Notification.EXTRA_TITLE));
        // A push on another question leaves the first notification's tap in place.
        push("{\"type\":51,\"title\":\"新的追问\",\"content\":\"学生追问了题目\",\"is_login\":1,\"data\":{\"qid\":3002,\"qtoken\":\"qt-3002\"}}");
        // The second push uses qid 3002, so it posts under another id and does not replace or
        // cancel the first notification's intent.
        assertFalse(shadowOf(n.contentIntent).isCanceled());
        Activity opened = tap(n);
        assertTrue(opened instanceof QuestionDetailActivity);
        assertEquals(3001, opened.getIntent().getIntExtra("qid", 0));
    }

    @Test
    public void eachPayloadType()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        // The student screen asks the IM client (connected after the login) for the blacklist.
        assertTrue(driver.waitFor(() -> io.rong.imkit.RongIM.getInstance().getRongIMClient() != null, 5000));

        // For type 53, the notification id is the student id sid.
        push("{\"type\":53,\"title\":\"t\",\"content\":\"c\",\"data\":{\"sid\":12}}");
        assertTrue(tap(notification(12)) instanceof StudentInfoActivity);
        driver.back();

        // For type 54, course_id keys both the refresh broadcast and the notification.
        push("{\"type\":54,\"title\":\"t\",\"content\":\"c\",\"data\":{\"course_type\":2,\"course_id\":301}}");
        assertEquals(301, broadcasts("action_refresh_course_detail").get(0).getIntExtra("course_id", 0));
        assertTrue(tap(notification(301)) instanceof CourseDetailActivity);
        driver.back();

        // A type 55 push with one_rmb 0 refreshes an order and posts under shopping_id.
        push("{\"type\":55,\"title\":\"t\",\"content\":\"c\",\"data\":{\"shopping_id\":401,\"one_rmb\":0}}");
        assertEquals(401, broadcasts("action_refersh_order_detail").get(0).getIntExtra("shopping_id", 0));
        assertTrue(tap(notification(401)) instanceof OrderDetailActivity);
        driver.back();
        // A type 55 push with one_rmb 1 refreshes a course instead, keyed by course_id 201. This
        // is the second action_refresh_course_detail broadcast in this test, hence get(1), and the
        // notification is looked up by 201.
        push("{\"type\":55,\"title\":\"t\",\"content\":\"c\",\"data\":{\"shopping_id\":402,\"one_rmb\":1,\"course_id\":201}}");
        assertEquals(201, broadcasts("action_refresh_course_detail").get(1).getIntExtra("course_id", 0));
        assertNotNull(notification(201));

        // A copy of the first seeded question, given id 3099 and token qt-3099, is added to the
        // backend so that the type 58 push's qtoken names a question the server knows.
        com.alibaba.fastjson.JSONObject pushed = (com.alibaba.fastjson.JSONObject) driver.backend.state().getJSONArray("questions").getJSONObject(0).clone();
        pushed.put("id", 3099);
        pushed.put("question_token", "qt-3099");
        driver.backend.state().getJSONArray("questions").add(pushed);
        push("{\"type\":58,\"title\":\"新题来了\",\"content\":\"c\",\"data\":[{\"qtoken\":\"qt-3099\"}]}");
        // The home's question count follows the server's.
        assertTrue(driver.waitFor(() -> "3".equals(((android.widget.TextView) driver.view("home_question_count")).getText().toString()), 5000));
        // The type 58 notification is not keyed by an id from the data, so it is found by its
        // title among all posted notifications.
        Notification grab = shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(n -> "新题来了".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        assertTrue(tap(grab) instanceof PushQuestionActivity);
        driver.back();

        // Shown only to the logged-out (is_login 2): nothing while logged in.
        push("{\"type\":53,\"title\":\"t\",\"content\":\"c\",\"is_login\":2,\"data\":{\"sid\":14}}");
        assertNull(notification(14));

        // Of the three entries in the type 63 data array, only the third carries a qtoken, and
        // that is the value the refresh broadcast carries. The assertion at index 0 relies on no
        // earlier push in this test having sent this action.
        push("{\"type\":63,\"data\":[{},{},{\"qtoken\":\"qt-3001\"}]}");
        assertEquals("qt-3001", broadcasts("action_refresh_question_detail").get(0).getStringExtra("qtoken"));

        long teacher = com.minevia.android.common.util.UserSession.getInstance().getUserId();
        // The switch preference is per teacher: the key is suffixed with the user id. It is set to
        // true first, so reading false afterwards shows that the type 64 push with answer_mode 0
        // turned it off.
        Preferences.getInstance().set("pref_push_question_switch" + teacher, true);
        push("{\"type\":64,\"data\":[{\"answer_mode\":0}]}");
        assertFalse(Preferences.getInstance().getBoolean("pref_push_question_switch" + teacher));
    }

    @Test
    public void callPushes()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        // A type 60 push starts a call: the call state becomes 1, the question token is stored,
        // and the question detail opens with entry 2 and shows the rule text.
        push("{\"type\":60,\"data\":{\"qid\":3001,\"question_token\":\"qt-3001\",\"student_name\":\"李小雨\","
                + "\"student_headimg\":\"http://cdn.example/img/student_11.png\",\"rule_version\":\"1\",\"rule_detail\":\"通话规则\"}}");
        assertEquals(1, AVChatHelper.getInstance().getState());
        assertEquals("qt-3001", Preferences.getInstance().getString("pref_current_av_question_token"));
        assertTrue(driver.current() instanceof QuestionDetailActivity);
        assertEquals(2, driver.current().getIntent().getIntExtra("entry", 0));
        assertTrue(driver.waitFor(() -> driver.texts().contains("李小雨") && driver.texts().contains("通话规则"), 3000));

        // The student cancels: the call ends.
        push("{\"type\":61,\"data\":{\"qid\":3001}}");
        // The type 61 push for the same qid resets the call state to 0 and removes the rule text
        // from the screen.
        assertEquals(0, AVChatHelper.getInstance().getState());
        assertFalse(driver.texts().contains("通话规则"));
    }
}
