package im.dayi.app.android.module.question;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.LoginActivity;
import im.dayi.app.android.module.main.MainFrameActivity;

import org.junit.Before;

import java.util.List;

/**
 * Shared by the question tests: a login from the launcher; the stand-in's teacher and questions as seeded, and its
 * whole state put back after each test.
 */
public abstract class QuestionTests
{
    protected AppDriver driver;

    @Before
    public void setUp()
    {
        driver = new AppDriver();
    }

    /** From the launcher through the login screen to the main screen. */
    protected void login()
    {
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        driver.type("login_account", "13800000001");
        driver.type("login_pw", "dayi2016");
        driver.type("login_verifycode", driver.backend.state().getString("auth_code"));
        driver.click("login_btn_login");
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));
        driver.idle(500);
    }

    /** The question of the stand-in with this id. */
    protected JSONObject question(int id)
    {
        for (Object o : driver.backend.state().getJSONArray("questions"))
        {
            if (((JSONObject) o).getIntValue("id") == id)
            {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Adds a copy of question `from` to the stand-in under a new id, in the given state. */
    protected JSONObject addQuestion(int from, int id, String state)
    {
        JSONObject q = JSON.parseObject(question(from).toJSONString());
        q.put("id", id);
        q.put("question_token", "qt-" + id);
        q.put("state", state);
        q.put("text", "题目" + id);
        driver.backend.state().getJSONArray("questions").add(q);
        return q;
    }

    protected boolean shows(String text)
    {
        return driver.texts().contains(text);
    }

    protected boolean waitShown(String text)
    {
        return driver.waitFor(() -> driver.viewWithText(text) != null, 5000);
    }

    protected boolean waitFor(Class<? extends Activity> screen)
    {
        return driver.waitFor(() -> screen.isInstance(driver.current()), 5000);
    }

    protected List<String> texts()
    {
        return driver.texts();
    }
}
