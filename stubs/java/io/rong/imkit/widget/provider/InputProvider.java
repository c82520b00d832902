/*
 * Stand-in for the RongCloud IM kit's input provider. An extension provider is a button of the
 * conversation screen's plug-in bar; it knows the conversation it is shown in and starts activities
 * whose results come back to it.
 */
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider
{
    private final RongContext mContext;
    private ConversationFragment mFragment;
    private Conversation mConversation;

    public InputProvider(RongContext context)
    {
        mContext = context;
    }

    /**
     * Called by the conversation screen that shows this provider.
     */
    public void onAttached(ConversationFragment fragment, Conversation conversation)
    {
        mFragment = fragment;
        mConversation = conversation;
    }

    public RongContext getContext()
    {
        return mContext;
    }

    public Conversation getCurrentConversation()
    {
        return mConversation;
    }

    public void startActivityForResult(Intent intent, int requestCode)
    {
        mFragment.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public abstract static class ExtendProvider extends InputProvider
    {
        public ExtendProvider(RongContext context)
        {
            super(context);
        }

        public abstract Drawable obtainPluginDrawable(Context context);

        public abstract CharSequence obtainPluginTitle(Context context);

        public abstract void onPluginClick(View view);
    }
}
