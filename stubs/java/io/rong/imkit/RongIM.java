/*
 * Stand-in for the RongCloud IM kit's entry point: init, connect, the app's registrations (user info,
 * behaviour listener, message types and templates, input extensions) and the connected client. The
 * text and image message types come registered with their templates.
 */
package io.rong.imkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

public class RongIM
{
    private static RongIM sInstance;

    public static void init(Context context)
    {
        RongContext.init(context);
        RongIMClient.init();
        sInstance = new RongIM();
        registerMessageType(TextMessage.class);
        registerMessageType(ImageMessage.class);
        registerMessageTemplate(new TextMessageItemProvider());
        registerMessageTemplate(new ImageMessageItemProvider());
    }

    /**
     * Null until init.
     */
    public static RongIM getInstance()
    {
        return sInstance;
    }

    /**
     * The provider is asked each time a screen shows a user; nothing is cached here.
     */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo)
    {
        RongContext.getInstance().mUserInfoProvider = provider;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener)
    {
        RongContext.getInstance().mBehaviorListener = listener;
    }

    /**
     * A message for the device's user while another user is connected is a push: the listener sees it
     * first; when it returns false the kit shows the push content as a notification.
     */
    public static void setOnReceivePushMessageListener(final RongIMClient.OnReceivePushMessageListener listener)
    {
        RongIMClient.setOnReceivePushMessageListener(message ->
        {
            if (!listener.onReceivePushMessage(message))
            {
                Context context = RongContext.getInstance();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel("rong_push", "消息", NotificationManager.IMPORTANCE_DEFAULT));
                manager.notify(message.getSenderId().hashCode(), new Notification.Builder(context, "rong_push")
                        .setSmallIcon(context.getApplicationInfo().icon).setContentTitle(message.getSenderId())
                        .setContentText(message.getPushContent()).build());
            }
            return true;
        });
    }

    public static void registerMessageType(Class<? extends MessageContent> type)
    {
        RongIMClient.registerMessageType(type);
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider)
    {
        RongContext.getInstance().mTemplates.put(provider.getClass().getAnnotation(ProviderTag.class).messageContent(), provider);
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback)
    {
        RongIMClient.setDeviceUser(token);
        RongIMClient.connect(token, callback);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener)
    {
        RongIMClient.setOnReceiveMessageListener(listener);
    }

    /**
     * The connected client, or null while no user is connected.
     */
    public RongIMClient getRongIMClient()
    {
        return RongIMClient.getInstance();
    }

    public void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers)
    {
        RongContext.getInstance().mExtendProviders.put(type, providers);
    }

    public interface UserInfoProvider
    {
        UserInfo getUserInfo(String userId);
    }

    /**
     * Each method returns true when it handled the event; false lets the kit's default run.
     */
    public interface ConversationBehaviorListener
    {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }
}
