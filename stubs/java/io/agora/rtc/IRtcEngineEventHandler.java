/*
 * Stand-in for the Agora RTC SDK's engine event handler: the callbacks an engine reports, each doing
 * nothing unless overridden.
 */
package io.agora.rtc;

/**
 * The RtcStats and AudioVolumeInfo types carry no fields in this stub, unlike the Agora SDK, where
 * they hold the call's statistics and each speaker's uid and volume.
 */
public abstract class IRtcEngineEventHandler
{
    public static class RtcStats
    {
    }

    public static class AudioVolumeInfo
    {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed)
    {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed)
    {
    }

    public void onError(int err)
    {
    }

    public void onWarning(int warn)
    {
    }

    public void onLeaveChannel(RtcStats stats)
    {
    }

    public void onUserJoined(int uid, int elapsed)
    {
    }

    public void onUserOffline(int uid)
    {
    }

    public void onConnectionLost()
    {
    }

    public void onApiCallExecuted(String api, int error)
    {
    }

    public void onCameraReady()
    {
    }

    public void onVideoStopped()
    {
    }

    public void onAudioQuality(int uid, int quality, short delay, short lost)
    {
    }

    public void onRtcStats(RtcStats stats)
    {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume)
    {
    }

    public void onNetworkQuality(int quality)
    {
    }

    public void onUserMuteAudio(int uid, boolean muted)
    {
    }

    public void onUserMuteVideo(int uid, boolean muted)
    {
    }

    public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate)
    {
    }

    public void onLocalVideoStat(int sentBitrate, int sentFrameRate)
    {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed)
    {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed)
    {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed)
    {
    }

    public void onMediaEngineEvent(int code)
    {
    }

    public void onVendorMessage(int uid, byte[] data)
    {
    }
}
