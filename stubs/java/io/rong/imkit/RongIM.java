/*
 * Stand-in for the RongCloud IM kit's entry point: init, connect, the app's registrations (user info,
 * behaviour listener, message types and templates, input extensions) and the connected client. The
 * text and image message types come registered with their templates.
 */
package io.rong.imkit;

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
     * No push channel runs in-process: a message for an absent user waits for its connect instead.
     */
    public static void setOnReceivePushMessageListener(RongIMClient.OnReceivePushMessageListener listener)
    {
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
