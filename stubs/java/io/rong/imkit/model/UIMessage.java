/*
 * Stand-in for the RongCloud IM kit's message as a conversation screen shows it.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

public class UIMessage
{
    private final Message message;

    public UIMessage(Message message)
    {
        this.message = message;
    }

    public Message.MessageDirection getMessageDirection()
    {
        return message.getMessageDirection();
    }
}
