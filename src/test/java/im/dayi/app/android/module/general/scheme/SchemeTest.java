/*
 * Checks how the app's web view handles links of the dyques, dystudent and dywebpage schemes, each
 * carrying a URI-encoded JSON payload. Each scheme opens its activity with the payload's fields
 * passed on. follow() hands a link to the web view's installed client as a navigation would, lets
 * the main looper run, and returns the activity then on top. The first test reaches a page through
 * a home link. The second calls CustomWebViewClient directly on a new WebView.
 */
package im.dayi.app.android.module.general.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.CustomWebViewClient;
import im.dayi.app.android.module.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deep links from a web page: dyques, dystudent, dywebpage. */
@RunWith(RobolectricTestRunner.class)
public class SchemeTest
{
    /**
     * Assigned at the start of each test; web() and follow() read it.
     */
    private AppDriver driver;


    private WebView web()
    {
        // Looks the view up in whichever activity is current, so after back() it finds the page
        // underneath again.
        return (WebView) driver.view("public_activity_webview");
    }

    /** The page navigates to a link, as a tap on it would. */
    private Activity follow(String link)
    {
        // The 300 ms idle lets any started activity be created before current() is read.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), link);
        driver.idle(300);
        return driver.current();
    }

    private static String link(String scheme, String json)
    {
        // Uri.encode percent-escapes the JSON: for {"Sid":12} the link is
        // dystudent:%7B%22Sid%22%3A12%7D.
        return scheme + ":" + Uri.encode(json);
    }

    @Test
    public void linksFromAWebPage()
    {
        driver = new AppDriver();
        driver.login();
        driver.click("知道了");
        driver.click("home_rank_layout");

        // The payload's Qid and Qtoken must arrive as the "qid" int extra and the "qtoken" string
        // extra.
        Activity question = follow(link("dyques", "{\"Qid\":3001,\"Qtoken\":\"qt-3001\"}"));
        assertTrue(question instanceof QuestionDetailActivity);
        assertEquals(3001, question.getIntent().getIntExtra("qid", 0));
        assertEquals("qt-3001", question.getIntent().getStringExtra("qtoken"));
        driver.back();

        Activity student = follow(link("dystudent", "{\"Sid\":12}"));
        assertTrue(student instanceof StudentInfoActivity);
        assertTrue(driver.waitFor(() -> driver.texts().contains("张浩"), 5000));
        driver.back();

        // A title with '+' and '%' arrives as the page wrote it; a callback is run in the page.
        Activity page = follow(link("dywebpage", "{\"Url\":\"http://teacher.example/teacher/wap/invite_index/\",\"Title\":\"1+1 满100%\","
                + "\"NeedCallBack\":true,\"CallBackMethod\":\"opened()\"}"));
        assertTrue(page instanceof WebActivity);
        assertTrue(driver.texts().contains("1+1 满100%"));
        // The page loads the payload's Url with the user token appended as its first query
        // parameter.
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("http://teacher.example/teacher/wap/invite_index/?user_token="));
        driver.back();
        // Back on the first page, its last load is the javascript: URL built from CallBackMethod,
        // because NeedCallBack was true.
        assertEquals("javascript:opened()", shadowOf(web()).getLastLoadedUrl());

        // A link of no known scheme loads in the page; a broken payload opens nothing.
        follow("http://teacher.example/teacher/wap/rules/");
        // A plain http link is loaded into the same view rather than opening an activity.
        assertEquals("http://teacher.example/teacher/wap/rules/", shadowOf(web()).getLastLoadedUrl());
        Activity top = driver.current();
        // "%7Bbroken" decodes to "{broken", which is not JSON. The identity comparison proves the
        // same activity instance is still on top.
        assertTrue(follow("dyques:%7Bbroken") == top);
    }

    @Test
    public void linksThroughTheCustomClient()
    {
        driver = new AppDriver();
        driver.login();
        Activity main = driver.current();
        // The client is built on the main activity with a fresh WebView, and a WebActivity must
        // then become current.
        WebView view = new WebView(main);
        new CustomWebViewClient(main).shouldOverrideUrlLoading(view, link("dywebpage",
                "{\"Url\":\"http://teacher.example/teacher/wap/my_stat/\",\"Title\":\"1+1 满100%\"}"));
        driver.idle(300);
        assertTrue(driver.current() instanceof WebActivity);
        assertTrue(driver.texts().contains("1+1 满100%"));
    }
}
