/*
 * Stand-in for the RongCloud IM client library: an in-process IM. A token "imtoken-<userId>" (the form
 * the backend stand-in issues) connects as <userId>. A sent message is kept in memory in both parties'
 * conversations; unread counts, the blacklist and the conversation list come from that store. A message
 * for a user who is not connected waits and reaches the receive listener when that user connects; when
 * that user is the device's (the one the kit connected), the device's push listener gets it at once.
 * Callbacks run on the main thread.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.notification.PushNotificationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RongIMClient
{
    private static final String TOKEN_PREFIX = "imtoken-";

    private static final Map<String, Class<? extends MessageContent>> sMessageTypes = new HashMap<>();
    // owner user id -> "TYPE:targetId" -> that owner's copy of the conversation
    private static final Map<String, Map<String, Box>> sBoxes = new HashMap<>();
    // receiver user id -> messages not yet handed to the receiver's listener
    private static final Map<String, List<Message>> sWaiting = new HashMap<>();
    private static final Map<String, Set<String>> sBlacklists = new HashMap<>();

    private static RongIMClient sClient;
    private static OnReceiveMessageListener sReceiveListener;
    private static ConnectionStatusListener sStatusListener;
    private static OnReceivePushMessageListener sPushListener;
    private static String sDeviceUserId;

    private final String mUserId;

    private RongIMClient(String userId)
    {
        mUserId = userId;
    }

    /**
     * The connected client, or null while no user is connected.
     */
    public static RongIMClient getInstance()
    {
        // Unlike the library, whose getInstance always returns its one singleton, this stub
        // returns a client only after a successful connect and null before it or after init.
        return sClient;
    }

    /**
     * A new process starts with nothing connected and an empty store.
     */
    public static void init()
    {
        // Unlike the library's init, which takes a Context and an app key, this stub only resets
        // its in-memory state, dropping every message, unread count and blacklist.
        sClient = null;
        sDeviceUserId = null;
        sBoxes.clear();
        sWaiting.clear();
        sBlacklists.clear();
    }

    public static void registerMessageType(Class<? extends MessageContent> type)
    {
        sMessageTypes.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener)
    {
        sReceiveListener = listener;
    }

    public static void setOnReceivePushMessageListener(OnReceivePushMessageListener listener)
    {
        sPushListener = listener;
    }

    /**
     * The device's own user: the one whose token the kit connected with.
     */
    public static void setDeviceUser(String token)
    {
        // The library has no such method; here it only picks whose incoming messages raise the
        // push listener, and any token without the prefix clears it.
        sDeviceUserId = token != null && token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : null;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener)
    {
        sStatusListener = listener;
    }

    public static void connect(final String token, final ConnectCallback callback)
    {
        // Unlike the library's connect, which returns the client, this stub returns nothing and
        // reports only success or an incorrect token, never a network error.
        post(() ->
        {
            if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length())
            {
                callback.onTokenIncorrect();
                return;
            }
            sClient = new RongIMClient(token.substring(TOKEN_PREFIX.length()));
            callback.onSuccess(sClient.mUserId);
            if (sStatusListener != null)
            {
                sStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            }
            List<Message> waiting = sWaiting.remove(sClient.mUserId);
            if (waiting != null && sReceiveListener != null)
            {
                for (int i = 0; i < waiting.size(); i++)
                {
                    sReceiveListener.onReceived(waiting.get(i), waiting.size() - 1 - i);
                }
            }
        });
    }

    /**
     * Sends as the connected user. The receiver's copy is decoded from the encoded bytes through the
     * registered type, as a remote client would. Rejected when the receiver has blacklisted the sender.
     */
    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                               String pushContent, String pushData, final ResultCallback<Message> callback)
    {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        Class<? extends MessageContent> registered = tag == null ? null : sMessageTypes.get(tag.value());
        MessageContent received = null;
        try
        {
            byte[] data = registered == null ? null : content.encode();
            received = data == null ? null : registered.getConstructor(byte[].class).newInstance(data);
        }
        catch (Exception e)
        {
            received = null;
        }
        if (received == null || targetId == null)
        {
            fail(callback, ErrorCode.PARAMETER_ERROR);
            return null;
        }
        if (blacklist(targetId).contains(mUserId))
        {
            fail(callback, ErrorCode.REJECTED_BY_BLACKLIST);
            return null;
        }
        long now = System.currentTimeMillis();
        final Message sent = new Message(type, mUserId, Message.MessageDirection.SEND, content, now);
        box(mUserId, type, targetId).messages.add(sent);

        Message incoming = new Message(type, mUserId, Message.MessageDirection.RECEIVE, received, now);
        Box inbox = box(targetId, type, mUserId);
        inbox.messages.add(incoming);
        if ((tag.flag() & 2) != 0)
        {
            inbox.unread++;
        }
        List<Message> waiting = sWaiting.get(targetId);
        if (waiting == null)
        {
            waiting = new ArrayList<>();
            sWaiting.put(targetId, waiting);
        }
        waiting.add(incoming);
        // pushData is ignored here, while the library carries it with the push; only pushContent
        // reaches the push listener.
        if (targetId.equals(sDeviceUserId) && sPushListener != null)
        {
            final PushNotificationMessage push = new PushNotificationMessage(type, mUserId, pushContent);
            post(() -> sPushListener.onReceivePushMessage(push));
        }

        if (callback != null)
        {
            post(() -> callback.onSuccess(sent));
        }
        return sent;
    }

    public int getTotalUnreadCount()
    {
        int count = 0;
        for (Box box : boxes(mUserId).values())
        {
            count += box.unread;
        }
        return count;
    }

    public int getUnreadCount(Conversation.ConversationType type, String targetId)
    {
        Box box = boxes(mUserId).get(type.name() + ":" + targetId);
        return box == null ? 0 : box.unread;
    }

    public boolean clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId)
    {
        Box box = boxes(mUserId).get(type.name() + ":" + targetId);
        if (box != null)
        {
            box.unread = 0;
        }
        // The stub never fails, so this always returns true, even for a conversation that does not
        // exist.
        return true;
    }

    /**
     * The last count messages of the conversation, oldest first.
     */
    public List<Message> getLatestMessages(Conversation.ConversationType type, String targetId, int count)
    {
        Box box = boxes(mUserId).get(type.name() + ":" + targetId);
        if (box == null)
        {
            return new ArrayList<>();
        }
        int from = Math.max(0, box.messages.size() - count);
        return new ArrayList<>(box.messages.subList(from, box.messages.size()));
    }

    /**
     * The connected user's conversations, the latest activity first.
     */
    public List<Conversation> getConversationList()
    {
        List<Box> list = new ArrayList<>(boxes(mUserId).values());
        list.sort((a, b) -> Long.compare(b.lastTime(), a.lastTime()));
        List<Conversation> result = new ArrayList<>();
        for (Box box : list)
        {
            Message last = box.messages.isEmpty() ? null : box.messages.get(box.messages.size() - 1);
            result.add(new Conversation(box.type, box.targetId, box.unread, last == null ? null : last.getContent()));
        }
        return result;
    }

    public void getBlacklistStatus(String userId, final ResultCallback<BlacklistStatus> callback)
    {
        final BlacklistStatus status = blacklist(mUserId).contains(userId) ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST;
        post(() -> callback.onSuccess(status));
    }

    public void addToBlacklist(String userId, final OperationCallback callback)
    {
        blacklist(mUserId).add(userId);
        post(callback::onSuccess);
    }

    public void removeFromBlacklist(String userId, final OperationCallback callback)
    {
        blacklist(mUserId).remove(userId);
        post(callback::onSuccess);
    }

    private static Map<String, Box> boxes(String owner)
    {
        Map<String, Box> boxes = sBoxes.get(owner);
        if (boxes == null)
        {
            boxes = new LinkedHashMap<>();
            sBoxes.put(owner, boxes);
        }
        return boxes;
    }

    private static Box box(String owner, Conversation.ConversationType type, String targetId)
    {
        Map<String, Box> boxes = boxes(owner);
        Box box = boxes.get(type.name() + ":" + targetId);
        if (box == null)
        {
            box = new Box(type, targetId);
            boxes.put(type.name() + ":" + targetId, box);
        }
        return box;
    }

    private static Set<String> blacklist(String owner)
    {
        Set<String> set = sBlacklists.get(owner);
        if (set == null)
        {
            set = new HashSet<>();
            sBlacklists.put(owner, set);
        }
        return set;
    }

    private static void fail(final ResultCallback<?> callback, final ErrorCode code)
    {
        if (callback != null)
        {
            post(() -> callback.onError(code));
        }
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Box
    {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<>();
        int unread;

        Box(Conversation.ConversationType type, String targetId)
        {
            this.type = type;
            this.targetId = targetId;
        }

        long lastTime()
        {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getSentTime();
        }
    }

    /**
     * This stub's ErrorCode has only these two values and no getValue, while the library's enum
     * has many more codes, each with a numeric value.
     */
    public enum ErrorCode
    {
        PARAMETER_ERROR("消息无法发送"),
        REJECTED_BY_BLACKLIST("对方已拒收您的消息");

        private final String message;

        ErrorCode(String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }
    }

    public enum BlacklistStatus
    {
        IN_BLACK_LIST, NOT_IN_BLACK_LIST
    }

    public abstract static class ResultCallback<T>
    {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String>
    {
        public abstract void onTokenIncorrect();
    }

    public abstract static class OperationCallback
    {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener
    {
        boolean onReceived(Message message, int left);
    }

    public interface OnReceivePushMessageListener
    {
        boolean onReceivePushMessage(PushNotificationMessage message);
    }

    public interface ConnectionStatusListener
    {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus
        {
            /**
             * The library reports more states, such as connecting or token incorrect; the stub
             * itself only ever sends CONNECTED.
             */
            CONNECTED, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
        }
    }
}
