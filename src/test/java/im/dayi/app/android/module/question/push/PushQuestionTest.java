/*
 * Tests the pushed-question list, reached from Home or from a type-58 push, along with its
 * answer-mode switch and the type-63 pushes that add or drop rows. listed() reads question ids in
 * adapter order. switchOn() reads the push-switch preference, keyed with the user id. Each switch
 * change is checked three ways: the listed ids, the teacher's answer_mode in the backend (1 on, -1
 * off) and that preference.
 */
package im.dayi.app.android.module.question.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.question.QuestionTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the pushed questions (PushQuestionActivity) from Home and from a push of type 58. */
@RunWith(RobolectricTestRunner.class)
public class PushQuestionTest extends QuestionTests
{
    private List<Integer> listed()
    {
        // Assumes the list is on screen; it returns an empty list while no adapter is set.
        ListView list = (ListView) driver.view("question_page_list");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof QuestionModel)
            {
                ids.add(((QuestionModel) item).getId());
            }
        }
        return ids;
    }

    private boolean switchOn()
    {
        // The switch is stored per user, as the preference name followed by the user id.
        return Preferences.getInstance().getBoolean("pref_push_question_switch" + UserSession.getInstance().getUserId());
    }

    @Test
    public void pushListAndPushMode()
    {
        login();
        driver.click("home_question_layout");
        assertTrue(waitFor(PushQuestionActivity.class));
        // With push mode on, the list shows 3002 then 3001.
        assertTrue(driver.waitFor(() -> listed().equals(List.of(3002, 3001)), 5000));
        // the bar's title stands in the bar's middle, clear of the back icon
        View title = driver.view("public_ab_general_title");
        int[] at = new int[2];
        title.getLocationOnScreen(at);
        // The title's horizontal centre must lie within 1 px of the window's centre.
        assertEquals(driver.current().getWindow().getDecorView().getWidth() / 2, at[0] + title.getWidth() / 2, 1);
        assertTrue(waitShown("这道立体几何题的辅助线怎么作？"));
        assertTrue(shows("退出答题模式"));
        // the reasons the detail offers are kept from the list's answer
        assertTrue(Preferences.getInstance().getString("pref_invalid_reason").contains("题意不明"));
        assertTrue(Preferences.getInstance().getString("pref_refuse_reason").contains("不是我擅长的科目"));

        // leaving push mode asks first; the stand-in then pushes only the appointed question
        driver.click("question_page_push_switch");
        // Turning push mode off needs this confirmation.
        driver.click("是");
        assertTrue(driver.waitFor(() -> listed().equals(List.of(3002)), 5000));
        assertEquals(-1, driver.backend.state().getJSONObject("teacher").getIntValue("answer_mode"));
        assertFalse(switchOn());
        assertTrue(shows("进入答题模式"));

        // Turning it back on needs no confirmation.
        driver.click("question_page_push_switch");
        assertTrue(driver.waitFor(() -> listed().equals(List.of(3002, 3001)), 5000));
        assertEquals(1, driver.backend.state().getJSONObject("teacher").getIntValue("answer_mode"));
        assertTrue(switchOn());
    }

    @Test
    public void guideFromAPushOfType58()
    {
        driver.backend.state().getJSONObject("teacher").put("answer_mode", -1);
        login();
        // Starts the main frame with entry 2 and type 58, the extras a push of type 58 carries.
        driver.start(new Intent(driver.app, MainFrameActivity.class).putExtra("entry", 2).putExtra("type", 58));
        assertTrue(waitFor(PushQuestionActivity.class));
        assertTrue(waitShown("打开推送开关，学生的新问题会第一时间推送给您"));
        assertTrue(driver.waitFor(() -> listed().equals(List.of(3002)), 5000));

        driver.click("打开推送");
        assertTrue(driver.waitFor(() -> listed().equals(List.of(3002, 3001)), 5000));
        assertEquals(1, driver.backend.state().getJSONObject("teacher").getIntValue("answer_mode"));
        assertTrue(switchOn());
    }

    @Test
    public void pushedQuestionsComeAndGo()
    {
        for (int id = 3101; id <= 3104; id++)
        {
            addQuestion(3001, id, "pushed");
        }
        login();
        driver.click("home_question_layout");
        // 6 rows: the 4 added here plus 3001 and 3002.
        assertTrue(driver.waitFor(() -> listed().size() == 6, 5000));
        ListView list = (ListView) driver.view("question_page_list");
        // 3001 is the last row, at index 5, and the next check proves it is off screen.
        assertEquals(3001, (int) listed().get(5));

        assertTrue(list.getLastVisiblePosition() < 5);

        // a new question is pushed: it comes on top and its view is tracked
        addQuestion(3001, 3105, "pushed");
        // A type-63 push whose third data element carries the token of the question to look up.
        driver.push("{\"type\":63,\"data\":[{},{},{\"qtoken\":\"qt-3105\"}]}");
        assertTrue(driver.waitFor(() -> listed().size() == 7 && listed().get(0) == 3105, 5000));
        // The new row's view is recorded, bringing its view_count to 1.
        assertTrue(driver.waitFor(() -> question(3105).getIntValue("view_count") == 1, 5000));

        // another teacher takes the last one, off screen; the first one is refused: both leave
        question(3001).put("state", "claimed");
        driver.push("{\"type\":63,\"data\":[{},{},{\"qtoken\":\"qt-3001\"}]}");
        assertTrue(driver.waitFor(() -> !listed().contains(3001), 5000));
        question(3105).put("state", "refused");
        driver.push("{\"type\":63,\"data\":[{},{},{\"qtoken\":\"qt-3105\"}]}");
        assertTrue(driver.waitFor(() -> !listed().contains(3105), 5000));
        // After both removals, the rest keep their order: the four added questions newest first,
        // then 3002.
        assertEquals(List.of(3104, 3103, 3102, 3101, 3002), listed());
    }
}
