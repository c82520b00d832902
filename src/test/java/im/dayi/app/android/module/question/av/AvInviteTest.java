/*
 * Drives the student's voice-call invite for question 3005, started by a type-60 push, through
 * both of its endings. Both tests log in, push the same invite and wait for the pop-up on
 * QuestionDetailActivity. They then check three things: the backend's record of the question, the
 * latest toast and, after hang-up, the shared AVChatHelper state. In the accept path, the join is
 * simulated only after the backend records accept_answer, and the timer text is awaited only after
 * that join.
 */
package im.dayi.app.android.module.question.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minevia.android.common.avchat.AVChatHelper;
import com.minevia.android.common.avchat.AvChatEventHandler;

import im.dayi.app.android.module.question.QuestionTests;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Job 11: a student's voice-call invite on the question detail: accept, talk with the timer, hang up; or refuse. */
@RunWith(RobolectricTestRunner.class)
public class AvInviteTest extends QuestionTests
{
    /**
     * Push payload of type 60 for qid 3005 and its token qt-3005; the pop-up assertions look for
     * its student_name and rule_detail values.
     */
    private static final String INVITE = "{\"type\":60,\"data\":{\"qid\":3005,\"question_token\":\"qt-3005\","
            + "\"student_name\":\"李小雨\",\"student_headimg\":\"http://cdn.example/img/student_11.png\","
            + "\"rule_version\":\"1\",\"rule_detail\":\"通话按分钟计费\"}}";

    /** The student's side joins the channel (the media service's part). */
    private void studentJoins() throws Exception
    {
        // Reflection reads the private mEventHandler of the AVChatHelper singleton, so
        // onUserJoined fires on the handler the app itself uses; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field handler = AVChatHelper.class.getDeclaredField("mEventHandler");
        handler.setAccessible(true);
        ((AvChatEventHandler) handler.get(AVChatHelper.getInstance())).onUserJoined(11, 0);
    }

    @Test
    public void acceptTalkAndHangUp() throws Exception
    {
        login();
        driver.push(INVITE);
        assertTrue(waitFor(QuestionDetailActivity.class));
        assertTrue(waitShown("邀请您进行语音答疑"));
        assertTrue(shows("李小雨"));
        assertTrue(shows("通话按分钟计费"));

        driver.click("question_av_pop_accept");
        assertTrue(waitShown("正在接通…"));
        // The backend must record accept_answer before the join is simulated, so the join lands on
        // a call the app has already accepted.
        assertTrue(driver.waitFor(() -> "accept_answer".equals(question(3005).getString("call")), 5000));
        studentJoins();
        // Reaching 00:02 shows the call timer has been running for about two seconds since the
        // join.
        assertTrue(driver.waitFor(() -> driver.viewWithText("00:02") != null, 5000));
        assertTrue(shows("通话中"));

        driver.click("question_av_pop_hangup");
        // The second click confirms the hang-up in the dialog that the first click opens.
        driver.click("挂断");
        assertTrue(driver.waitFor(() -> driver.view("question_av_pop_name") == null, 5000));
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
        assertEquals("hang_up", question(3005).getString("call"));
        assertEquals(AvChatEventHandler.STATE_IDLE, AVChatHelper.getInstance().getState());
    }

    @Test
    public void refuseTheInvite()
    {
        login();
        driver.push(INVITE);
        assertTrue(waitShown("邀请您进行语音答疑"));
        driver.click("question_av_pop_refuse");
        assertTrue(waitFor(RefuseInviteActivity.class));
        assertTrue(shows("您将拒绝这道数学题的语音答疑邀请，请填写原因"));
        // An empty reason must be rejected with a toast, without leaving the screen.
        driver.click("提交");
        assertEquals("请输入拒绝原因", ShadowToast.getTextOfLatestToast());
        driver.type("question_refuse_invite_reason", "正在上课，不方便通话");
        driver.click("提交");
        // With a reason typed, submitting returns to the detail, and the backend stores both the
        // refusal and its text.
        assertTrue(waitFor(QuestionDetailActivity.class));
        assertEquals("refuse_answer", question(3005).getString("call"));
        assertEquals("正在上课，不方便通话", question(3005).getString("call_refuse_reason"));
        assertTrue(driver.waitFor(() -> driver.view("question_av_pop_name") == null, 5000));
        assertEquals("已拒绝语音邀请", ShadowToast.getTextOfLatestToast());
    }
}
