/*
 * Feeds raw HTTP outcomes straight into an anonymous CommonResponseHandler subclass, with a plain
 * Application and no network. The subclass records each parsed CommonResponse and counts
 * onFailure() calls. A JSON body with a failure retcode still reaches onSuccess(CommonResponse),
 * carrying msg and null data. A body that is not JSON, or an HTTP failure, reaches onFailure()
 * instead. The last test checks that BaseApi.filterReturnCode sends the login-expiry broadcast and
 * posts a cancel-call event on the default EventBus for RETCODE_LOGIN_EXPIRE, and does neither for
 * retcode 1.
 */
package im.dayi.app.android.manager.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.manager.event.AVChatEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The {retcode, msg, data} envelope as CommonResponseHandler and BaseApi handle it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnvelopeTest
{
    /**
     * JUnit makes a new instance for each test, so these start empty and zero every time.
     */
    private final List<CommonResponse> answers = new ArrayList<>();
    private int failures;

    private CommonResponseHandler handler()
    {
        CommonResponseHandler handler = new CommonResponseHandler("Test", false)
        {
            @Override
            public void onFailure()
            {
                failures++;
            }

            @Override
            public void onSuccess(CommonResponse response)
            {
                answers.add(response);
            }
        };
        handler.setRequestURI(URI.create("http://api.example/api/app/teacher/index2/"));
        return handler;
    }

    @Test
    public void failureRetcodeCarriesTheMessage()
    {
        // The three-argument onSuccess takes the raw status and body; it parses the envelope and
        // hands the result to the one-argument onSuccess overridden above.
        handler().onSuccess(200, null, "{\"retcode\":-3,\"msg\":\"验证码错误\"}");
        CommonResponse response = answers.get(0);
        assertFalse(response.isSucceed());
        assertEquals(-3, response.getRetcode());
        assertEquals("验证码错误", response.getMsg());
        assertNull(response.getData());
    }

    @Test
    public void bodyThatIsNotJsonRunsOnFailure()
    {
        // A body that fails to parse never reaches onSuccess(CommonResponse): answers stays empty
        // and failures becomes 1.
        handler().onSuccess(200, null, "<html>502 Bad Gateway</html>");
        assertTrue(answers.isEmpty());
        assertEquals(1, failures);
    }

    @Test
    public void httpFailureRunsOnFailure()
    {
        handler().onFailure(500, null, "", new RuntimeException("500"));
        assertEquals(1, failures);
    }

    /**
     * The class is public static and exposes a public onEvent method because greenrobot's EventBus
     * finds subscriber methods named onEvent by reflection.
     */
    public static class AvEvents
    {
        final List<AVChatEvent> events = new ArrayList<>();

        public void onEvent(AVChatEvent event)
        {
            events.add(event);
        }
    }

    @Test
    public void loginExpiryIsBroadcastAndEndsTheCall()
    {
        AvEvents subscriber = new AvEvents();
        List<AVChatEvent> events = subscriber.events;
        EventBus.getDefault().register(subscriber);
        try
        {
            Application app = RuntimeEnvironment.getApplication();
            // An ordinary code, 1 here, must send no broadcast; this makes the single broadcast
            // counted below attributable to the expiry code.
            BaseApi.filterReturnCode(app, 1);
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

            BaseApi.filterReturnCode(app, BaseApi.RETCODE_LOGIN_EXPIRE);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(1, sent.size());
            assertEquals("im.dayi.android.login.expire", sent.get(0).getAction());
            assertEquals(1, events.size());
            assertEquals(AVChatEvent.TYPE_CANCEL_AV, events.get(0).getType());
        }
        finally
        {
            // Unregistering in finally keeps the default bus, which outlives this test, from
            // holding the subscriber after a failed assertion.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
