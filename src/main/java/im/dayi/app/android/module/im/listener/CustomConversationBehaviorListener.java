package im.dayi.app.android.module.im.listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.minevia.android.common.util.IMUtils;

import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;

/**
 * Handles taps in Rong conversation screens. Callbacks return false, so the library's
 * default behavior runs as well, except when an image message opens the picture viewer.
 */
public class CustomConversationBehaviorListener implements RongIM.ConversationBehaviorListener {
	/**
	 * 当点击用户头像后执行。
	 *
	 * @param context          上下文。
	 * @param conversationType 会话类型。
	 * @param userInfo         被点击的用户的信息。
	 * @return 如果用户自己处理了点击后的逻辑处理，则返回true，否则返回false, false走融云默认处理方式。
	 */
	@Override
	public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
		String userId = userInfo.getUserId();
		// A non-positive id means the user id did not resolve to a student, so no profile is
		// opened.
		int id = IMUtils.resolveStudentId(userId);
		// The profile screen is started from an Activity, so other context types are skipped.
		if (id > 0 && context instanceof Activity)
			StudentInfoActivity.gotoStudentInfoActivity((Activity) context, id);
		return false;
	}

	/**
	 * 当长按用户头像后执行。
	 *
	 * @param context          上下文。
	 * @param conversationType 会话类型。
	 * @param userInfo         被点击的用户的信息。
	 * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
	 */
	@Override
	public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
		return false;
	}

	/**
	 * 当点击消息时执行。
	 *
	 * @param context 上下文。
	 * @param view    触发点击的View。
	 * @param message 被点击的消息的实体信息。
	 * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
	 */
	@Override
	public boolean onMessageClick(Context context, View view, Message message) {
		// Only image messages with a remote URI open the picture viewer, which is given that URI.
		if (message != null && message.getContent() instanceof ImageMessage) {
			ImageMessage imgMsg = (ImageMessage) message.getContent();
			if (imgMsg.getRemoteUri() != null) {
				PicViewActivity.gotoPicViewActivity((Activity) context, imgMsg.getRemoteUri().toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * 当点击了消息内容中的链接时执行。
	 *
	 * @param context 上下文。
	 * @param link    被点击的消息的链接URL。
	 * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
	 */
	@Override
	public boolean onMessageLinkClick(Context context, String link) {
		return false;
	}

	/**
	 * 当长按消息时执行。
	 *
	 * @param context 上下文。
	 * @param view    触发点击的View。
	 * @param message 被点击的消息的实体信息。
	 * @return 如果用户自己处理了点击后的逻辑处理，则返回true, 否则返回false, false走融云默认处理方式。
	 */
	@Override
	public boolean onMessageLongClick(Context context, View view, Message message) {
		return false;
	}
}
