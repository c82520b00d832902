/*
 * Binds a list of MsgModel messages to list rows in one of two modes: in selection mode a tap
 * toggles the message's selected flag and tells an optional callback, and in normal mode a tap
 * marks it read, reports that through the app's api center and opens a screen chosen by the
 * message category. Rows reuse their child views through an ItemHolder kept as the view tag. The
 * other public methods scan or change mListData in place. Only updateListMode refreshes the view
 * itself, so callers of the bulk read, remove and clear methods must call notifyDataSetChanged
 * afterwards.
 */
package im.dayi.app.android.module.msg;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.MsgModel;
import im.dayi.app.android.module.course.detail.CourseDetailActivity;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;
import im.dayi.app.android.module.orders.OrderDetailActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class MsgListAdapter extends BaseListAdapter<MsgModel> {

	/**
	 * Decides whether rows show the check image and toggle selection on tap instead of opening the
	 * message; it is changed later through updateListMode.
	 */
	private boolean mInSelectionMode = false;
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.default_head, 150);
	
	/**
	 * May be null, so it is checked before each call.
	 */
	private MsgListSelectChangedCallback mCallback = null;
	
	public MsgListAdapter(Context context, List<MsgModel> list, boolean inSelectionMode, MsgListSelectChangedCallback callback) {
		super(context, list);
		
		mInSelectionMode = inSelectionMode;
		mCallback = callback;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MsgModel item = getItem(position);
		ItemHolder holder = null;
		
		// Only fresh rows inflate and look up their views. A recycled row brings back its old
		// holder, so displayItem must set every field again, which is why both category branches
		// set the portrait and the title.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_item, null);
			holder = new ItemHolder();
			
			holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.msg_item_parent);
			holder.radioView = (ImageView) convertView.findViewById(R.id.msg_item_checkbox);
			holder.headView = (ImageView) convertView.findViewById(R.id.msg_item_portrait);
			holder.newFlagView = (ImageView) convertView.findViewById(R.id.msg_item_new_flag);
			holder.titleView = (TextView) convertView.findViewById(R.id.msg_item_title);
			holder.dateView = (TextView) convertView.findViewById(R.id.msg_item_date);
			holder.contentView = (TextView) convertView.findViewById(R.id.msg_item_content);
			
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		displayItem(item, holder);
		
		return convertView;
	}
	
	private void displayItem(final MsgModel model, ItemHolder holder) {
		holder.dateView.setText(model.getCreateTime());
		holder.newFlagView.setVisibility(model.isRead() ? View.GONE : View.VISIBLE);
		holder.contentView.setText(model.getContent());

		// category 4: official message, shown with the default portrait
		if (model.getCategory() == MsgModel.CATEGORY_JIAOWU) {
			// Cancels any portrait load still pending on a recycled row; otherwise a late student
			// image could replace the default portrait. Clearing imageUrl makes the next student
			// row bound here load its image again.
			mImageLoader.cancelDisplayTask(holder.headView);
			holder.headView.setImageResource(R.drawable.default_head);
			holder.titleView.setText("答疑君");
			holder.imageUrl = null;
		} else {
			String url = model.getStudentHeadimg();
			// Skips a reload when the recycled row already shows this URL. For example, a
			// remembered "a", a model url "a" and a drawable present mean no call; a url "b" loads
			// and remembers "b". A null or empty remembered URL always loads.
			if (TextUtils.isEmpty(holder.imageUrl) || !holder.imageUrl.equals(url) || holder.headView.getDrawable() == null) {
				mImageLoader.displayImage(url, new ImageViewAware(holder.headView, false), mImageOptions);
				holder.imageUrl = url;
			}
			
			holder.titleView.setText(model.getStudentName());
		}
		
		if (mInSelectionMode) {
			holder.radioView.setVisibility(View.VISIBLE);
			
			// The flag is captured when the row is bound. Each tap calls notifyDataSetChanged,
			// which rebinds the row with a fresh listener, so repeated taps alternate the flag
			// correctly.
			final boolean selected = model.isSelected();
			holder.radioView.setImageResource(selected ? R.drawable.msg_checked : R.drawable.msg_unchecked);
			
			View.OnClickListener selectListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					model.setIsSelected(!selected);
					MsgListAdapter.this.notifyDataSetChanged();
					
					if (null != mCallback) {
						mCallback.onSelectChanged();
					}
				}
			};
			
			// The whole row and the check image both toggle the same message.
			holder.parentLayout.setOnClickListener(selectListener);
			holder.radioView.setOnClickListener(selectListener);
		} else {
			holder.radioView.setVisibility(View.GONE);
			holder.parentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The message is marked read locally first so its new flag hides at once, and
					// then it is reported by id. The casts need mContext to be an Activity.
					// Categories without a case below, such as CATEGORY_JIAOWU, are only marked
					// read.
					model.setIsRead(true);
					MsgListAdapter.this.notifyDataSetChanged();
					// 上报已读信息
					DayiWorkshopApplication.apiCenter.reportMsgRead(model.getMsgId());
					
					switch (model.getCategory()) {
					case MsgModel.CATEGORY_QUESTION:
						QuestionDetailActivity.gotoActivity((Activity) mContext, model.getTargetId(), null, QuestionDetailActivity.ENTRY_DETAIL);
						break;
					case MsgModel.CATEGORY_FUDAO:
						WebActivity.gotoWebActivity((Activity) mContext, "一对一辅导", "http://tutoring.example/o2o/online/teacher/to_response/" + model.getTargetId() + "/");
						break;
					case MsgModel.CATEGORY_FOLLOW:
						StudentInfoActivity.gotoStudentInfoActivity((Activity) mContext, model.getTargetId());
						break;
					case MsgModel.CATEGORY_COURSE:
						if (model.isGreatCourse()) {
							// 名师
							GreatCourseDetailActivity.gotoActivity((Activity) mContext, 2, model.getTargetId());
						} else {
							// 普通课程
							CourseDetailActivity.gotoActivity((Activity) mContext, 2, model.getTargetId());
						}
						break;
					case MsgModel.CATEGORY_ORDER:
						// A great-course order opens the course screen rather than the order
						// detail.
						if (model.isGreatCourse()) {
							// 名师
							GreatCourseDetailActivity.gotoActivity((Activity) mContext, 2, model.getTargetId());
						} else {
							// 普通课程
							OrderDetailActivity.gotoActivity((Activity) mContext, model.getTargetId());
						}
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Rebinds every visible row so the check images and listeners match the new mode.
	 */
	public void updateListMode(boolean inSelectionMode) {
		mInSelectionMode = inSelectionMode;
		this.notifyDataSetChanged();
	}
	
	public boolean hasUnreadMsg() {
		for (MsgModel model : mListData) {
			if (!model.isRead()) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasSelectedMsg() {
		for (MsgModel model : mListData) {
			if (model.isSelected()) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasSelectedUnreadMsg() {
		for (MsgModel model : mListData) {
			if (model.isSelected() && !model.isRead()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Marks the messages whose ids are in the list as read. A null or empty list does nothing, and
	 * nothing is redrawn.
	 */
	public void updateReadFlags(List<Integer> ids) {
		if (ids != null && ids.size() > 0) {
			for (MsgModel model : mListData) {
				if (ids.contains(model.getMsgId())) {
					model.setIsRead(true);
				}
			}
		}
	}
	
	public void readAll() {
		for (MsgModel model : mListData) {
			model.setIsRead(true);
		}
	}
	
	public void removeMsgs(List<Integer> ids) {
		if (ids != null && ids.size() > 0) {
			// Walks backwards so removing index i cannot shift elements that have not been checked
			// yet. Going forward with ids [5] over [5,5] would remove index 0 and then skip the
			// second 5, which has moved to index 0.
			for (int i = mListData.size() - 1; i >= 0; i--) {
				if (ids.contains(mListData.get(i).getMsgId())) {
					mListData.remove(i);
				}
			}
		}
	}
	
	public void clearSelections() {
		for (MsgModel model : mListData) {
			model.setIsSelected(false);
		}
	}
	
	/**
	 * Joins the selected ids with commas in list order, e.g. 3, 7 and 9 give "3,7,9". With nothing
	 * selected it returns an empty string.
	 */
	public String getSelectedIds() {
		String ids = "";
		boolean isFirst = true;
		
		for (MsgModel model : mListData) {
			if (model.isSelected()) {
				if (isFirst) {
					ids += model.getMsgId();
					isFirst = false;
				} else {
					ids += ",";
					ids += model.getMsgId();
				}
			}
		}
		
		return ids;
	}
	
	public List<Integer> getSelectedIdList() {
		List<Integer> ids = new ArrayList<Integer>();
		
		for (MsgModel model : mListData) {
			if (model.isSelected()) {
				ids.add(model.getMsgId());
			}
		}
		
		return ids;
	}
	
	/**
	 * Stored as the row view's tag. imageUrl is the last portrait requested for this row and is
	 * null for official messages.
	 */
	class ItemHolder {
		RelativeLayout parentLayout;
		
		ImageView radioView;
		ImageView headView;
		ImageView newFlagView;
		
		TextView titleView;
		TextView dateView;
		TextView contentView;
		
		String imageUrl;
	}
	
	/**
	 * Called after each selection toggle, so the owner can recheck hasSelectedMsg or
	 * hasSelectedUnreadMsg.
	 */
	public interface MsgListSelectChangedCallback {
		public void onSelectChanged();
	}
}
