/*
 * Exercises an accepted voice call across screens, and the call engine's event handler on its own.
 * The first test accepts a pushed invite for 3001 and waits for the timer. It then leaves to
 * MainFrameActivity, where a floating duration view keeps counting, and taps that view to get back
 * to the question's call window. Finally it hangs up and checks that both call views are gone. The
 * second test drives a fresh AvChatEventHandler and collects its AVChatEvent posts on the default
 * EventBus through Events. Its finally block stops the singleton timer and unregisters, so no
 * timer or subscriber outlives the test.
 */
package im.dayi.app.android.module.question.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.AVChatTimer;
import com.minevia.android.common.avchat.AvChatEventHandler;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** A student's voice call: accepted, timed in the floating call view, reopened by a tap, hung up. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest
{
    /**
     * Assigned at the start of each test, so every test gets its own AppDriver.
     */
    private AppDriver driver;


    /**
     * Returns null both when the view is missing and when it is not shown, so waits treat hidden
     * and gone alike; otherwise the id must name a TextView, or the cast fails.
     */
    private String text(String id)
    {
        View v = driver.view(id);
        return v == null || !v.isShown() ? null : ((TextView) v).getText().toString();
    }

    /**
     * Sends a DOWN and then an UP at (10, 10) with one timestamp, then idles 300 ms so the click
     * handler and any activity start it triggers can run.
     */
    private void tap(View v)
    {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
        {
            MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
            v.dispatchTouchEvent(e);
            // Each obtained event goes back to the pool once dispatched.
            e.recycle();
        }
        driver.idle(300);
    }

    @Test
    public void acceptTimeReopenAndHangUp()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        driver.push("{\"type\":60,\"data\":{\"qid\":3001,\"question_token\":\"qt-3001\",\"student_name\":\"李小雨\","
                + "\"student_headimg\":\"\",\"rule_version\":\"1\",\"rule_detail\":\"通话规则\"}}");
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity && text("question_av_pop_accept") != null, 5000));

        driver.click("question_av_pop_accept");
        // Holds the backend's first question object; the later lambdas reread this same object, so
        // they see the updates the backend makes to it.
        JSONObject question = driver.backend.state().getJSONArray("questions").getJSONObject(0);
        assertTrue(driver.waitFor(() -> "accept_answer".equals(question.getString("call")), 5000));
        assertTrue(driver.waitFor(() -> AVChatHelper.getInstance().getState() == 2, 3000));
        assertTrue(driver.waitFor(() -> "00:02".equals(text("question_av_pop_time")), 5000));

        // Leaving the question: the floating call view keeps the time.
        driver.back();
        // After two back presses the app must be on MainFrameActivity, as the next assertion
        // requires.
        driver.back();
        assertTrue(driver.current() instanceof MainFrameActivity);
        // 00:04 here against 00:02 before leaving shows the timer kept counting while the call
        // window was closed.
        assertTrue(driver.waitFor(() -> "00:04".equals(text("avchat_duration_view")), 5000));

        // A tap on it opens the question of the call again, with the call window.
        tap(driver.view("avchat_call_btn").getRootView());
        assertTrue(driver.current() instanceof QuestionDetailActivity);
        // The reopened detail carries qid 3001 in its intent, the question of the call.
        assertEquals(3001, driver.current().getIntent().getIntExtra("qid", 0));
        assertTrue(driver.waitFor(() -> text("question_av_pop_hangup") != null, 3000));
        // The floating duration view must be hidden while the call window is on screen.
        assertNull(text("avchat_duration_view"));

        driver.click("question_av_pop_hangup");
        driver.click("挂断");
        assertTrue(driver.waitFor(() -> "hang_up".equals(question.getString("call")), 5000));
        assertEquals(0, AVChatHelper.getInstance().getState());
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
        assertNull(text("question_av_pop_hangup"));
        driver.back();
        // After going back, the floating view must not come back, since the call has ended.
        assertNull(text("avchat_duration_view"));
    }

    /** What the call's engine events post. */
    public static class Events
    {
        /**
         * Keeps the posts in arrival order, so the assertions can match them by index.
         */
        public final java.util.List<im.dayi.app.android.manager.event.AVChatEvent> got = new java.util.ArrayList<>();

        /**
         * greenrobot EventBus 2 finds subscriber methods by the name onEvent, so this method must
         * keep that name to receive AVChatEvent posts.
         */
        public void onEvent(im.dayi.app.android.manager.event.AVChatEvent event)
        {
            got.add(event);
        }
    }

    @Test
    public void engineEventsAndTheCallState()
    {
        driver = new AppDriver();
        Events events = new Events();
        de.greenrobot.event.EventBus.getDefault().register(events);
        // A new handler of its own, not the helper's; the AVChatTimer it drives is still the
        // shared singleton.
        AvChatEventHandler handler = new AvChatEventHandler();
        try
        {
            // No call: an error ends nothing.
            handler.onError(102);
            assertTrue(events.got.isEmpty());

            // The peer joins a ringing call: connected, timed once.
            handler.setState(AvChatEventHandler.STATE_CALLING);
            handler.onUserJoined(7, 0);
            assertEquals(AvChatEventHandler.STATE_CONNECTED, handler.getState());
            // Idling 2100 ms lets the timer reach 2 s; the second join, on a call already
            // connected, must leave the count at 2.
            driver.idle(2100);
            handler.onUserJoined(8, 0);
            assertEquals(2, AVChatTimer.getInstance().getCurrentTimeInSeconds());

            handler.onError(102);
            handler.onError(5);
            handler.onUserOffline(7);
            handler.onConnectionLost();
            // Each row holds the expected reason and isActive value for one post, in the order of
            // the four calls above; only the user-offline post reports isActive 1.
            String[][] expected = {{"启动通话失败（102）", "0"}, {"通话发生了一个错误（5）", "0"}, {"用户已掉线！", "1"}, {"连接已断开！", "0"}};
            assertEquals(expected.length, events.got.size());
            for (int i = 0; i < expected.length; i++)
            {
                // Every one of the four posts is of type 12 and sets isHangup to 1.
                assertEquals(12, events.got.get(i).getType());
                assertEquals(expected[i][0], events.got.get(i).getStringData("reason"));
                assertEquals(Integer.parseInt(expected[i][1]), events.got.get(i).getIntData("isActive"));
                assertEquals(1, events.got.get(i).getIntData("isHangup"));
            }
            // Leaving the channel returns the handler to STATE_IDLE, after the errors and
            // disconnects above.
            handler.onLeaveChannel(new io.agora.rtc.IRtcEngineEventHandler.RtcStats());
            assertEquals(AvChatEventHandler.STATE_IDLE, handler.getState());
        }
        finally
        {
            // The timer is a singleton, so it is stopped even when an assertion fails, keeping it
            // from running into later tests.
            AVChatTimer.getInstance().stopTimer();
            de.greenrobot.event.EventBus.getDefault().unregister(events);
        }
    }
}
