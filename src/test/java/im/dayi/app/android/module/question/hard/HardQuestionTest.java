/*
 * Tests the hard-question tab's list: paging, pull to refresh, a row's audio playback and claims.
 * list(), count() and first() read the pull-to-refresh list's adapter, counting only QuestionModel
 * items. pull() sends a synthetic drag down from the top. The main test adds questions 3201 to
 * 3225, so the first page holds 20 rows and the second brings the rest.
 */
package im.dayi.app.android.module.question.hard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;

import im.dayi.app.android.R;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.question.QuestionTests;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.teacher.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 2: the hard-question tab: pages, pull to refresh, a question's audio, claims. */
@RunWith(RobolectricTestRunner.class)
public class HardQuestionTest extends QuestionTests
{
    private static final String AUDIO = "http://cdn.example/audio/q3225.amr";

    /**
     * Null when the list is not on screen, which lets count() return 0 instead of failing.
     */
    private ListView list()
    {
        View view = driver.view("public_activity_refreshablelistview_list");
        return view == null ? null : ((PullToRefreshListView) view).getRefreshableView();
    }

    /**
     * Counts only QuestionModel items; gives 0 when the list or its adapter is absent.
     */
    private int count()
    {
        int n = 0;
        ListView list = list();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            n += list.getAdapter().getItem(i) instanceof QuestionModel ? 1 : 0;
        }
        return n;
    }

    /**
     * Id of the first question row, or 0 if there is none; unlike count(), it needs the list and
     * adapter to exist.
     */
    private int first()
    {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (list.getAdapter().getItem(i) instanceof QuestionModel)
            {
                return ((QuestionModel) list.getAdapter().getItem(i)).getId();
            }
        }
        return 0;
    }

    /** A finger pulls the list down from its top. */
    private void pull(View view)
    {
        // DOWN at y 20, MOVEs every 60 px from 60 to 420, then UP at 420 at t + 500: a 400 px drag
        // over half a second.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }

    @Test
    public void pagesRefreshAudioAndClaim()
    {
        for (int id = 3201; id <= 3225; id++)
        {
            addQuestion(3003, id, "hard");
        }
        question(3225).put("audio", AUDIO);
        question(3225).put("audio_len", 9);
        login();
        driver.click("难题");
        assertTrue(driver.waitFor(() -> count() == 20, 5000));
        // The newest question, 3225, comes first.
        assertEquals(3225, first());
        // The row shows its audio_len of 9 as 9''.
        assertTrue(waitShown("9''"));

        // the end of page 1 brings page 2 (27 in all)
        list().setSelection(list().getAdapter().getCount() - 1);
        // 27 is the 25 added here plus the 2 hard questions the backend already has, which
        // claimWithoutACompleteProfile counts.
        assertTrue(driver.waitFor(() -> count() == 27, 5000));

        // a pull from the top refetches page 1
        addQuestion(3003, 3226, "hard");
        // Scrolls back until the first row's top is at 0, so the pull starts from the very top of
        // the list.
        while (list().getFirstVisiblePosition() > 0 || list().getChildAt(0).getTop() < 0)
        {
            list().scrollListBy(-list().getHeight() / 2);
            driver.idle(50);
        }
        pull(driver.view("public_activity_refreshablelistview_list"));
        // The refresh replaces the list with a fresh first page, now headed by the new 3226 and
        // again 20 long.
        assertTrue(driver.waitFor(() -> first() == 3226 && count() == 20, 5000));

        // the audio of 3225 (second row): the host plays a 2 s clip
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The icon view is taken before the click, so both waits below watch the same row.
        ImageView icon = (ImageView) list().getChildAt(2).findViewById(R.id.question_item_audio);
        driver.click("9''");
        // The icon turns to pause while the clip plays, then back to play once the 2 s clip ends.
        assertTrue(driver.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.question_audio_pause, 3000));
        assertTrue(driver.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.question_audio_play, 5000));

        // a claim with 10 minutes opens the detail
        driver.click("认领");
        driver.click("10分钟");
        assertTrue(waitFor(QuestionDetailActivity.class));
        assertEquals("claimed", question(3226).getString("state"));
        // The chosen 10 minutes is stored as answer_time on the top question, 3226.
        assertEquals(10, question(3226).getIntValue("answer_time"));
    }

    @Test
    public void claimWithoutACompleteProfile()
    {
        // With info_complete 0, a claim stops at the profile prompt, and the question stays hard.
        driver.backend.state().getJSONObject("teacher").put("info_complete", 0);
        login();
        driver.click("难题");
        assertTrue(driver.waitFor(() -> count() == 2, 5000));
        driver.click("认领");
        driver.click("5分钟");
        assertTrue(waitShown("还有必填信息没有完善呢，完善后开始答题吧！"));
        assertEquals("hard", question(3004).getString("state"));
        driver.click("去完善");
        assertTrue(waitFor(UserInfoActivity.class));
    }
}
