package im.dayi.app.android.module.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.mine.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The update check at the start and from the settings, and the download of the new APK. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest
{
    private AppDriver driver;

    private JSONObject version;

    @Before
    public void setUp()
    {
        // The host's part: the device has its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver = new AppDriver();
        version = driver.backend.state().getJSONObject("app_version");
    }

    private void newVersion(int enforce)
    {
        version.put("version_code", 201603010);
        version.put("version_name", "2.1.0");
        version.put("download_url", "http://cdn.example/apk/teacher-2.1.0.apk");
        version.put("enforce", enforce);
    }

    private void settings()
    {
        driver.click("我的");
        driver.click("my_settings");
        assertTrue(driver.current() instanceof SettingsActivity);
    }

    private String popup()
    {
        View content = driver.view("public_pop_content");
        return content == null ? null : ((TextView) content).getText().toString();
    }

    @Test
    public void noUpdateThenAnOptionalOneDownloaded()
    {
        driver.login();
        driver.click("知道了");
        driver.idle(500);
        assertEquals(null, popup());
        settings();
        assertFalse(driver.view("settings_check_update_new_flag").isShown());
        driver.click("settings_check_update");
        assertTrue(driver.waitFor(() -> driver.texts().contains("当前已是最新版本"), 5000));
        driver.click("确定");

        // An optional update: put off at the start, marked in the settings, then downloaded from there.
        newVersion(0);
        driver.back();
        driver.back();
        driver.login();
        assertTrue(driver.waitFor(() -> "发现新版本 2.1.0\n修复已知问题".equals(popup()), 5000));
        driver.click("以后再说");
        assertEquals(null, popup());
        settings();
        assertTrue(driver.view("settings_check_update_new_flag").isShown());
        driver.click("settings_check_update");
        assertTrue(driver.waitFor(() -> popup() != null, 5000));
        driver.click("点击更新");
        assertTrue(driver.waitFor(() -> !driver.outside.isEmpty(), 10000));
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(download.isShowing());
        int progressId = driver.app.getResources().getIdentifier("update_progress_text", "id", driver.app.getPackageName());
        assertEquals("0.20MB/0.20MB", ((TextView) download.findViewById(progressId)).getText().toString());
        Intent install = driver.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("teacher_workshop_2.1.0.apk", apk.getName());
        assertTrue(apk.length() > 200 * 1024);
    }

    @Test
    public void aFailedDownloadThenAForcedUpdate()
    {
        // An update whose file the server no longer has when asked: the download fails and says so.
        driver.login();
        assertTrue(driver.waitFor(() -> driver.viewWithText("知道了") != null, 5000));
        driver.click("知道了");
        newVersion(0);
        settings();
        driver.click("settings_check_update");
        assertTrue(driver.waitFor(() -> popup() != null, 5000));
        version.put("download_url", "http://cdn.example/apk/teacher-2.1.1.apk");
        driver.click("点击更新");
        assertTrue(driver.waitFor(() -> popup() != null && popup().startsWith("下载失败，您可以到设置页面中手动更新"), 10000));
        assertTrue(driver.outside.isEmpty());
        driver.click("我知道了");

        // A forced update offers no way to put it off.
        version.put("enforce", 1);
        driver.click("settings_check_update");
        assertTrue(driver.waitFor(() -> popup() != null, 5000));
        assertEquals("发现新版本 2.1.0\n此版本需要更新后才能继续使用。\n修复已知问题", popup());
        assertTrue(driver.viewWithText("以后再说") == null);
    }
}
