package im.dayi.app.android.module.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import im.dayi.app.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The in-app web page: the URL with the session, its title and the share. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest
{
    private AppDriver driver;


    private ShadowWebView web()
    {
        return shadowOf((WebView) driver.view("public_activity_webview"));
    }

    /** The page navigates to a link, as its script or a tap would. */
    private void follow(String link)
    {
        WebView view = (WebView) driver.view("public_activity_webview");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        driver.idle(200);
    }

    private static String share(String type, boolean single)
    {
        return "dyshare:" + Uri.encode("{\"Param\":{\"Type\":\"" + type + "\",\"Single\":" + single
                + ",\"Title\":\"邀请拿奖金\",\"Text\":\"来答疑吧\",\"url\":\"http://teacher.example/teacher/wap/invite_index/\","
                + "\"Image\":\"http://cdn.example/img/invite.png\"}}");
    }

    @Test
    public void pageFromTheHome() throws Exception
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        driver.click("home_invite_layout");
        assertTrue(driver.current() instanceof WebActivity);
        assertTrue(driver.texts().contains("邀请拿奖金"));
        String url = "http://teacher.example/teacher/wap/invite_index/?user_token="
                + com.minevia.android.common.util.UserSession.getInstance().getUserToken();
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith(url + "&app=teacher_android&version_code="));


        // Share to one platform, through SocialUtils and the share service.
        follow(share("ShareWXFriend", true));
        assertTrue(driver.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 2000));
        // The share board offers the four platforms.
        follow(share("", false));
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, board.getListView().getAdapter().getCount());
        assertEquals("新浪微博", board.getListView().getAdapter().getItem(2).toString());
    }

    @Test
    public void shareWithoutDataOrPlatform()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        driver.click("home_invite_layout");
        follow("dyshare:" + Uri.encode("{}"));
        assertEquals("分享出错，请稍后再试...", ShadowToast.getTextOfLatestToast());
        // An unknown platform posts no share, so no result is shown.
        int shown = ShadowToast.shownToastCount();
        follow(share("ShareNowhere", true));
        assertFalse(driver.waitFor(() -> ShadowToast.shownToastCount() > shown, 2000));
    }
}
