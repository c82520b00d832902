/*
 * Stand-in for the RongCloud IM kit's context: the application context, holding what the app
 * registered (user info provider, conversation behaviour listener, message templates, input
 * extension providers) for the conversation screens.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.Map;

/**
 * In this stub the context only holds the application context and what RongIM registers. Each init
 * replaces the instance, and getInstance gives null until RongIM.init has run.
 */
public class RongContext extends ContextWrapper
{
    private static RongContext sInstance;

    RongIM.UserInfoProvider mUserInfoProvider;
    RongIM.ConversationBehaviorListener mBehaviorListener;
    final Map<Class<?>, IContainerItemProvider.MessageProvider> mTemplates = new HashMap<>();
    final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> mExtendProviders = new HashMap<>();

    private RongContext(Context base)
    {
        super(base);
    }

    static void init(Context context)
    {
        sInstance = new RongContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static RongContext getInstance()
    {
        return sInstance;
    }

    public RongIM.UserInfoProvider getUserInfoProvider()
    {
        return mUserInfoProvider;
    }

    public RongIM.ConversationBehaviorListener getConversationBehaviorListener()
    {
        return mBehaviorListener;
    }

    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type)
    {
        return mTemplates.get(type);
    }

    public InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type)
    {
        InputProvider.ExtendProvider[] providers = mExtendProviders.get(type);
        return providers == null ? new InputProvider.ExtendProvider[0] : providers;
    }
}
