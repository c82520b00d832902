/*
 * Opens the picture viewer twice through the QuestionTests helpers. From a question image in the
 * hard-question list, a claim is offered; claiming with a 15-minute answer time must mark backend
 * question 3004 as claimed. From an image in that question's conversation, the claim controls are
 * hidden. A short synthetic tap on the picture must close the viewer and return to the question
 * detail.
 */
package im.dayi.app.android.module.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import im.dayi.app.android.R;
import im.dayi.app.android.module.question.QuestionTests;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the picture viewer from the hard list (with its claim) and from the conversation (picture only). */
@RunWith(RobolectricTestRunner.class)
public class PicViewTest extends QuestionTests
{
    @Test
    public void pictureWithClaimThenFromTheConversation()
    {
        login();
        driver.click("难题");
        assertTrue(waitShown("滑轮组的机械效率怎么算？"));
        driver.click("question_item_image");
        assertTrue(waitFor(PicViewActivity.class));
        // pic_view_get_layout is hidden even on the open that offers the claim button.
        assertEquals(View.GONE, driver.current().findViewById(R.id.pic_view_get_layout).getVisibility());
        driver.click("pic_view_btn_claim");
        driver.click("15分钟");
        assertTrue(waitFor(QuestionDetailActivity.class));
        // question(3004) reads the backend's record, so these checks see what the claim request
        // stored.
        assertEquals("claimed", question(3004).getString("state"));
        assertEquals(15, question(3004).getIntValue("answer_time"));

        // the student's picture in the conversation opens without the claim
        assertTrue(waitShown("滑轮组的机械效率怎么算？"));
        driver.click("conversation_list_image");
        assertTrue(waitFor(PicViewActivity.class));
        assertEquals(View.GONE, driver.current().findViewById(R.id.pic_view_get_layout).getVisibility());
        assertEquals(View.GONE, driver.current().findViewById(R.id.pic_view_btn_claim).getVisibility());
        // a tap on the picture closes it
        View image = driver.current().findViewById(R.id.pic_view_image);
        // Both events share downtime t, and the up event comes 80 ms later, shifted by 2 and 1
        // pixels. A movement this small must count as a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 52, 51, 0));
        assertTrue(waitFor(QuestionDetailActivity.class));
    }
}
