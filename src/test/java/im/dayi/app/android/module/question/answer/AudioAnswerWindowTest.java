/*
 * Exercises the voice answer window that opens inside a question's detail when the question must
 * be answered by voice, along with the helper that launches the voice answer screen. Setup reuses
 * the written answer test's claim and restore, then also sets answer_type and must_audio_answer on
 * question 3005. Recording reads the window's private record path by reflection and writes the
 * clip where the recorder would. It also registers a 15000 ms length with Robolectric's media
 * player shadow, so the minimum clip length and the end of playback can be driven by idling.
 * Button states are read from the resource id each image was created from.
 */
package im.dayi.app.android.module.question.answer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import backend.StubBackend;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.R;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** The voice answer, for a question that must be answered by voice, from its detail. */
@RunWith(RobolectricTestRunner.class)
public class AudioAnswerWindowTest
{
    private final AppDriver driver = new AppDriver();
    private JSONObject saved;

    @Before
    public void claimed()
    {
        saved = AnswerTest.claim(driver);
        // The flags are set after claim, so the saved copy lacks them and restore drops them.
        AnswerTest.question(driver, 3005).fluentPut("answer_type", 1).put("must_audio_answer", 1);
    }

    @After
    public void restore()
    {
        AnswerTest.restore(driver, saved);
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Records a clip of just over 15 s; the device's recorder writes the file, the player knows its length. */
    private File record(QuestionDetailActivity detail) throws Exception
    {
        // Starting the recording sets the window's record path, which is read next.
        driver.click("answer_audio_btn_play");
        File clip = new File((String) field(field(detail, "mAudioAnswerWindow"), "mRecordPath"));
        // The file is written once the path exists. The media info keyed by its path gives the
        // player a 15000 ms length.
        Files.write(clip.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 7});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(15000, 0));
        driver.idle(1000);
        driver.click("answer_audio_btn_finish"); // not yet: a clip takes 15 s at least
        driver.click("answer_audio_btn_cancel");
        // Cancelling while recording is refused with a toast, and the recording goes on.
        assertEquals("请先结束录音", ShadowToast.getTextOfLatestToast());
        // The finish button turns active once the 15 s minimum has passed. Waiting up to 20 s
        // covers the time still to go after the 1 s idle.
        assertTrue(driver.waitFor(() -> image("answer_audio_btn_finish") == R.drawable.answer_audio_finish_active, 20000));
        driver.click("answer_audio_btn_finish");
        return clip;
    }

    private void keyPoint()
    {
        driver.click("answer_audio_kp_layout");
        driver.click("数学");
        driver.click("解析几何");
        driver.click("椭圆");
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity
                && driver.view("answer_audio_kp") != null, 3000));
    }

    private int image(String idName)
    {
        return shadowOf(((ImageView) driver.view(idName)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceAnswerFromTheDetail() throws Exception
    {
        QuestionDetailActivity detail = AnswerTest.openClaimed(driver, true);
        driver.click("解答");
        assertNotNull(driver.view("answer_audio_text"));
        driver.type("answer_audio_text", "两条切线中取离直线较近的那条。");
        keyPoint();
        assertEquals("数学-椭圆", ((TextView) driver.view("answer_audio_kp")).getText().toString());
        File clip = record(detail);

        // Played to its end, the clip is ready to play again.
        driver.click("answer_audio_btn_play");
        assertEquals(R.drawable.answer_audio_ope_pause, image("answer_audio_btn_play"));
        // Idling 16 s runs past the clip's 15000 ms length, so completion puts the play icon back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(R.drawable.answer_audio_ope_play, image("answer_audio_btn_play"));

        // The draft: cancelled and opened again, the window has it all.
        driver.click("answer_audio_btn_cancel");
        assertTrue(driver.waitFor(() -> driver.view("answer_audio_text") == null, 3000));
        driver.click("解答");
        assertEquals("两条切线中取离直线较近的那条。", ((TextView) driver.view("answer_audio_text")).getText().toString());
        assertEquals("数学-椭圆", ((TextView) driver.view("answer_audio_kp")).getText().toString());
        // While a clip is held, the finish button shows the delete icon.
        assertEquals(R.drawable.answer_audio_delete, image("answer_audio_btn_finish"));

        driver.click("answer_audio_btn_submit");
        assertTrue(driver.waitFor(() -> driver.view("answer_audio_text") == null
                && driver.viewWithText("两条切线中取离直线较近的那条。") != null, 10000));
        JSONObject q = AnswerTest.question(driver, 3005);
        assertEquals("answered", q.getString("state"));
        // This is the same key point as in the written answer test, so the stored id is the same.
        assertEquals(20301, q.getIntValue("kp_id"));
        String audio = q.getJSONArray("conversations").getJSONObject(0).getString("audio");
        // The upload/ prefix shows the clip went through the upload.
        assertTrue(audio.startsWith(StubBackend.FILE_BASE + "upload/"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), AnswerTest.fetch(audio));
    }

    @Test
    public void launchHelperOpensTheVoiceAnswerScreen()
    {
        QuestionDetailActivity detail = AnswerTest.openClaimed(driver, true);
        AudioAnswerWindow.gotoActivity(detail, 3005, 2, false, 1);
        // The idle lets the started activity become the current one.
        driver.idle(100);
        assertTrue(driver.current() instanceof AudioAnswerActivity);
    }

    @Test
    public void sendRulesAndTheAnswerWithTheClipAttached() throws Exception
    {
        QuestionDetailActivity detail = AnswerTest.openClaimed(driver, true);
        driver.click("解答");
        TextView submit = (TextView) driver.view("answer_audio_btn_submit");
        driver.type("answer_audio_text", "见语音。");
        // A submit button without a click listener cannot send, so the test uses the listener as
        // the sign that the rules are met.
        assertFalse(submit.hasOnClickListeners()); // no key point yet
        keyPoint();
        assertTrue(submit.hasOnClickListeners());
        driver.type("answer_audio_text", "");
        // Clearing the text while no clip exists takes the listener away again.
        assertFalse(submit.hasOnClickListeners()); // neither text nor clip

        // With Qiniu full, the clip goes with the answer, with its length.
        File clip = record(detail);
        // Recording a clip restores the listener even though the text is still empty.
        assertTrue(submit.hasOnClickListeners());
        driver.backend.state().put("upload_space", 0);
        try
        {
            driver.click("answer_audio_btn_submit");
            assertTrue(driver.waitFor(() -> driver.view("answer_audio_text") == null
                    && driver.viewWithText("重新解答") != null, 10000));
        }
        finally
        {
            driver.backend.state().remove("upload_space");
        }
        JSONObject answer = AnswerTest.question(driver, 3005).getJSONArray("conversations").getJSONObject(0);
        assertTrue(answer.getString("audio").startsWith(StubBackend.FILE_BASE + "answer/3005_audio"));
        // The reported 15000 ms clip length is sent as 15 seconds.
        assertEquals(15, answer.getIntValue("audio_len"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), AnswerTest.fetch(answer.getString("audio")));
        // The window has closed once the answer is sent.
        assertNull(driver.view("answer_audio_btn_submit"));
    }
}
