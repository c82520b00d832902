/*
 * Keeps one live status socket per logged-in token and a heartbeat loop on the main looper. init
 * builds the singleton, which connects at once and starts the heartbeat. checkConnect reopens the
 * socket when the token changed or the socket closed. Socket messages arrive on the socket's own
 * thread, are posted to the main thread, parsed as a JSON array, and then handled by
 * resolveStatus. resolveStatus turns each entry into a preference update plus event, a detail
 * fetch plus broadcast, or a list reload.
 */
package im.dayi.app.android.utils.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.EmptyResponseHandler;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

import de.greenrobot.event.EventBus;
import im.dayi.app.android.BuildConfig;
import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.library.util.JSONUtil;

/**
 * 推题长连接：带用户 token 连接 WEB_ROOT_SOCKET，收到的状态数组交给 resolveStatus；
 * 登录期间定时向 WEB_ROOT_HEART_BEAT 发心跳。
 */
public class SocketUtil {
    /**
     * One minute between heartbeats.
     */
    private static final long HEART_BEAT_INTERVAL = 60 * 1000;

    /**
     * Null until init is called; getInstance returns whatever init last built.
     */
    private static SocketUtil instance;

    private Context mContext;
    private Handler mHandler;
    private WebSocketClient mSocketClient;
    private String mSocketToken;

    private Runnable mHeartBeatTask = new Runnable() {
        @Override
        public void run() {
            if (UserSession.getInstance().isLogin()) {
                AsyncWebClient.get(mContext, BuildConfig.WEB_ROOT_HEART_BEAT, null, new EmptyResponseHandler());
            }
            // The task reschedules itself on every run, so the loop keeps ticking while logged out
            // and only skips the request.
            mHandler.postDelayed(this, HEART_BEAT_INTERVAL);
        }
    };

    private SocketUtil(Context context) {
        mContext = context;
        // The main looper runs the heartbeat and the message handling on the UI thread, whichever
        // thread calls init.
        mHandler = new Handler(Looper.getMainLooper());
        checkConnect();
        mHandler.post(mHeartBeatTask);
    }

    public static void init(Context context) {
        instance = new SocketUtil(context);
    }

    public static SocketUtil getInstance() {
        return instance;
    }

    /**
     * 已登录而未连接（或换了用户）时重新连接。
     */
    public void checkConnect() {
        UserSession session = UserSession.getInstance();
        if (!session.isLogin()) {
            return;
        }
        String token = session.getUserToken();
        if (mSocketClient != null) {
            // Same user and a socket still open or opening: keep it; otherwise close the old one
            // before replacing it.
            if (token.equals(mSocketToken) && !mSocketClient.isClosed() && !mSocketClient.isClosing()) {
                return;
            }
            mSocketClient.close();
        }
        mSocketToken = token;
        mSocketClient = new StatusSocketClient(URI.create(BaseApi.generateRequestUrl(BuildConfig.WEB_ROOT_SOCKET, mContext)));
        // connect() returns at once and opens the socket on its own thread; onOpen or onError
        // reports the outcome.
        mSocketClient.connect();
    }

    /**
     * 每个对象元素是一条状态：含 answer_mode 时更新答题模式，含 qtoken 时刷新该推送题；
     * 两者都没有时重新获取推送题列表。
     */
    public void resolveStatus(JSONArray statusArray) {
        boolean resolved = false;
        for (int i = 0; i < statusArray.size(); i++) {
            // Entries that are not objects are skipped and do not count as resolved.
            if (!(statusArray.get(i) instanceof JSONObject)) {
                continue;
            }
            JSONObject status = statusArray.getJSONObject(i);
            if (status.containsKey("answer_mode")) {
                // The switch is stored per user id: answer_mode 1 gives true, any other value
                // false.
                Preferences.getInstance().set("pref_push_question_switch" + UserSession.getInstance().getUserId(),
                        status.getIntValue("answer_mode") == 1);
                EventBus.getDefault().post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_STATE));
                resolved = true;
            }
            // An entry may carry both keys, and then both actions run.
            String questionToken = status.getString("qtoken");
            if (questionToken != null) {
                DayiWorkshopApplication.apiCenter.getPushQuestionDetail(questionToken);
                Intent intent = new Intent("action_refresh_question_detail");
                intent.putExtra("qtoken", questionToken);
                mContext.sendBroadcast(intent);
                resolved = true;
            }
        }
        // Example: [] or [5] triggers a list reload, while [{"qtoken":"a"}] does not.
        if (!resolved) {
            EventBus.getDefault().post(new PushQuestionEvent(PushQuestionEvent.CATEGORY_UPDATE_PUSH_QUESTION_LIST));
        }
    }

    private class StatusSocketClient extends WebSocketClient {
        StatusSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Logger.d("DYJ", "Socket Open: " + handshake.getHttpStatus());
        }

        @Override
        public void onMessage(final String message) {
            Logger.d("DYJ", "Socket Message: " + message);
            // onMessage runs on the socket thread; posting moves parsing and the handling below
            // onto the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray statusArray = JSONUtil.toJSONArray(message);
                        // getMutableData is requested for every message before its entries are
                        // handled.
                        DayiWorkshopApplication.apiCenter.getMutableData();
                        resolveStatus(statusArray);
                    } catch (Exception e) {
                        Logger.e("DYJ", "SocketUtil Exception", e);
                    }
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Nothing here reconnects; a later checkConnect call sees the closed client and opens
            // a new one.
            Logger.d("DYJ", "Socket Close: " + code + ", " + reason);
        }

        @Override
        public void onError(Exception ex) {
            Logger.e("DYJ", "Socket Error", ex);
        }
    }
}
