/*
 * Logs in, logs out from the Mine tab and expects the login screen, the success toast and a
 * session that is no longer logged in.
 */
package im.dayi.app.android.module.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logout from Mine ends the session and returns to login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest
{
    @Test
    public void logoutFromMine()
    {
        AppDriver driver = new AppDriver();
        driver.login();
        // Checked first, so the final assertFalse shows that the logout itself ended the session.
        assertTrue(UserSession.getInstance().isLogin());
        driver.click("main_frame_tab_mine");
        driver.click("my_logout");
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        assertEquals("注销成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.getInstance().isLogin());
    }
}
