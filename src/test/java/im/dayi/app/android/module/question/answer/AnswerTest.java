/*
 * Exercises the written answer screen against the stub backend's JSON state. It covers a written
 * answer sent from the detail, the screen's send rules, the limits on pictures and clips, and the
 * fallback when uploads fail. Before each test, claim strips question 3005 of its answer fields
 * and marks it claimed, returning a copy taken first. After each test, restore clears the static
 * picture slots and writes that copy back into the same object. The static helpers are shared with
 * the voice answer test, and pictures and clips are made as real files so uploaded bytes can be
 * compared with what the backend serves.
 */
package im.dayi.app.android.module.question.answer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.web.CommonResponseHandler;

import backend.StubBackend;

import im.dayi.app.android.AppDriver;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.manager.webapi.ApiCenter;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The written answer, reached from a claimed question's detail, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest
{
    private final AppDriver driver = new AppDriver();
    private JSONObject saved;

    /** Question 3005 claimed and unanswered, as data.json seeds it; other tests get it back as found. */
    @Before
    public void claimed()
    {
        // saved holds the question as it was before claiming, for restore to put back.
        saved = claim(driver);
    }

    @After
    public void restore()
    {
        restore(driver, saved);
    }

    public static JSONObject claim(AppDriver driver)
    {
        // The clone is taken before the removals, so it keeps the conversations, key point, note
        // and evaluation that restore puts back. If the backend has no question 3005, q is null
        // and clone throws a NullPointerException.
        JSONObject q = question(driver, 3005), copy = (JSONObject) q.clone();
        for (String field : new String[] {"conversations", "kp_id", "knowledge_point_str", "explain_str", "evaluation"})
        {
            q.remove(field);
        }
        q.put("state", "claimed");
        return copy;
    }

    public static void restore(AppDriver driver, JSONObject saved)
    {
        // The picture slots outlive a screen left open at the end of a test, as they would the process.
        AnswerActivity.mFirstPicBitmap = AnswerActivity.mSecondPicBitmap = null;
        AnswerActivity.mFirstPicFile = AnswerActivity.mSecondPicFile = null;
        JSONObject q = question(driver, 3005);
        // Clearing and refilling the object in place keeps it the same entry of the questions
        // array. The backend therefore sees the restored question without the list being touched.
        q.clear();
        q.putAll(saved);
    }

    public static JSONObject question(AppDriver driver, int id)
    {
        // A linear scan of the backend's questions by integer id, giving null when none matches.
        for (Object o : driver.backend.state().getJSONArray("questions"))
        {
            if (((JSONObject) o).getIntValue("id") == id)
            {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Logs in (unless the app is already in) and opens the claimed question 3005 from my questions. */
    public static QuestionDetailActivity openClaimed(AppDriver driver, boolean login)
    {
        // With login false, navigation starts from whatever screen is current.
        if (login)
        {
            driver.login();
        }
        driver.click("我的");
        driver.click("我的问题");
        // The list loads asynchronously. The row is found by its time label, and the wait fails
        // after 5000 ms.
        assertTrue(driver.waitFor(() -> driver.viewWithText("昨天 21:10") != null, 5000));
        driver.click("昨天 21:10");
        // Waiting for the answer button as well makes sure the detail has loaded the question, not
        // merely started.
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity
                && driver.viewWithText("解答") != null, 5000));
        return (QuestionDetailActivity) driver.current();
    }

    static void picture(File file, int color) throws Exception
    {
        // mkdirs lets the file go into a cache directory that may not exist yet.
        file.getParentFile().mkdirs();
        // Each call makes an 800 by 600 picture in a single colour. The tests pass different
        // colours, so the two pictures' files differ and the byte comparisons can tell them apart.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static byte[] fetch(String url) throws Exception
    {
        // Reads the whole body served at the URL, for comparison with a local file.
        try (InputStream in = new URL(url).openStream())
        {
            return in.readAllBytes();
        }
    }

    /** Fills the empty picture slot from the camera or the album, through the crop screen. */
    private void pickPicture(AnswerActivity answer, String slot, boolean camera, int color) throws Exception
    {
        toCrop(slot, camera, color);
        driver.click("pic_crop_sure");
        // The wait compares by identity, so a recreated answer screen would fail it.
        assertTrue(driver.waitFor(() -> driver.current() == answer, 5000));
    }

    private void toCrop(String slot, boolean camera, int color) throws Exception
    {
        driver.click(slot);
        driver.click(camera ? "pop_user_modify_avatar_from_camera" : "pop_user_modify_avatar_from_album");
        // The last intent sent outside the app shows which chooser entry was taken: a camera
        // capture or an album pick.
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, driver.outside.get(driver.outside.size() - 1).getAction());
        File picked = new File(driver.app.getCacheDir(), "picked.jpg");
        picture(picked, color);
        // picked.jpg is rewritten on every pick. The slots then hold the cropped files, not this
        // one.
        driver.pick(picked);
        assertTrue(driver.waitFor(() -> driver.current() instanceof PicCropActivity, 5000));
    }

    /** Records a clip of about ms; the device's recorder would have written the file. */
    private void record(AnswerActivity answer, long ms) throws Exception
    {
        driver.click("answer_audio_record");
        // This must follow the first click, which sets mRecordPath. The bytes are the AMR file
        // header plus one byte from ms, cast down to eight bits, so clips of different lengths
        // differ: 1200 gives 176, 300 gives 44, 700 gives 188 and 1100 gives 76.
        Files.write(new File(answer.mRecordPath).toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', (byte) ms});
        // Idling for ms lets the clip's timer reach about that length before the second click
        // stops the recording.
        driver.idle(ms);
        driver.click("answer_audio_record");
    }

    private String text(String idName)
    {
        return ((TextView) driver.view(idName)).getText().toString();
    }

    @Test
    public void writtenAnswerFromTheDetail() throws Exception
    {
        // Logs in from scratch. The answer screen opened next is kept so later waits can check a
        // return to this very instance.
        openClaimed(driver, true);
        driver.click("解答");
        AnswerActivity answer = (AnswerActivity) driver.current();
        driver.type("answer_text", "设切线x+y+m=0，与椭圆联立令判别式为零。");
        pickPicture(answer, "answer_pic_1", true, Color.RED);
        driver.idle(1000); // a user takes more than the second that names the cropped file
        pickPicture(answer, "answer_pic_2", false, Color.BLUE);
        // These files are kept to check that the draft gives back the same ones after the screen
        // is closed.
        File first = AnswerActivity.mFirstPicFile, second = AnswerActivity.mSecondPicFile;
        assertNotNull(first);
        assertNotNull(second);
        record(answer, 1200);
        assertTrue(driver.waitFor(() -> driver.view("answer_audio_1_layout").isShown(), 3000));
        // The clip's path is read now, while this screen is alive, so its bytes can be compared
        // with the uploaded audio.
        String clip = answer.mRecordPath;
        driver.type("answer_point", "注意切点在第一象限，距离取较小的一个。");
        driver.click("answer_kp_layout");
        driver.click("数学");
        driver.click("解析几何");
        driver.click("椭圆");
        assertTrue(driver.waitFor(() -> driver.current() == answer, 3000));
        // The key point shows the subject and the last level chosen, with the middle level left
        // out.
        assertEquals("数学-椭圆", text("answer_kp"));

        // The draft: back, and the answer screen opened again has it all.
        driver.back();
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity, 3000));
        // Leaving the screen empties the static slot, so the values seen after reopening come from
        // the saved draft.
        assertNull(AnswerActivity.mFirstPicFile);
        driver.click("解答");
        assertTrue(driver.current() instanceof AnswerActivity && driver.current() != answer);
        assertEquals("设切线x+y+m=0，与椭圆联立令判别式为零。", text("answer_text"));
        assertEquals("注意切点在第一象限，距离取较小的一个。", text("answer_point"));
        assertEquals("数学-椭圆", text("answer_kp"));
        // equals on File compares paths, so the draft must point at the same cropped files.
        assertEquals(first, AnswerActivity.mFirstPicFile);
        assertEquals(second, AnswerActivity.mSecondPicFile);
        assertTrue(driver.view("answer_pic_2").isShown());
        assertTrue(driver.view("answer_audio_1_layout").isShown());

        // Sending uploads the pictures and the clip to Qiniu, then answers with their keys.
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity
                && driver.viewWithText("设切线x+y+m=0，与椭圆联立令判别式为零。") != null, 10000));
        // The latest toast is read right after the wait, since any later toast would replace it.
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        JSONObject q = question(driver, 3005);
        assertEquals("answered", q.getString("state"));
        // The backend stores the id of the key point picked above.
        assertEquals(20301, q.getIntValue("kp_id"));
        assertEquals("注意切点在第一象限，距离取较小的一个。", q.getString("explain_str"));
        // The first conversation holds the first picture and the clip; the second holds the other
        // picture.
        JSONObject a1 = q.getJSONArray("conversations").getJSONObject(0), a2 = q.getJSONArray("conversations").getJSONObject(1);
        // An upload/ prefix marks a file that went through the upload. The fallback in the last
        // test gives answer/ paths instead.
        assertTrue(a1.getString("pic").startsWith(StubBackend.FILE_BASE + "upload/"));
        assertArrayEquals(Files.readAllBytes(first.toPath()), fetch(a1.getString("pic")));
        assertArrayEquals(Files.readAllBytes(second.toPath()), fetch(a2.getString("pic")));
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), fetch(a1.getString("audio")));
        // Once the question is answered, the detail offers to answer it again.
        assertTrue(driver.viewWithText("重新解答") != null);
    }

    @Test
    public void rulesOfTheAnswerScreen() throws Exception
    {
        // A question that asks for the idea only: a hint, until the teacher wants it no more.
        question(driver, 3005).fluentPut("answer_type", 1).put("template_question", 1);
        // Both flags are set before opening so the detail loads them. restore later drops them,
        // because the saved copy lacks them.
        openClaimed(driver, true);
        driver.click("解答");
        assertTrue(driver.waitFor(() -> driver.viewWithText("不再提示") != null, 3000));
        driver.click("不再提示");
        assertNull(driver.viewWithText("不再提示"));
        driver.back();
        driver.click("解答");
        // The pause gives a hint that would appear time to do so, so the null check below means
        // something.
        driver.idle(500);
        assertNull(driver.viewWithText("不再提示"));
        AnswerActivity answer = (AnswerActivity) driver.current();

        // What must be there before sending: content, a note of ten characters, a key point, a clip for a template.
        driver.click("发送");
        assertEquals("请输入解答内容", ShadowToast.getTextOfLatestToast());
        driver.type("answer_text", "答案是4-√5再除以√2。");
        driver.type("answer_point", "注意取较小值");
        driver.click("发送");
        // "注意取较小值" has six characters, under the ten required; the next note has twelve.
        assertEquals("请输入不少于10个字的注意点", ShadowToast.getTextOfLatestToast());
        driver.type("answer_point", "注意两条切线取较近的一条");
        driver.click("发送");
        assertEquals("请选择知识点", ShadowToast.getTextOfLatestToast());
        driver.click("answer_kp_layout");
        driver.click("数学");
        driver.click("解析几何");
        driver.click("直线与圆");
        driver.click("发送");
        assertEquals("该问题必须有语音回答", ShadowToast.getTextOfLatestToast()); // a template question
        // A failed check sends nothing, so the question stays claimed.
        assertEquals("claimed", question(driver, 3005).getString("state"));

        // The picture chooser closes on a tap beside its choices.
        driver.click("answer_pic_1");
        assertNotNull(driver.view("pop_user_modify_avatar_from_album"));
        // Tapping the area around the choices dismisses the chooser.
        driver.click("pop_user_modify_avatar_parent");
        assertNull(driver.view("pop_user_modify_avatar_from_album"));

        // A crop that can't be stored says so, and leaves the screen usable.
        toCrop("answer_pic_1", false, Color.YELLOW);
        // Renaming the media directory and putting an empty file at its path makes storing the
        // crop fail.
        File medias = new File(FileCache.getFullPath("/dayi.im/medias")), moved = new File(medias + ".moved");
        assertTrue(medias.renameTo(moved) && medias.createNewFile());
        try
        {
            driver.click("pic_crop_sure");
            assertTrue(driver.waitFor(() -> "设备存储异常".equals(ShadowToast.getTextOfLatestToast()), 3000));
            // The progress dialog must be gone after the failure, so the screen is not left
            // blocked.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        finally
        {
            // This runs even when an assertion fails, so the media directory is back for the
            // following steps and tests.
            assertTrue(medias.delete() && moved.renameTo(medias));
        }
        driver.click("pic_crop_cancel");
        assertTrue(driver.waitFor(() -> driver.current() == answer, 3000));
        // A cancelled crop leaves the first slot empty.
        assertNull(AnswerActivity.mFirstPicFile);

        // Two pictures at most; the first deleted in its viewer, the second takes its place.
        pickPicture(answer, "answer_pic_1", true, Color.RED);
        driver.idle(1000); // a user takes more than the second that names the cropped file
        pickPicture(answer, "answer_pic_2", true, Color.BLUE);
        // The second picture's file is kept to show that it moves into the first slot.
        File kept = AnswerActivity.mSecondPicFile;
        driver.click("answer_pic_1");
        assertTrue(driver.current() instanceof AnswerPicViewActivity);
        driver.click("public_ab_icon_menu");
        driver.click("删除");
        assertTrue(driver.waitFor(() -> driver.current() == answer, 3000));
        assertEquals(kept, AnswerActivity.mFirstPicFile);
        assertNull(AnswerActivity.mSecondPicFile);
        assertTrue(driver.view("answer_pic_2").isShown());

        // Three clips at most; deleting the first moves the others up.
        record(answer, 300);
        record(answer, 700);
        // After two clips the record button is still shown. The third clip takes the last place
        // and hides it.
        assertTrue(driver.view("answer_audio_record_layout").isShown());
        record(answer, 1100);
        assertTrue(driver.waitFor(() -> driver.view("answer_audio_3_layout").isShown(), 3000));
        assertFalse(driver.view("answer_audio_record_layout").isShown());
        // The durations of the second and third clips are read to check that each moves up a place
        // once the first is deleted.
        String second = text("answer_audio_2_time"), third = text("answer_audio_3_time");
        driver.click("answer_audio_1_delete");
        assertEquals(second, text("answer_audio_1_time"));
        assertEquals(third, text("answer_audio_2_time"));
        assertFalse(driver.view("answer_audio_3_layout").isShown());
        assertTrue(driver.view("answer_audio_record_layout").isShown());
    }

    /**
     * Fills the two fields the send rules require besides the text: a twelve-character note and a
     * key point.
     */
    private void noteAndKeyPoint()
    {
        driver.type("answer_point", "注意两条切线取较近的一条");
        driver.click("answer_kp_layout");
        driver.click("数学");
        driver.click("解析几何");
        driver.click("直线与圆");
    }

    @Test
    public void failedUploadsSendTheFilesWithTheAnswer() throws Exception
    {
        // Qiniu has no space left: the upload fails, and the answer carries the files.
        driver.backend.state().put("upload_space", 0);
        // The key is removed in finally, so a failed assertion does not leave uploads failing for
        // the rest of this test or the next.
        try
        {
            openClaimed(driver, true);
            driver.click("解答");
            AnswerActivity answer = (AnswerActivity) driver.current();
            driver.type("answer_text", "见图。");
            pickPicture(answer, "answer_pic_1", true, Color.GREEN);
            // The picture's bytes are read before sending, while the slot still holds the file.
            byte[] pic = Files.readAllBytes(AnswerActivity.mFirstPicFile.toPath());
            noteAndKeyPoint();
            driver.click("发送");
            assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity
                    && driver.viewWithText("重新解答") != null, 10000));
            JSONObject q = question(driver, 3005);
            assertEquals("answered", q.getString("state"));
            String url = q.getJSONArray("conversations").getJSONObject(0).getString("pic");
            // An answer/3005_pic path marks a file sent with the answer, in place of the upload/
            // path.
            assertTrue(url.startsWith(StubBackend.FILE_BASE + "answer/3005_pic"));
            assertArrayEquals(pic, fetch(url));
        }
        finally
        {
            driver.backend.state().remove("upload_space");
        }

        // A prestore that answers nothing: the answer carries the files too.
        driver.click("重新解答");
        // Confirming the dialog puts the question back to claimed in the backend. The wait checks
        // both that state and the answer button.
        driver.click("是");
        assertTrue(driver.waitFor(() -> "claimed".equals(question(driver, 3005).getString("state"))
                && driver.viewWithText("解答") != null, 5000));
        // Replacing the static ApiCenter makes uploadPrestore report success with an empty body.
        // The answer then still carries the clip, which the answer/ prefix below shows.
        DayiWorkshopApplication.apiCenter = new ApiCenter(driver.app)
        {
            @Override
            public void uploadPrestore(String fileNames, CommonResponseHandler handler)
            {
                handler.onSuccess(200, null, "");
            }
        };
        driver.click("解答");
        AnswerActivity answer = (AnswerActivity) driver.current();
        driver.type("answer_text", "见图。");
        record(answer, 400);
        noteAndKeyPoint();
        driver.click("发送");
        assertTrue(driver.waitFor(() -> driver.current() instanceof QuestionDetailActivity, 10000));
        JSONObject q = question(driver, 3005);
        assertEquals("answered", q.getString("state"));
        assertTrue(q.getJSONArray("conversations").getJSONObject(0).getString("audio")
                .startsWith(StubBackend.FILE_BASE + "answer/3005_audio"));
    }
}
