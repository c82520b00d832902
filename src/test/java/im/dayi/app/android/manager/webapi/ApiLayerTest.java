/*
 * Calls ApiCenter methods directly, passing a main-looper Handler and the what codes to use for
 * each outcome, and collects every Message delivered. next() waits until a new message arrives and
 * returns the latest one. The login helpers request the captcha image first, and read the matching
 * auth_code from the backend state only afterwards. The tests cover captcha rejection, session
 * storage, a claim showing up in the question detail, and a user token the server does not accept.
 */
package im.dayi.app.android.manager.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.model.QuestionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The API layer, as the screens call it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest
{
    /**
     * These are the what codes handed to each call. One code can stand for several outcomes: login
     * passes OK for two of its three slots.
     */
    private static final int OK = 1, FAIL = 2, SPECIAL = 3;
    private final AppDriver driver = new AppDriver();
    private final ApiCenter api = DayiWorkshopApplication.apiCenter;
    private final List<Message> answers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        // The message is copied because the original is recycled once dispatch returns.
        answers.add(Message.obtain(msg));
        return true;
    });

    private Message next()
    {
        int before = answers.size();
        assertTrue(driver.waitFor(() -> answers.size() > before, 5000));
        return answers.get(answers.size() - 1);
    }

    private Message login(String password, String code)
    {
        // The three codes are passed positionally, so a failed login arrives as FAIL and both
        // other outcomes arrive as OK.
        api.login("13800000001", password, code, handler, OK, OK, FAIL);
        return next();
    }

    private void loggedIn()
    {
        // The captcha image is fetched before logging in, and auth_code is read only after that
        // fetch.
        api.getLoginVerifyImage(handler, OK, FAIL);
        assertEquals(OK, next().what);
        assertEquals(OK, login("dayi2016", driver.backend.state().getString("auth_code")).what);
    }

    @Test
    public void loginChecksTheCaptchaAndStoresTheSession()
    {
        api.getLoginVerifyImage(handler, OK, FAIL);
        Message image = next();
        // The image arrives as raw bytes in obj; a non-empty array is all that is checked.
        assertTrue(((byte[]) image.obj).length > 0);
        String code = driver.backend.state().getString("auth_code");

        // Picks whichever of two codes differs from the real one, so this login always carries a
        // wrong captcha.
        Message wrong = login("dayi2016", code.equals("0000") ? "1111" : "0000");
        assertEquals(FAIL, wrong.what);
        assertFalse(UserSession.getInstance().isLogin());

        assertEquals(OK, login("dayi2016", code).what);
        assertTrue(UserSession.getInstance().isLogin());
        assertEquals(1001, UserSession.getInstance().getUserId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aClaimShowsInTheDetail()
    {
        loggedIn();
        api.getQuestionDetail(3003, null, handler, OK, FAIL);
        // The detail's obj is a map, and the question model sits under the key "question".
        QuestionModel before = (QuestionModel) ((Map<String, Object>) next().obj).get("question");
        assertFalse(before.isGet());

        // SPECIAL is the third code, passed so that a claim outcome other than success or failure
        // is told apart; this test expects OK.
        api.claimQuestion(3003, before.getToken(), 0, 0, 30, handler, OK, FAIL, SPECIAL);
        assertEquals(OK, next().what);
        api.getQuestionDetail(3003, null, handler, OK, FAIL);
        QuestionModel after = (QuestionModel) ((Map<String, Object>) next().obj).get("question");
        assertTrue(after.isGet());
    }

    @Test
    public void aSessionTheServerDoesNotKnowFails()
    {
        loggedIn();
        api.getHome(handler, OK, FAIL);
        assertEquals(OK, next().what);
        // Replacing only the stored token with a value the server never issued makes the same
        // call, which succeeded just before, come back as FAIL.
        UserSession.getInstance().setUserToken("ut-expired");
        api.getHome(handler, OK, FAIL);
        assertEquals(FAIL, next().what);
    }
}
