/*
 * Stand-in for the RongCloud IM library's conversation: type and target, with the unread count and
 * latest message as the store holds them.
 */
package io.rong.imlib.model;

public class Conversation
{
    public enum ConversationType
    {
        PRIVATE, CUSTOMER_SERVICE
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final int unreadMessageCount;
    private final MessageContent latestMessage;

    public Conversation(ConversationType conversationType, String targetId, int unreadMessageCount, MessageContent latestMessage)
    {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.unreadMessageCount = unreadMessageCount;
        this.latestMessage = latestMessage;
    }

    public ConversationType getConversationType()
    {
        return conversationType;
    }

    public String getTargetId()
    {
        return targetId;
    }

    public int getUnreadMessageCount()
    {
        return unreadMessageCount;
    }

    public MessageContent getLatestMessage()
    {
        return latestMessage;
    }
}
