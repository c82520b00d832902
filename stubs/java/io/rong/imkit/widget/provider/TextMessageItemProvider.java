/*
 * Stand-in for the RongCloud IM kit's text message template.
 */
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage>
{
    @Override
    public View newView(Context context, ViewGroup group)
    {
        TextView view = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(16);
        return view;
    }

    @Override
    public void bindView(View view, int position, TextMessage content, UIMessage message)
    {
        TextView textView = (TextView) view;
        textView.setText(content.getContent());
        textView.setBackgroundColor(message.getMessageDirection() == Message.MessageDirection.SEND ? 0xFFB2E281 : 0xFFFFFFFF);
    }

    @Override
    public Spannable getContentSummary(TextMessage content)
    {
        return new SpannableString(content.getContent());
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message)
    {
    }

    /**
     * Left empty in this stub, so a long press on a text message does nothing, unlike the kit's
     * provider, which offers a menu such as copy and delete.
     */
    @Override
    public void onItemLongClick(View view, int position, TextMessage content, UIMessage message)
    {
    }
}
