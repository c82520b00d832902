/*
 * Adapter that renders a list of Shopping orders as rows of order_item. Each row is inflated once
 * and its child views are cached in a ViewHolder stored as the view's tag. getView then rebinds
 * every field and click listener on each call, because recycled rows carry over the previous
 * binding. The row shows the student's avatar, name and time, the category label and icon, a
 * description and a status. The avatar and the chat button open an IM chat with the student. The
 * order body opens OrderDetailActivity, or, for category 1, GreatCourseDetailActivity.
 */
package im.dayi.app.android.module.orders.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.model.Shopping;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.orders.OrderDetailActivity;

import java.util.List;

public class ShoppingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference rather than copied; a null list is shown as empty.
	 */
	private List<Shopping> dataList;
	private Context context;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;

	public ShoppingAdapter(Context context, List<Shopping> dataList) {
		
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;

		mImageLoader = ImageLoader.getInstance();
		// The default head image is used as the placeholder while an avatar loads or when it
		// fails.
		mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default);
	}
	
	/**
	 * Caches the row's children so that recycled rows skip findViewById.
	 */
	static class ViewHolder {

		View itemView;
		ImageView avatar;
		TextView nameText;
		TextView timeText;
		ImageView typeIcon;
		TextView typeName;
		TextView contentText;
		TextView statusText;
		Button talkButton;
		View myLayout;
		View orderItem;

		public ViewHolder(View v) {

			itemView = v;
			avatar = (ImageView) v.findViewById(R.id.order_user_avatar);
			nameText = (TextView) v.findViewById(R.id.order_user_name);
			timeText = (TextView) v.findViewById(R.id.order_time);
			typeIcon = (ImageView) v.findViewById(R.id.order_icon);
			typeName = (TextView) v.findViewById(R.id.order_title);
			contentText = (TextView) v.findViewById(R.id.order_content);
			statusText = (TextView) v.findViewById(R.id.order_status_str);
			talkButton = (Button) v.findViewById(R.id.order_talk_now);
			myLayout = v.findViewById(R.id.order_my_layout);
			orderItem = v.findViewById(R.id.order_item_content);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is never asked to index into it.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null rather than throwing.
		return position < 0 || position >= getCount() ? null : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.order_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			// Recycled rows keep their old padding, text and listeners, so everything below is set
			// again on every call. Row 0 gets a top padding of 0 and all later rows get 15dp.
			holder = (ViewHolder) convertView.getTag();
		}

		// no top padding for the first item
		holder.itemView.setPadding(convertView.getPaddingLeft(), position == 0 ? 0 : ViewUtils.dp2px(context, 15.0F),
				convertView.getPaddingRight(), convertView.getPaddingBottom());

		final Shopping shopping = dataList.get(position);
		
		mImageLoader.displayImage(shopping.student_headimg, holder.avatar, mImageOptions);
		holder.nameText.setText(shopping.student_name);
		holder.timeText.setText(shopping.create_time);
		holder.typeName.setText(Parser.parseOrderCategory(shopping.category));
		holder.typeIcon.setImageResource(Parser.parseOrderIcon(shopping.category));
		holder.contentText.setText(shopping.label);
		holder.statusText.setText(Parser.parseOrderStatus(shopping.status));
		// Visibility depends on the parsed display string: the button shows only when
		// parseOrderStatus returns exactly this label, and every other status hides it.
		holder.talkButton.setVisibility("待支付".equals(Parser.parseOrderStatus(shopping.status)) ? View.VISIBLE : View.GONE);
		
		// The user area and the chat button start the same chat, using the student's id, name and
		// avatar.
		holder.myLayout.setOnClickListener(v -> IMUtils.requestChat(context, shopping.student_id, shopping.student_name, shopping.student_headimg));
		holder.talkButton.setOnClickListener(v -> IMUtils.requestChat(context, shopping.student_id, shopping.student_name, shopping.student_headimg));
		holder.orderItem.setOnClickListener(v -> {

			// Category 1 goes to GreatCourseDetailActivity with first_lesson_id; that branch casts
			// context to Activity, so the adapter must be built with an Activity. All other
			// categories open OrderDetailActivity by shopping_id.
			if (shopping.category != 1) {
				Intent intent = new Intent(context, OrderDetailActivity.class);
				intent.putExtra("shopping_id", shopping.shopping_id);
				context.startActivity(intent);
			} else GreatCourseDetailActivity.gotoActivity((Activity) context, 2, shopping.first_lesson_id);
		});

		// The same view is returned whether it was freshly inflated or recycled.
		return convertView;
	}
}
