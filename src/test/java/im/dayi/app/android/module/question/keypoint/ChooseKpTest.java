/*
 * Tests the key point picker opened from the answer screen, before and after a backend update of
 * the points. @Before claims a question and saves a deep copy of the backend's kp tree. It then
 * bumps the tree to version 4, adding a top-level entry with nothing below it and a leaf under the
 * second entry; @After restores both. choose() opens the picker, clicks a path of names and
 * returns the label the answer screen then shows.
 */
package im.dayi.app.android.module.question.keypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.question.answer.AnswerActivity;
import im.dayi.app.android.module.question.answer.AnswerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key point picker, from the answer screen: the bundled points, then the ones the backend sends. */
@RunWith(RobolectricTestRunner.class)
public class ChooseKpTest
{
    private final AppDriver driver = new AppDriver();
    private JSONObject question, points;

    /** The backend's points, a version on: a subject with nothing below it, a category with no points. */
    @Before
    public void newPoints()
    {
        question = AnswerTest.claim(driver);
        JSONObject kp = driver.backend.state().getJSONObject("kp");
        // Round-tripping through JSON text makes a deep copy, so the edits below leave the saved
        // tree unchanged.
        points = (JSONObject) JSON.parse(kp.toJSONString());
        kp.put("version", "4");
        kp.getJSONArray("kps").add(JSON.parseObject("{\"id\":5,\"name\":\"化学\"}"));
        // Adds a leaf to the children of the second top-level entry's first category.
        kp.getJSONArray("kps").getJSONObject(1).getJSONArray("children").add(JSON.parseObject("{\"id\":402,\"name\":\"光学\"}"));
    }

    @After
    public void restore()
    {
        AnswerTest.restore(driver, question);
        driver.backend.state().put("kp", points);
    }

    private String choose(String... names)
    {
        driver.click("answer_kp_layout");
        assertTrue(driver.current() instanceof ChooseKpActivity);
        for (String name : names)
        {
            driver.click(name);
        }
        // Choosing a leaf, or an entry with nothing below it, must return to AnswerActivity within
        // 3 s.
        assertTrue(driver.waitFor(() -> driver.current() instanceof AnswerActivity, 3000));
        return ((TextView) driver.view("answer_kp")).getText().toString();
    }

    @Test
    public void bundledPointsThenTheFetchedOnes()
    {
        AnswerTest.openClaimed(driver, true);
        // The fetched version is stored in a preference, yet the picker in this run still lists
        // the bundled points, as the next two assertions show.
        assertTrue(driver.waitFor(() -> "4".equals(Preferences.getInstance().getString("pref_kp_version")), 5000));
        driver.click("解答");
        driver.click("answer_kp_layout");
        assertNotNull(driver.viewWithText("英语"));
        assertNull(driver.viewWithText("化学"));
        driver.back();
        assertEquals("英语-定语从句", choose("英语", "语法", "定语从句"));
        driver.back();

        // The app started again reads the points the backend sent.
        driver.launch();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MainFrameActivity, 5000));
        AnswerTest.openClaimed(driver, false);
        driver.click("解答");
        driver.click("answer_kp_layout");
        assertNull(driver.viewWithText("英语"));
        driver.click("物理");
        driver.back();
        driver.back();
        assertEquals("化学", choose("化学"));
        assertEquals("物理-光学", choose("物理", "光学"));
        // The label joins only the first and last names clicked, e.g. 数学, 解析几何, 直线与圆 give 数学-直线与圆.
        assertEquals("数学-直线与圆", choose("数学", "解析几何", "直线与圆"));
    }
}
