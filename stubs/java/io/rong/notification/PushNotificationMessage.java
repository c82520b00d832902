/*
 * Stand-in for the RongCloud IM library's push notification message: what a device whose user is not
 * connected gets for a message sent to that user (the sender, the conversation type and the sender's
 * push content).
 */
package io.rong.notification;

import io.rong.imlib.model.Conversation;

public class PushNotificationMessage
{
    private final Conversation.ConversationType conversationType;
    private final String senderId;
    private final String pushContent;

    public PushNotificationMessage(Conversation.ConversationType conversationType, String senderId, String pushContent)
    {
        this.conversationType = conversationType;
        this.senderId = senderId;
        this.pushContent = pushContent;
    }

    public Conversation.ConversationType getConversationType()
    {
        return conversationType;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public String getPushContent()
    {
        return pushContent;
    }
}
