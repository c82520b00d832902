/*
 * Stand-in for the RongCloud IM kit's conversation screen (a support Fragment, views built in code):
 * the messages of the conversation named by its rong:// uri, each shown through the registered message
 * template under its sender's name from the app's user info provider; an input box that sends text;
 * a plug-in bar with the registered input extension providers. Showing the conversation marks it read.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This stub builds the conversation screen in code rather than from the kit's layouts. Its input
 * bar offers only typed text and the registered plug-ins, without the kit's voice and emoji input.
 */
public class ConversationFragment extends Fragment
{
    private Uri mUri;
    private Conversation mConversation;
    private List<Message> mMessages = new ArrayList<>();
    private BaseAdapter mAdapter;
    private ListView mListView;
    private EditText mInputView;
    private InputProvider mPendingProvider;

    public void setUri(Uri uri)
    {
        mUri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = getActivity();
        mConversation = new Conversation(
                Conversation.ConversationType.valueOf(mUri.getLastPathSegment().toUpperCase(Locale.US)),
                mUri.getQueryParameter("targetId"), 0, null);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(context);
        mListView.setId(android.R.id.list);
        mListView.setDivider(null);
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mAdapter = new MessageAdapter();
        mListView.setAdapter(mAdapter);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        final LinearLayout pluginBar = new LinearLayout(context);
        pluginBar.setVisibility(View.GONE);
        for (final InputProvider.ExtendProvider provider : RongContext.getInstance().getExtendProviders(mConversation.getConversationType()))
        {
            provider.onAttached(this, mConversation);
            TextView plugin = new TextView(context);
            plugin.setText(provider.obtainPluginTitle(context));
            plugin.setGravity(Gravity.CENTER);
            plugin.setCompoundDrawablesWithIntrinsicBounds(null, provider.obtainPluginDrawable(context), null, null);
            plugin.setOnClickListener(provider::onPluginClick);
            pluginBar.addView(plugin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        if (pluginBar.getChildCount() > 0)
        {
            Button more = new Button(context);
            more.setText("+");
            more.setOnClickListener(v -> pluginBar.setVisibility(pluginBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            inputBar.addView(more);
        }
        mInputView = new EditText(context);
        mInputView.setId(android.R.id.edit);
        mInputView.setHint("输入消息");
        inputBar.addView(mInputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("发送");
        send.setOnClickListener(v -> sendText());
        inputBar.addView(send);

        root.addView(inputBar);
        root.addView(pluginBar);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reload();
    }

    /**
     * Starts an activity for an input provider; its result goes back to that provider.
     */
    public void startActivityForResult(InputProvider provider, Intent intent, int requestCode)
    {
        mPendingProvider = provider;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPendingProvider != null)
        {
            InputProvider provider = mPendingProvider;
            mPendingProvider = null;
            provider.onActivityResult(requestCode, resultCode, data);
            reload();
        }
    }

    final void sendText()
    {
        String text = mInputView.getText().toString();
        RongIMClient client = RongIMClient.getInstance();
        if (TextUtils.isEmpty(text.trim()) || client == null)
        {
            return;
        }
        client.sendMessage(mConversation.getConversationType(), mConversation.getTargetId(), TextMessage.obtain(text), text, null,
                new RongIMClient.ResultCallback<Message>()
                {
                    @Override
                    public void onSuccess(Message message)
                    {
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode)
                    {
                        if (getActivity() != null)
                        {
                            Toast.makeText(getActivity(), errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        mInputView.setText("");
        reload();
    }

    final void reload()
    {
        RongIMClient client = RongIMClient.getInstance();
        if (client != null && mAdapter != null)
        {
            client.clearMessagesUnreadStatus(mConversation.getConversationType(), mConversation.getTargetId());
            // The whole history is loaded at once and loaded again after each send or handled
            // activity result, where the kit loads older messages in pages as the user scrolls.
            mMessages = client.getLatestMessages(mConversation.getConversationType(), mConversation.getTargetId(), Integer.MAX_VALUE);
            mAdapter.notifyDataSetChanged();
        }
    }

    class MessageAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mMessages.size();
        }

        @Override
        public Message getItem(int position)
        {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final Context context = parent.getContext();
            final Message message = getItem(position);
            final UIMessage uiMessage = new UIMessage(message);
            final RongContext rongContext = RongContext.getInstance();
            final RongIM.ConversationBehaviorListener listener = rongContext.getConversationBehaviorListener();

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setGravity(message.getMessageDirection() == Message.MessageDirection.SEND ? Gravity.RIGHT : Gravity.LEFT);

            RongIM.UserInfoProvider userInfoProvider = rongContext.getUserInfoProvider();
            UserInfo found = userInfoProvider == null ? null : userInfoProvider.getUserInfo(message.getSenderUserId());
            final UserInfo sender = found != null ? found : new UserInfo(message.getSenderUserId(), null, null);
            // Each row shows the sender's name as text, where the kit shows a portrait image.
            // Clicks on the name stand in for portrait clicks.
            TextView nameView = new TextView(context);
            nameView.setText(TextUtils.isEmpty(sender.getName()) ? sender.getUserId() : sender.getName());
            nameView.setOnClickListener(v ->
            {
                if (listener != null)
                {
                    listener.onUserPortraitClick(context, message.getConversationType(), sender);
                }
            });
            nameView.setOnLongClickListener(v -> listener != null
                    && listener.onUserPortraitLongClick(context, message.getConversationType(), sender));
            row.addView(nameView);

            final IContainerItemProvider.MessageProvider template = rongContext.getMessageTemplate(message.getContent().getClass());
            View item;
            if (template != null)
            {
                item = template.newView(context, row);
                template.bindView(item, position, message.getContent(), uiMessage);
            }
            else
            {
                item = new TextView(context);
                ((TextView) item).setText("[不支持的消息]");
            }
            item.setOnClickListener(v ->
            {
                boolean handled = listener != null && listener.onMessageClick(context, v, message);
                if (!handled && template != null)
                {
                    template.onItemClick(v, position, message.getContent(), uiMessage);
                }
            });
            item.setOnLongClickListener(v ->
            {
                boolean handled = listener != null && listener.onMessageLongClick(context, v, message);
                if (!handled && template != null)
                {
                    template.onItemLongClick(v, position, message.getContent(), uiMessage);
                }
                return true;
            });
            if (item.getLayoutParams() == null)
            {
                row.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                row.addView(item);
            }
            return row;
        }
    }
}
