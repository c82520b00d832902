/*
 * Stand-in for the RongCloud IM library's message: one copy in one user's conversation, with its
 * sender and the direction seen from that user.
 */
package io.rong.imlib.model;

/**
 * Unlike the library's Message, this stub has no message id, target id or object name, only the
 * fields its constructor sets.
 */
public class Message
{
    public enum MessageDirection
    {
        SEND, RECEIVE
    }

    private final Conversation.ConversationType conversationType;
    private final String senderUserId;
    private final MessageDirection messageDirection;
    private final MessageContent content;
    private final long sentTime;

    public Message(Conversation.ConversationType conversationType, String senderUserId,
                   MessageDirection messageDirection, MessageContent content, long sentTime)
    {
        this.conversationType = conversationType;
        this.senderUserId = senderUserId;
        this.messageDirection = messageDirection;
        this.content = content;
        this.sentTime = sentTime;
    }

    public Conversation.ConversationType getConversationType()
    {
        return conversationType;
    }

    public String getSenderUserId()
    {
        return senderUserId;
    }

    public MessageDirection getMessageDirection()
    {
        return messageDirection;
    }

    public MessageContent getContent()
    {
        return content;
    }

    public long getSentTime()
    {
        return sentTime;
    }
}
