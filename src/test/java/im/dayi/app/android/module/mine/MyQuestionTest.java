/*
 * Seeds answered questions 3401 to 3422 through addQuestion and gives question 3422 a 20-second
 * audio clip, then opens my questions from the Mine tab. It checks paging: 20 questions on the
 * first page, 25 once the list is scrolled to its end. Tapping an item must then open question
 * 3422's detail.
 */
package im.dayi.app.android.module.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;

import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.QuestionTests;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: my questions, in pages, from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionTest extends QuestionTests
{
    private ListView list()
    {
        // The refreshable list may not exist yet while the activity starts, so null is returned
        // instead of a failed cast.
        View view = driver.view("public_activity_refreshablelistview_list");
        return view == null ? null : ((PullToRefreshListView) view).getRefreshableView();
    }

    private int count()
    {
        int n = 0;
        // Only QuestionModel items are counted, so any other adapter rows are skipped. list() is
        // re-read on each pass, so a missing list or adapter gives 0.
        for (int i = 0; list() != null && list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
        {
            n += list().getAdapter().getItem(i) instanceof QuestionModel ? 1 : 0;
        }
        return n;
    }

    @Test
    public void answeredQuestionsInPages()
    {
        for (int id = 3401; id <= 3422; id++)
        {
            addQuestion(3006, id, "answered");
        }
        question(3422).put("audio", "http://cdn.example/audio/q3422.amr");
        question(3422).put("audio_len", 20);
        login();
        driver.click("我的");
        driver.click("my_question");
        assertTrue(waitFor(MyQuestionActivity.class));
        assertTrue(driver.waitFor(() -> count() == 20, 5000));
        assertTrue(waitShown("题目3422"));
        // The audio length of 20 is shown as 20 followed by two apostrophes.
        assertTrue(waitShown("20''"));

        // Selecting the last row reaches the end of the list, which must load the next page and
        // bring the total to 25.
        list().setSelection(list().getAdapter().getCount() - 1);
        assertTrue(driver.waitFor(() -> count() == 25, 5000));

        list().setSelection(1);
        driver.idle(200);
        driver.click("question_item_top_layout");
        assertTrue(waitFor(QuestionDetailActivity.class));
        // The clicked item must be question 3422, the one given audio above.
        assertEquals(3422, driver.current().getIntent().getIntExtra("qid", 0));
    }
}
