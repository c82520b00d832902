/*
 * Tests the question detail screen against the backend's in-memory question records. open() starts
 * the detail with the same extras the lists use and waits for its title. Each test then acts
 * through clicks and checks the screen and the backend fields these screens write: state, refuse
 * and invalid reasons, the evaluation response, and the appeal. finished() is used after actions
 * that should close the detail, such as refusing or invalidating.
 */
package im.dayi.app.android.module.question.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.module.question.QuestionTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 8: the question detail, its actions, and the reply to and appeal of an evaluation. */
@RunWith(RobolectricTestRunner.class)
public class QuestionDetailTest extends QuestionTests
{
    /** The detail as the lists open it (QuestionDetailActivity.gotoActivity). */
    private void open(int qid)
    {
        // The token is derived from the id, e.g. 3006 gives qt-3006, matching the backend's
        // tokens; entry 1 and is_hard false are passed as extras too.
        driver.start(new Intent(driver.app, QuestionDetailActivity.class).putExtra("qid", qid)
                .putExtra("qtoken", "qt-" + qid).putExtra("entry", 1).putExtra("is_hard", false));
        // Waits for a title of subject and id, e.g. 数学【题号：3006】, so open() only suits questions
        // whose subject is mathematics.
        assertTrue(waitShown("数学【题号：" + qid + "】"));
    }

    private boolean finished()
    {
        // True once any other activity is current; false if the detail is still on top after 5 s.
        return driver.waitFor(() -> !(driver.current() instanceof QuestionDetailActivity), 5000);
    }

    @Test
    public void detailAndItsRefresh()
    {
        login();
        open(3006);
        assertTrue(waitShown("sin75°=sin(45°+30°)=(√6+√2)/4"));
        assertTrue(shows("4元"));
        assertTrue(shows("要给详解"));
        // Either point figure is accepted.
        assertTrue(shows("10积分") || shows("12积分"));
        assertTrue(waitShown("讲得很清楚，谢谢老师！"));
        // Opening the detail once must raise the backend's view_count to exactly 1.
        assertTrue(driver.waitFor(() -> question(3006).getIntValue("view_count") == 1, 5000));

        // a push about this question makes the detail fetch it again; one about another does not
        question(3006).getJSONArray("conversations").add(new JSONObject().fluentPut("src", 1).fluentPut("text", "还有别的方法吗？"));
        // A broadcast for qid 3005 must not refetch 3006; idling 1 s gives a wrong refetch time to
        // happen before the absence is checked.
        driver.app.sendBroadcast(new Intent("action_refresh_question_detail").putExtra("qid", 3005));
        driver.idle(1000);
        assertFalse(shows("还有别的方法吗？"));
        // This broadcast names the question only by its token, with no qid, and it must still
        // trigger the refetch.
        driver.app.sendBroadcast(new Intent("action_refresh_question_detail").putExtra("qtoken", "qt-3006"));
        assertTrue(waitShown("还有别的方法吗？"));
    }

    @Test
    public void replyToAndAppealAnEvaluation()
    {
        login();
        open(3006);
        driver.click("回复评价");
        assertTrue(waitFor(ResponseEvaluationActivity.class));
        driver.type("question_reply_edittext", "谢谢你的认可");
        driver.click("发送");
        assertTrue(waitFor(QuestionDetailActivity.class));
        assertEquals("谢谢你的认可", question(3006).getJSONObject("evaluation").getString("response"));
        assertTrue(waitShown("谢谢你的认可"));

        driver.click("question_evaluate_complain");
        assertTrue(waitFor(ComplainEvaluationActivity.class));
        // Submitting with no reason chosen gives a toast and stays on the appeal screen.
        driver.click("提交");
        assertEquals("请输入申诉原因", ShadowToast.getTextOfLatestToast());
        driver.click("恶意差评");
        driver.click("提交");
        assertTrue(waitFor(QuestionDetailActivity.class));
        assertEquals("恶意差评", question(3006).getString("appeal_content"));
        assertTrue(waitShown("申诉原因: 恶意差评"));
        assertTrue(waitShown("申诉处理中"));
    }

    @Test
    public void refuseOrInvalidateAPushedQuestion()
    {
        // Adds pushed question 3301 so that the invalid path has a question of its own after 3001
        // is refused.
        addQuestion(3001, 3301, "pushed");
        login();
        open(3001);
        driver.click("question_detail_btn_refuse");
        driver.click("确认");
        assertTrue(finished());
        assertEquals("refused", question(3001).getString("state"));

        open(3301);
        driver.click("question_detail_btn_invalid");
        driver.click("确定");
        // Confirming with no reason picked is rejected with a toast.
        assertEquals("请选择无效原因", ShadowToast.getTextOfLatestToast());
        driver.click("题意不明");
        driver.click("多个题目");
        driver.click("确定");
        assertTrue(finished());
        assertEquals("invalid", question(3301).getString("state"));
        // The two picked reasons are stored as a comma-joined list of ids.
        assertEquals("3,4", question(3301).getString("invalid_reasons"));
        assertFalse(Preferences.getInstance().getBoolean("pref_do_not_show_idea_window"));
    }

    @Test
    public void refuseAppointments()
    {
        login();
        open(3002);
        driver.click("question_detail_btn_refuse");
        driver.click("图片模糊");
        driver.click("确定");
        assertTrue(finished());
        assertEquals("refused", question(3002).getString("state"));
        assertEquals("图片模糊", question(3002).getString("refuse_reason"));

        addQuestion(3002, 3302, "appointed");
        addQuestion(3002, 3303, "appointed");
        open(3302);
        driver.click("question_detail_btn_refuse");
        // This option refuses all appointed questions; the stored reason omits its bracketed part,
        // and 3303 is refused along with 3302.
        driver.click("没有时间解答（拒绝全部预约题）");
        driver.click("确定");
        assertTrue(finished());
        assertEquals("没有时间解答", question(3302).getString("refuse_reason"));
        assertEquals("refused", question(3303).getString("state"));
    }

    @Test
    public void giveUpAndAnswerAgain()
    {
        login();
        open(3005);
        driver.click("放弃");
        driver.click("是");
        // Giving up sets the question to withdrawn.
        assertTrue(driver.waitFor(() -> "withdrawn".equals(question(3005).getString("state")), 5000));

        open(3007);
        driver.click("重新解答");
        driver.click("是");
        // Answering again sets the question back to claimed; the detail then offers 放弃 and no
        // longer shows the old answer text.
        assertTrue(driver.waitFor(() -> "claimed".equals(question(3007).getString("state")), 5000));
        assertTrue(waitShown("放弃"));
        assertFalse(shows("通项T(r+1)=C(6,r)x^(6-2r)，令r=3，常数项为20。"));
    }
}
