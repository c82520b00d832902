/*
 * Stand-in for the RongCloud IM kit's conversation list (a support Fragment, views built in code, for
 * a <fragment> tag in a layout): the connected user's conversations, latest first, each with the
 * other party's name from the app's user info provider, its unread count and the summary of its latest
 * message from the message template. A tap opens rong://<package>/conversation/<type>?targetId=&title=.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the kit's fragment, which builds its rows from layout resources and shows portraits and
 * times, this stub lists each conversation as one plain text row: name, unread count in brackets
 * and latest summary.
 */
public class ConversationListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private List<Conversation> mConversations = new ArrayList<>();
    private BaseAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        TextView emptyView = new TextView(context);
        emptyView.setText("暂无会话");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(emptyView);
        listView.setEmptyView(emptyView);
        mAdapter = new ConversationAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is read only here, so new messages and unread counts appear after the next
        // resume, unlike the kit's fragment, which refreshes as messages arrive; with no connected
        // client the list is empty.
        RongIMClient client = RongIMClient.getInstance();
        mConversations = client == null ? new ArrayList<Conversation>() : client.getConversationList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Conversation conversation = mConversations.get(position);
        Uri uri = new Uri.Builder().scheme("rong").authority(getActivity().getApplicationInfo().packageName)
                .appendPath("conversation").appendPath(conversation.getConversationType().name().toLowerCase(Locale.US))
                .appendQueryParameter("targetId", conversation.getTargetId())
                .appendQueryParameter("title", nameOf(conversation.getTargetId()))
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    static String nameOf(String userId)
    {
        RongIM.UserInfoProvider provider = RongContext.getInstance().getUserInfoProvider();
        UserInfo userInfo = provider == null ? null : provider.getUserInfo(userId);
        return userInfo == null || TextUtils.isEmpty(userInfo.getName()) ? userId : userInfo.getName();
    }

    class ConversationAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mConversations.size();
        }

        @Override
        public Conversation getItem(int position)
        {
            return mConversations.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Conversation conversation = getItem(position);
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int padding = (int) (12 * parent.getContext().getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);

            StringBuilder text = new StringBuilder(nameOf(conversation.getTargetId()));
            if (conversation.getUnreadMessageCount() > 0)
            {
                text.append("  (").append(conversation.getUnreadMessageCount()).append(")");
            }
            if (conversation.getLatestMessage() != null)
            {
                IContainerItemProvider.MessageProvider template = RongContext.getInstance().getMessageTemplate(conversation.getLatestMessage().getClass());
                text.append('\n').append(template == null ? "" : template.getContentSummary(conversation.getLatestMessage()));
            }
            view.setText(text);
            return view;
        }
    }
}
