/*
 * Receives call-engine callbacks from the Agora RTC SDK, logs them, and keeps a three-value call
 * state that other code reads and writes through getState and setState. The state begins idle. A
 * rejoin marks it connected. A remote user joining moves it from calling to connected and starts
 * the shared call timer. Leaving the channel returns it to idle. Errors, a dropped remote user and
 * a lost connection all go to cancelAVConnection, which posts a cancel event on the default
 * EventBus whenever the state is not idle. No method here sets the calling state, so it arrives
 * only through setState.
 */
package com.minevia.android.common.avchat;

import com.anchorer.lib.util.Logger;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.manager.event.AVChatEvent;

import io.agora.rtc.IRtcEngineEventHandler;

public class AvChatEventHandler extends IRtcEngineEventHandler {

    public static final int STATE_IDLE = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Holds one of the three STATE_ constants, but setState does no range check and accepts any
     * int.
     */
    private int state;

    public AvChatEventHandler() {
        super();
        this.state = STATE_IDLE;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // A first join only logs and leaves the state as is, so it does not count as connected
        // until a remote user joins while calling.
        super.onJoinChannelSuccess(channel, uid, elapsed);
        Logger.d("DYJ", "Join Channel Success: " + channel + ", " + uid);
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        super.onRejoinChannelSuccess(channel, uid, elapsed);
        Logger.d("DYJ", "Rejoin Channel Success: " + channel + ", " + uid);
        setState(STATE_CONNECTED);
    }

    @Override
    public void onError(int err) {
        super.onError(err);
        Logger.d("DYJ", "AV Error: " + err);
        // Engine errors report isActive 0, unlike onUserOffline, which passes 1.
        cancelAVConnection(buildErrorMessage(err), 0);
    }

    /**
     * Maps an error code to the cancel reason. Codes 101, 102 and 109 give the start-failure text
     * "启动通话失败（101）" (the call failed to start), and any other code gives the generic call-error
     * text. Both carry the code in full-width parentheses.
     */
    private String buildErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case 101:
            case 102:
            case 109:
                message = "启动通话失败（" + errorCode + "）";
                break;
            default:
                message = "通话发生了一个错误（" + errorCode + "）";
                break;
        }
        return message;
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        super.onLeaveChannel(stats);
        Logger.d("DYJ", "OnLeaveChannel");
        // Going back to idle makes later cancelAVConnection calls return without posting anything.
        setState(STATE_IDLE);
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        super.onUserJoined(uid, elapsed);
        Logger.d("DYJ", "OnUserJoined: " + uid + ", " + elapsed);
        // Only the calling state advances. A user who joins while the handler is idle or already
        // connected changes nothing and does not restart the timer, which is started here with
        // Long.MAX_VALUE as its argument.
        if (getState() == STATE_CALLING) {
            setState(STATE_CONNECTED);
            AVChatTimer.getInstance().startTimer(Long.MAX_VALUE);
        }
    }

    @Override
    public void onUserOffline(int uid) {
        super.onUserOffline(uid);
        Logger.d("DYJ", "OnUserOffline: " + uid);
        cancelAVConnection("用户已掉线！", 1);
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
        Logger.d("DYJ", "AV onConnectionLost");
        cancelAVConnection("连接已断开！", 0);
    }

    public void cancelAVConnection(String reason, int isActive) {
        // An idle handler posts nothing, so failures reported after leaving the channel are
        // ignored. The state is not changed here, so repeated failures while calling or connected
        // each post another event.
        if (getState() == STATE_IDLE) {
            return;
        }
        AVChatEvent event = new AVChatEvent(AVChatEvent.TYPE_CANCEL_AV);
        event.addStringData("reason", reason);
        // isActive is 1 only from onUserOffline and 0 from onError and onConnectionLost. isHangup
        // is always 1.
        event.addIntData("isActive", isActive);
        event.addIntData("isHangup", 1);
        EventBus.getDefault().post(event);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void onApiCallExecuted(String api, int error) {
        super.onApiCallExecuted(api, error);
    }

    @Override
    public void onCameraReady() {
        super.onCameraReady();
    }

    @Override
    public void onVideoStopped() {
        super.onVideoStopped();
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
        super.onAudioQuality(uid, quality, delay, lost);
        Logger.d("DYJ", "onAudioQulity: " + "uid=" + uid + ", quality=" + quality + ", delay=" + delay + ", lost=" + lost);
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        super.onRtcStats(stats);
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        super.onAudioVolumeIndication(speakers, totalVolume);
    }

    @Override
    public void onNetworkQuality(int uid) {
        super.onNetworkQuality(uid);
        Logger.d("DYJ", "OnNetworkQuality: " + uid);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        super.onUserMuteAudio(uid, muted);
        Logger.d("DYJ", "ONUserMuteAudio: " + uid + ", " + muted);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        super.onUserMuteVideo(uid, muted);
    }

    @Override
    public void onRemoteVideoStat(int uid, int deltaWidth, int deltaHeight, int deltaBitrate) {
        super.onRemoteVideoStat(uid, deltaWidth, deltaHeight, deltaBitrate);
    }

    @Override
    public void onLocalVideoStat(int deltaWidth, int deltaHeight) {
        super.onLocalVideoStat(deltaWidth, deltaHeight);
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        super.onFirstLocalVideoFrame(width, height, elapsed);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }

    @Override
    public void onMediaEngineEvent(int evt) {
        super.onMediaEngineEvent(evt);
    }

    @Override
    public void onVendorMessage(int vendorId, byte[] message) {
        super.onVendorMessage(vendorId, message);
    }

    @Override
    public void onWarning(int warn) {
        super.onWarning(warn);
        Logger.d("DYJ", "AV Warning: " + warn);
    }
}
