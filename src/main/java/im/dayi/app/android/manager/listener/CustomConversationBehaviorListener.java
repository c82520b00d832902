/*
 * Sends taps on image messages in a RongIM conversation to the app's picture viewer. Every other
 * conversation gesture returns false, which tells the kit it has not been handled.
 */
package im.dayi.app.android.manager.listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import im.dayi.app.android.module.image.PicViewActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;

public class CustomConversationBehaviorListener implements RongIM.ConversationBehaviorListener {
	
	@Override
	public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
		return false;
	}
	
	@Override
	public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
		return false;
	}
	
	@Override
	public boolean onMessageClick(Context context, View view, Message message) {
		if (message != null) {
			// Only an image message with a remote URI is intercepted, and returning true marks the
			// click as consumed. A null message, another content type or an image with no remote
			// URI falls through to false.
			if (message.getContent() instanceof ImageMessage && ((ImageMessage) message.getContent()).getRemoteUri() != null) {
				ImageMessage imageMessage = (ImageMessage) message.getContent();
				PicViewActivity.gotoPicViewActivity((Activity) context, imageMessage.getRemoteUri().toString());
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onMessageLinkClick(Context context, String link) {
		return false;
	}
	
	@Override
	public boolean onMessageLongClick(Context context, View view, Message message) {
		return false;
	}
	
}
