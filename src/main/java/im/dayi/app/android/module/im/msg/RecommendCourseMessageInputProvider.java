/*
 * Adds a "recommend course" plugin to the chat input panel. Tapping the plugin opens
 * ChooseCourseActivity for a result. When that activity returns OK with data, the provider sends
 * the chosen RecommendCourseMessage to the current conversation. If the result also carries
 * non-empty text, it then sends that text as a separate TextMessage.
 */
package im.dayi.app.android.module.im.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.module.course.choose.ChooseCourseActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.message.TextMessage;

/**
 * Desc: 推荐课程消息输入框插件
 */
public class RecommendCourseMessageInputProvider extends InputProvider.ExtendProvider {

	/**
	 * onActivityResult compares against this code, so results from other requests are ignored.
	 */
	private final int REQUEST_CODE_CHOOSE_COURSE = 1;

	public RecommendCourseMessageInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		// If loading the icon fails, the error is logged and null is returned.
		try {
			Drawable drawable = context.getResources().getDrawable(R.drawable.im_msg_course_icon);
			return drawable;
		} catch (Exception e) {
			Logger.e("DYJ", "RecommendCourseMessageInputProvider Exception", e);
		}
		return null;
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "推荐课程";
	}

	@Override
	public void onPluginClick(View view) {
		Intent chooseIntent = new Intent(getContext(), ChooseCourseActivity.class);
		startActivityForResult(chooseIntent, REQUEST_CODE_CHOOSE_COURSE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parent call runs before the request code is checked, so it sees every result.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("DYJ", "RecommendCourseMessageInputProvider Result: " + requestCode + ", " + resultCode);
		if (requestCode == REQUEST_CODE_CHOOSE_COURSE
				&& resultCode == Activity.RESULT_OK
				&& data != null) {
			RecommendCourseMessage message = data.getParcelableExtra("message");
			// The course message goes to the current conversation's type and target, with its
			// digest and extra passed as the two text arguments and no callback.
			RongIM.getInstance().getRongIMClient().sendMessage(
					getCurrentConversation().getConversationType(),
					getCurrentConversation().getTargetId(),
					message,
					message.getDigest(),
					message.getExtra(),
					null);

			// The text is sent only after the course message, and only when it is non-empty, so
			// its position in the chat follows the course card.
			String text = data.getStringExtra("text");
			if (!TextUtils.isEmpty(text)) {
				RongIM.getInstance().getRongIMClient().sendMessage(getCurrentConversation().getConversationType(),
						getCurrentConversation().getTargetId(),
						TextMessage.obtain(text),
						text,
						null,
						null);
			}
		}
	}
}
