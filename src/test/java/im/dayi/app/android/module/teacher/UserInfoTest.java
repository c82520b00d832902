/*
 * Checks how the profile screen is reached and filled: from the Mine tab, from the cache before
 * the server answers, and from the two complete-your-profile popups. It also provides the helpers
 * the other teacher tests import. value() reads a TeacherInfoShowView row and falls back to its
 * hint, text() reads a TextView, and openFromMine() logs in and opens the screen. The popup test
 * sets need_update and info_complete in the backend's shared state and restores them in finally.
 */
package im.dayi.app.android.module.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.LoginActivity;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile screen: from Mine, from the two complete-your-profile popups, from the cache and then detail_info. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest
{
    static String value(AppDriver driver, String row)
    {
        TextView v = ((im.dayi.app.android.module.teacher.view.TeacherInfoShowView) driver.view(row)).getValueText();
        // An empty value yields the hint instead, because some rows show their data there (the
        // cached name does); a null hint gives the text null.
        return v.getText().length() > 0 ? v.getText().toString() : String.valueOf(v.getHint());
    }

    static String text(AppDriver driver, String id)
    {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** Logs in and opens the profile from Mine; returns once detail_info has been shown. */
    static UserInfoActivity openFromMine(AppDriver driver)
    {
        assertTrue(driver.login());
        driver.click("main_frame_tab_mine");
        driver.click("my_info_layout");
        assertTrue(driver.current() instanceof UserInfoActivity);
        // Waiting for the name means the loaded record is on screen before the caller reads or
        // edits rows.
        assertTrue(driver.waitFor(() -> "王明".equals(value(driver, "user_info_name")), 5000));
        return (UserInfoActivity) driver.current();
    }

    @Test
    public void profileFromMineShowsTheServersRecord()
    {
        AppDriver driver = new AppDriver();
        openFromMine(driver);
        assertEquals("编辑个人资料", text(driver, "public_ab_general_title"));
        // what detail_info holds now (other tests may have edited it)
        com.alibaba.fastjson.JSONObject p = driver.backend.state().getJSONObject("teacher").getJSONObject("profile");
        assertEquals(p.getString("phone"), value(driver, "user_info_phone"));
        assertEquals(p.getString("in_school_year") + "年", value(driver, "user_info_in_school_year"));
        assertEquals("普通高考(652)", value(driver, "user_info_gaokao_type"));
        assertEquals(p.getString("province"), text(driver, "user_info_from_province"));
        assertEquals(p.getString("district"), text(driver, "user_info_from_district"));
        assertEquals(p.getString("senior_name"), text(driver, "user_info_senior_school"));
        assertEquals(p.getJSONArray("mark_honours").getString(0), value(driver, "user_info_mark_honours"));
        // detail_info's data is kept as the cache of this account
        assertTrue(Preferences.getInstance().getString("teacher_user" + UserSession.getInstance().getUserAccount()).contains("王明"));
    }

    @Test
    public void cacheShowsFirstThenDetailInfo()
    {
        AppDriver driver = new AppDriver();
        driver.login();
        // Seeds the account's cache key, teacher_user followed by the account, with a partial
        // record before the screen starts.
        Preferences.getInstance().set("teacher_user" + UserSession.getInstance().getUserAccount(),
                "{\"name\":\"旧名字\",\"experience_year\":1,\"province\":\"江苏省\"}");
        // the stand-in answers nothing while the test holds it: only the cache can be on the screen yet
        Activity screen;
        synchronized (driver.backend)
        {
            // setup() takes the activity through create, start and resume, so whatever it shows
            // first is built while the lock is held.
            screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
            // The cached name appears as the hint of the name row, not as its text.
            assertEquals("旧名字", ((im.dayi.app.android.module.teacher.view.TeacherInfoShowView) screen.findViewById(
                im.dayi.app.android.R.id.user_info_name)).getValueText().getHint().toString());
        assertEquals("江苏省", ((TextView) screen.findViewById(im.dayi.app.android.R.id.user_info_from_province)).getText().toString());
        }
        // Once the lock is released, the server's province replaces the cached one.
        assertTrue(driver.waitFor(() -> "浙江省".equals(((TextView) screen.findViewById(
                im.dayi.app.android.R.id.user_info_from_province)).getText().toString()), 5000));
    }

    @Test
    public void completeYourProfilePopupsOpenIt()
    {
        AppDriver driver = new AppDriver();
        // Set before launch so the state holds through the whole login; finally restores the
        // values the other tests rely on.
        driver.backend.state().getJSONObject("teacher").put("need_update", 1);
        driver.backend.state().getJSONObject("teacher").put("info_complete", 0);
        try
        {
            driver.launch();
            // The login screen fetches an auth code, which the backend also stores under
            // auth_code; the test waits for both before typing it.
            assertTrue(driver.waitFor(() -> driver.current() instanceof LoginActivity
                    && driver.backend.state().containsKey("auth_code"), 5000));
            driver.type("login_account", "13800000001");
            driver.type("login_pw", "dayi2016");
            driver.type("login_verifycode", driver.backend.state().getString("auth_code"));
            driver.click("login_btn_login");
            // The popup's button is found by its text, 去完善, and opens the profile.
            assertTrue(driver.waitFor(() -> driver.viewWithText("去完善") != null, 5000));
            driver.click("去完善");
            assertTrue(driver.current() instanceof UserInfoActivity);
            assertTrue(driver.waitFor(() -> "王明".equals(value(driver, "user_info_name")), 5000));
            driver.back();
            assertTrue(driver.current() instanceof MainFrameActivity);

            // claiming a question with the profile incomplete (-14) offers the same screen
            driver.start(new Intent(driver.app, QuestionDetailActivity.class).putExtra(QuestionDetailActivity.FIELD_QID, 3001)
                    .putExtra(QuestionDetailActivity.FIELD_QTOKEN, "qt-3001").putExtra(QuestionDetailActivity.FIELD_ENTRY, 1));
            // The claim button may be the small one or the one in the claim layout; the test waits
            // for either to show and then clicks the visible one.
            assertTrue(driver.waitFor(() -> driver.view("question_detail_btn_claim_small") != null
                    && (driver.view("question_detail_btn_claim_small").isShown() || driver.view("question_detail_btn_claim_layout").isShown()), 5000));
            driver.click(driver.view("question_detail_btn_claim_small").isShown() ? "question_detail_btn_claim_small" : "question_detail_btn_claim");
            // Choosing a time option sends the claim, and its refusal brings up the popup again.
            driver.click("question_time_10");
            assertTrue(driver.waitFor(() -> driver.viewWithText("去完善") != null, 5000));
            driver.click("去完善");
            assertTrue(driver.current() instanceof UserInfoActivity);
        }
        finally
        {
            driver.backend.state().getJSONObject("teacher").put("need_update", 0);
            driver.backend.state().getJSONObject("teacher").put("info_complete", 1);
        }
    }
}
