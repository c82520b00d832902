/*
 * Stand-in for the Agora RTC SDK's engine. There is no audio device or media service here: joining a
 * channel succeeds with the given uid (or one the engine picks), and the caller who opened the channel
 * and waits in it is reported as joined; leaving reports the leave. Events reach the handler on the
 * main thread.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class RtcEngine
{
    private final IRtcEngineEventHandler mHandler;
    private String mChannel;

    private RtcEngine(IRtcEngineEventHandler handler)
    {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String vendorKey, IRtcEngineEventHandler handler)
    {
        return new RtcEngine(handler);
    }

    public int joinChannel(String key, final String channelName, String optionalInfo, int optionalUid)
    {
        mChannel = channelName;
        final int uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> mHandler.onJoinChannelSuccess(channelName, uid, 0));
        final int caller = uid + 1;
        main.post(() -> mHandler.onUserJoined(caller, 0));
        return 0;
    }

    public int leaveChannel()
    {
        if (mChannel != null)
        {
            mChannel = null;
            new Handler(Looper.getMainLooper()).post(() -> mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }
}
