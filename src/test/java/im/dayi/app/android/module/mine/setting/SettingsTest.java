/*
 * Exercises Mine's settings screen: clearing the cache and its reported sizes, the about page, two
 * notification switches stored in Preferences, and feedback. The feedback has a minimum length and
 * must land in the backend's feedback array. The update check is run with the server's version
 * equal to the app's and with it one higher. openSettings logs in and opens settings for both
 * tests.
 */
package im.dayi.app.android.module.mine.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.FileUtils;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Settings from Mine: cache, update, about, notification switches, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private static void openSettings(AppDriver driver)
    {
        driver.login();
        driver.click("main_frame_tab_mine");
        driver.click("my_settings");
        assertTrue(driver.current() instanceof SettingsActivity);
    }

    @Test
    public void settingsFromMine() throws Exception
    {
        AppDriver driver = new AppDriver();
        openSettings(driver);
        // clear the cache: the sizes before and after are told
        File cached = new File(FileCache.getFullPath("/dayi.im/caches/"), "cached-image");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        cached.setLastModified(System.currentTimeMillis() - 60000);
        driver.click("settings_clear_cache");
        // the image cache (the app's own) and the file put there
        String before = FileUtils.formatFileSize(FileUtils.getDirSize(cached.getParentFile()));
        driver.click("确定");
        assertTrue(driver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("缓存已清除"), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("缓存已清除：原有" + before));
        // Once cleared, nothing remains, so the toast must end with "剩余0.00B".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("剩余0.00B"));
        assertFalse(cached.exists());
        // A second clear finds nothing left and must show the empty-cache toast instead.
        driver.click("settings_clear_cache");
        driver.click("确定");
        assertTrue(driver.waitFor(() -> "当前没有缓存可清除。".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // check for an update: the stand-in's version is the app's own
        driver.click("settings_check_update");
        assertTrue(driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        // Gives null when no dialog was shown, so the equality fails instead of throwing.
        assertEquals("当前已是最新版本", ShadowAlertDialog.getShownDialogs().isEmpty() ? null
                : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        driver.click("settings_about");
        assertTrue(driver.current() instanceof WebActivity);
        driver.back();

        // notification switches
        driver.click("settings_msg");
        assertTrue(driver.current() instanceof NotificationSettingsActivity);
        boolean voice = Preferences.getInstance().getBoolean("pref_notification_voice");
        boolean vibrate = Preferences.getInstance().getBoolean("pref_notification_vibrate");
        // The voice row is clicked once, so voice must flip. The vibrate switch and then its row
        // are both clicked, and the test expects the two toggles to cancel, leaving vibrate
        // unchanged.
        driver.click("settings_msg_voice_layout");
        driver.click("settings_msg_vibrate");
        driver.click("settings_msg_vibrate_layout");
        assertEquals(!voice, Preferences.getInstance().getBoolean("pref_notification_voice"));
        assertEquals(vibrate, Preferences.getInstance().getBoolean("pref_notification_vibrate"));
        driver.back();

        // feedback of at least five characters
        driver.click("settings_feedback");
        // Padded with spaces, this text is still under five characters, so the app must refuse it
        // with the toast.
        driver.type("feedback_text", " 很好 ");
        driver.click("public_ab_general_menu");
        assertEquals("请输入5个字以上的反馈", ShadowToast.getTextOfLatestToast());
        driver.type("feedback_text", "答疑界面很好用");
        driver.click("public_ab_general_menu");
        assertTrue(driver.waitFor(() -> driver.current() instanceof SettingsActivity, 5000));
        // The last entry of the backend's feedback array must hold the text just sent.
        JSONObject last = (JSONObject) driver.backend.state().getJSONArray("feedback").get(driver.backend.state().getJSONArray("feedback").size() - 1);
        assertEquals("答疑界面很好用", last.getString("text"));
    }

    @Test
    public void newVersionIsOfferedAndFlagged()
    {
        AppDriver driver = new AppDriver();
        // The version code is raised by one before login, so the server reports a newer version.
        JSONObject version = driver.backend.state().getJSONObject("app_version");
        int code = version.getIntValue("version_code");
        version.put("version_code", code + 1);
        try
        {
            openSettings(driver);
            driver.click("settings_check_update");
            // With a newer version, the update label and the new-version flag must both show.
            assertTrue(driver.waitFor(() -> driver.viewWithText("点击更新") != null, 5000));
            assertEquals(View.VISIBLE, driver.view("settings_check_update_new_flag").getVisibility());
        }
        finally
        {
            // Restored even when an assertion fails, so later reads of this state see the original
            // version code.
            version.put("version_code", code);
        }
    }
}
