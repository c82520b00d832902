/*
 * Draws RecommendCourseMessage items in the chat list. newView inflates the course layout once and
 * stores its child views in a ViewHolder attached as the view's tag. bindView reuses that holder
 * to fill a view, picking the bubble background by message direction and loading the image
 * asynchronously. The digest, not the title, is what the card shows and what the conversation
 * summary uses.
 */
package im.dayi.app.android.module.im.msg;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * Links this provider to RecommendCourseMessage, so the chat list uses it for that content type.
 */
@ProviderTag(messageContent = RecommendCourseMessage.class)
public class RecommendCourseMessageProvider extends IContainerItemProvider.MessageProvider<RecommendCourseMessage> {

	/**
	 * One loader and one set of display options are created per provider and shared by every bound
	 * view.
	 */
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;

	public RecommendCourseMessageProvider() {
		super();
		mImageLoader = ImageLoader.getInstance();
		// Display options are built from the default course drawable.
		mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.im_msg_course_default);
	}

	@Override
	public View newView(Context context, ViewGroup viewGroup) {
		View view = LayoutInflater.from(context).inflate(R.layout.im_msg_course, null);

		ViewHolder holder = new ViewHolder();
		holder.parentLayout = (RelativeLayout) view.findViewById(R.id.im_msg_course_parent);
		holder.imageView = (ImageView) view.findViewById(R.id.im_msg_course_img);
		holder.titleView = (TextView) view.findViewById(R.id.im_msg_course_title);
		holder.extraView = (TextView) view.findViewById(R.id.im_msg_course_extra);
		// The holder is kept in the tag so bindView does not search the layout again for each
		// message.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, int i, RecommendCourseMessage recommendCourseMessage, UIMessage uiMessage) {
		// The view must come from newView; otherwise the tag is not a ViewHolder and this cast
		// fails.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Both branches set a background, so a reused view never keeps the bubble from an earlier
		// message in the other direction.
		if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
			viewHolder.parentLayout.setBackgroundResource(R.drawable.im_msg_course_bg);
		} else {
			viewHolder.parentLayout.setBackgroundResource(R.drawable.rc_ic_bubble_left);
		}

		mImageLoader.displayImage(recommendCourseMessage.getImageUrl(), viewHolder.imageView, mImageOptions);
		// The digest, not the title, is shown in the title view.
		viewHolder.titleView.setText(recommendCourseMessage.getDigest());
		viewHolder.extraView.setText(recommendCourseMessage.getExtra());
	}

	@Override
	public Spannable getContentSummary(RecommendCourseMessage recommendCourseMessage) {
		String title = recommendCourseMessage.getDigest();
		// A null or empty digest gives an empty summary, so the summary is never null.
		if (!TextUtils.isEmpty(title)) {
			return new SpannableString(title);
		}
		return new SpannableString("");
	}

	@Override
	public void onItemClick(View view, int i, RecommendCourseMessage recommendCourseMessage, UIMessage uiMessage) {

	}

	@Override
	public void onItemLongClick(View view, int i, RecommendCourseMessage recommendCourseMessage, UIMessage uiMessage) {

	}

	/**
	 * Holds the child views that newView looks up, for reuse by bindView.
	 */
	private class ViewHolder {
		RelativeLayout parentLayout;
		ImageView imageView;
		TextView titleView;
		TextView extraView;
	}
}
