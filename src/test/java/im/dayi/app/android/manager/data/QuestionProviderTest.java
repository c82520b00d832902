/*
 * Tests how QuestionProvider turns a question-detail JSON object into a QuestionModel, a list of
 * ConversationModel entries and an evaluation model, and how it builds the invalid and refuse
 * reason lists from values in Preferences. Each test either parses the shared DETAIL string with
 * fastjson or stores a preference, then calls a static generator and checks the fields it filled.
 * setUp has to run first, because the reason-list tests go through Preferences.getInstance().
 */
package im.dayi.app.android.manager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.model.ConversationModel;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.android.model.QuestionModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The question detail as the server sends it, and the reason lists kept from new_workbench. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuestionProviderTest
{
    /**
     * The conversations cover source 1 with student fields, source 2 with teacher fields and
     * source 5 with neither; there is no evaluation key.
     */
    private static final String DETAIL = "{\"id\":7,\"question_token\":\"qt7\",\"subject_name\":\"数学\","
            + "\"answer_fee\":2.5,\"appoint_flag\":1,\"voice_flag\":0,\"claimed\":1,\"text\":\"求导\","
            + "\"audio\":\"http://files.example/a.amr\",\"audio_len\":12,\"knowledge_point_str\":\"导数\","
            + "\"can_answer\":1,\"can_reanswer\":2,\"must_audio_answer\":1,"
            + "\"conversations\":[{\"src\":1,\"stu_id\":3,\"stu_name\":\"小明\",\"text\":\"怎么做\"},"
            + "{\"src\":2,\"teacher_id\":9,\"teacher_name\":\"王老师\",\"pic\":\"http://files.example/p.png\"},"
            + "{\"src\":5,\"text\":\"系统\"}]}";

    @Before
    public void setUp()
    {
        // Must come before any Preferences.getInstance() call, whichever test runs first.
        Preferences.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void detailFlagsAreTrueOnlyForOne()
    {
        QuestionModel question = QuestionProvider.generateDetailQuestionModel(JSON.parseObject(DETAIL));
        assertEquals(7, question.getId());
        assertEquals("qt7", question.getToken());
        assertEquals(2.5f, question.getPrice(), 0.001f);
        assertEquals("数学", question.getSubjectName());
        assertEquals(12, question.getAudioLength());
        assertTrue(question.isAppoint());
        assertFalse(question.isVoice());
        assertTrue(question.isCanAnswer());
        // can_reanswer is 2 in DETAIL, and the flag reads false, so a value other than 1 does not
        // count as true.
        assertFalse(question.isCanReanswer());
        assertTrue(question.isMustAnswerWithAudio());
    }

    @Test
    public void conversationsTakeTheSpeakerBySource()
    {
        List<ConversationModel> list = QuestionProvider.generateQuestionConversationList(JSON.parseObject(DETAIL));
        assertEquals(3, list.size());
        // The source 1 entry takes its name and id from stu_name and stu_id.
        assertEquals("小明", list.get(0).getUserName());
        assertEquals(3, list.get(0).getUserId());
        // The source 2 entry takes its name from teacher_name and keeps pic as the image URL.
        assertEquals("王老师", list.get(1).getUserName());
        assertEquals("http://files.example/p.png", list.get(1).getImageUrl());
        assertEquals("系统", list.get(2).getText());
        // An object with no conversations key gives an empty list rather than null.
        assertTrue(QuestionProvider.generateQuestionConversationList(new JSONObject()).isEmpty());
    }

    @Test
    public void evaluationOnlyWhenSent()
    {
        // DETAIL carries no evaluation key, so no model is built.
        assertNull(QuestionProvider.generateQuestionEvaluationModel(JSON.parseObject(DETAIL)));
        JSONObject data = JSON.parseObject("{\"evaluation\":{\"score\":3,\"remark\":\"讲得清楚\",\"response\":\"谢谢\"}}");
        assertEquals(3, QuestionProvider.generateQuestionEvaluationModel(data).getScore());
        // Here the evaluation has a non-empty response, and hasReply is true.
        assertTrue(QuestionProvider.generateQuestionEvaluationModel(data).hasReply());
    }

    @Test
    public void invalidReasonsComeFromTheServerElseTheBuiltInList()
    {
        // With nothing stored in this test, the built-in list has five reasons.
        assertEquals(5, QuestionProvider.generateInvalidReasonList().size());

        Preferences.getInstance().set("pref_invalid_reason", "{\"3\":\"看不清\",\"8\":\"重复提问\"}");
        List<KeyValueModel> reasons = QuestionProvider.generateInvalidReasonList();
        assertEquals(2, reasons.size());
        // The stored map's order is not asserted, so key 8 may come first or second.
        assertTrue(reasons.get(0).getId() == 8 || reasons.get(1).getId() == 8);

        Preferences.getInstance().set("pref_invalid_reason", "not json");
        // A stored value that does not parse as JSON falls back to the five built-in reasons.
        assertEquals(5, QuestionProvider.generateInvalidReasonList().size());
    }

    @Test
    public void refuseAllIsAlwaysTheLastReason()
    {
        Preferences.getInstance().set("pref_refuse_reason", "[\"太难\",\"没时间\",\"看不清\"]");
        List<KeyValueModel> reasons = QuestionProvider.generateRefuseReasonList();
        // Three stored reasons plus the refuse-all entry make four.
        assertEquals(4, reasons.size());
        // The second stored reason gets id 1, matching its index in the array.
        assertEquals(1, reasons.get(1).getId());
        assertEquals(QuestionProvider.REFUSE_APPOINTMENT_REASON_REFUSE_ALL_ID, reasons.get(3).getId());
    }
}
