/*
 * Stand-in for the RongCloud IM library's push notification message. No push channel runs in-process
 * (a message for an absent user waits for that user's connect), so the type only carries the push
 * listener's signature.
 */
package io.rong.notification;

public class PushNotificationMessage
{
}
