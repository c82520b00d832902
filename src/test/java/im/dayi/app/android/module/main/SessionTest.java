/*
 * Tests sessions that outlive the login screen. storeSession logs in through
 * DayiWorkshopApplication.apiCenter, without the UI, so UserSession holds a login and launch()
 * goes straight to MainFrameActivity. The first test checks the main-process init, the tab pager
 * and tab colours, and logout. The second swaps the user token for one the server rejects and
 * expects the next API call to end the session and return to login with a toast.
 */
package im.dayi.app.android.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.utils.socket.SocketUtil;

import io.rong.imkit.RongIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** A start with a stored session, logout from Mine, and a session the server no longer knows. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    private final AppDriver driver = new AppDriver();

    /** Logs in through the app's API layer, as LoginActivity does, so that the session is stored. */
    private void storeSession()
    {
        // API results arrive as Messages on the main looper; the handler records msg.what, the
        // code the caller chose for that outcome.
        AtomicInteger result = new AtomicInteger();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            result.set(msg.what);
            return true;
        });
        // The test waits for 11, the success code passed here, before reading auth_code for the
        // login.
        DayiWorkshopApplication.apiCenter.getLoginVerifyImage(handler, 11, 12);
        assertTrue(driver.waitFor(() -> result.get() == 11, 5000));
        // Codes 4, 5 and 3 are passed for the login's outcomes. Only 4 or 5 ends the wait, so any
        // other result fails after 5 s.
        DayiWorkshopApplication.apiCenter.login("13800000001", "dayi2016",
                driver.backend.state().getString("auth_code"), handler, 4, 5, 3);
        assertTrue(driver.waitFor(() -> result.get() == 4 || result.get() == 5, 5000));
        assertTrue(UserSession.getInstance().isLogin());
    }

    @Test
    public void storedSessionStartsOnTheMainScreenAndLogoutEndsIt()
    {
        storeSession();
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));
        // The main process's init ran: IM, push socket.
        assertNotNull(RongIM.getInstance());
        assertNotNull(SocketUtil.getInstance());

        // The tab container switches the pager and the tabs' states.
        ViewPager pager = (ViewPager) driver.view("main_frame_pager");
        driver.click("难题");
        // Clicking the second tab must move the pager to index 1 and colour only that tab's label
        // as active.
        assertEquals(1, pager.getCurrentItem());
        int active = driver.app.getResources().getColor(R.color.main_tab_text_active);
        assertEquals(active, ((TextView) driver.viewWithText("难题")).getCurrentTextColor());
        assertNotEquals(active, ((TextView) driver.viewWithText("首页")).getCurrentTextColor());
        // Moving the pager directly to index 3 must also recolour the matching tab, so the tabs
        // follow the pager, not only clicks.
        pager.setCurrentItem(3);
        driver.idle(100);
        assertEquals(active, ((TextView) driver.viewWithText("我的")).getCurrentTextColor());

        driver.click("my_logout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        assertFalse(UserSession.getInstance().isLogin());
    }

    @Test
    public void expiredSessionReturnsToLogin()
    {
        storeSession();
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));

        // The token is replaced, so the request made when the question list opens from Mine is
        // sent with a token the server no longer knows.
        UserSession.getInstance().setUserToken("ut-expired");
        driver.click("我的");
        driver.click("我的问题");
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        assertEquals("账号登录异常，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.getInstance().isLogin());
    }
}
