/*
 * Reports every incoming push message as unhandled by returning false to the RongIM client.
 */
package im.dayi.app.android.manager.listener;

import io.rong.imlib.RongIMClient;
import io.rong.notification.PushNotificationMessage;

public class CustomReceivePushMessageListener implements RongIMClient.OnReceivePushMessageListener {
	
	@Override
	public boolean onReceivePushMessage(PushNotificationMessage psMsg) {
		return false;
	}
}
