/*
 * Logs in from the launcher. It waits for the login screen and its verify-code image, then submits
 * a wrong password with the code taken from backend state; a toast must appear while the login
 * screen stays on top. Retyping only the password must then reach MainFrameActivity.
 */
package im.dayi.app.android.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import im.dayi.app.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Test
    public void loginFromTheLauncher()
    {
        AppDriver driver = new AppDriver();
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity, 5000));
        assertTrue(driver.waitFor(() -> ((ImageView) driver.view("login_verifycode_image")).getDrawable() != null, 5000));
        // The expected verify code is read from backend state rather than from the image.
        String code = driver.backend.state().getString("auth_code");

        driver.type("login_account", "13800000001");
        driver.type("login_pw", "wrong-password");
        driver.type("login_verifycode", code);
        driver.click("login_btn_login");
        // Any toast satisfies the wait; its text is not checked.
        assertTrue(driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertTrue(driver.current() instanceof LoginActivity);

        // The account and code fields keep their values from the first attempt, so only the
        // password is retyped.
        driver.type("login_pw", "dayi2016");
        driver.click("login_btn_login");
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));
    }
}
