package im.dayi.app.android.utils.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.LoginActivity;
import im.dayi.app.android.module.question.push.PushQuestionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/** The push socket: connected with the session on the push question screen, told of question changes. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest
{
    private AppDriver driver;


    /** The teacher claims a question elsewhere (the web), with the same session. */
    private void claimElsewhere(int qid) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://t.app.example/api/app/teacher/claim_question/?qid=" + qid
                + "&answer_time=10&user_token=" + UserSession.getInstance().getUserToken()).openConnection();
        try (InputStream in = c.getInputStream())
        {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"retcode\":1"));
        }
    }

    private List<String> refreshed()
    {
        return shadowOf(driver.app).getBroadcastIntents().stream().filter(i -> "action_refresh_question_detail".equals(i.getAction()))
                .map(i -> i.getStringExtra("qtoken")).collect(Collectors.toList());
    }

    @Test
    public void statusPushedThenReconnectedWithANewSession() throws Exception
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        driver.click("home_question_layout");
        assertTrue(driver.current() instanceof PushQuestionActivity);
        driver.idle(1000);
        claimElsewhere(3001);
        assertTrue(driver.waitFor(() -> refreshed().contains("qt-3001"), 5000));

        // A new session: the socket of the old one is told nothing; checkConnect connects anew.
        driver.back();
        driver.click("我的");
        driver.click("my_logout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        driver.login();
        driver.click("首页");
        driver.click("home_question_layout");
        driver.idle(1000);
        claimElsewhere(3002);
        assertTrue(driver.waitFor(() -> refreshed().contains("qt-3002"), 5000));
        assertEquals(1, refreshed().stream().filter("qt-3002"::equals).count());
    }
}
