/*
 * Ignores every incoming push message by always returning false, which per its own doc comment is
 * the only result this listener gives.
 */
package im.dayi.app.android.module.im.listener;

import io.rong.imlib.RongIMClient;
import io.rong.notification.PushNotificationMessage;

public class CustomReceivePushMessageListener implements RongIMClient.OnReceivePushMessageListener {
	/**
	 * 收到推送消息时触发。
	 *
	 * @param pushNotificationMessage push消息实体
	 * @return 始终返回false
	 */
	@Override
	public boolean onReceivePushMessage(PushNotificationMessage pushNotificationMessage) {
		return false;
	}
}
