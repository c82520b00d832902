/*
 * Shows courses as a list with a single-choice check mark and remembers which course was tapped.
 * getView reuses row views through an ItemHolder kept in the view tag, then displayItem fills the
 * row. A tap stores that course as the selection and redraws the list, so the check mark moves to
 * it. The activity reads getSelectedCourse and hasSelectedCourse when sending.
 */
package im.dayi.app.android.module.course.choose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.CourseModel;

import java.util.List;

public class ChooseCourseListAdapter extends BaseListAdapter<CourseModel> {

	private CourseModel mSelectedCourse;

	public ChooseCourseListAdapter(Context context, List<CourseModel> list) {
		super(context, list);

		// Starts with a fresh CourseModel rather than null. hasSelectedCourse counts it as a
		// selection only when its id is above zero.
		mSelectedCourse = new CourseModel();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.course_choose_item, null);
			holder = new ItemHolder();
			holder.parentLayout = (RelativeLayout)convertView.findViewById(R.id.course_choose_item_parent);
			holder.checkView = (ImageView) convertView.findViewById(R.id.course_choose_item_check);
			holder.titleView = (TextView) convertView.findViewById(R.id.course_choose_item_title);
			holder.priceView = (TextView) convertView.findViewById(R.id.course_choose_item_price);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		displayItem(getItem(position), holder);

		return convertView;
	}

	private void displayItem(final CourseModel item, ItemHolder holder) {
		// Rows are matched by course id, not by position. If mSelectedCourse has id 5, every row
		// whose course has id 5 shows the checked image.
		holder.checkView.setImageResource(mSelectedCourse.getCourseId() == item.getCourseId() ?
				R.drawable.course_choose_checked :
				R.drawable.course_choose_unchecked);

		holder.titleView.setText(item.getTitle());
		Logger.d("DYJ", "Title: " + item.getTitle());
		holder.priceView.setText(item.getDesc());

		// The listener is set again on every bind, so a reused row captures the course it
		// currently shows and not an earlier one.
		holder.parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedCourse = item;

				// Redrawing all rows clears the check mark on the previously selected row.
				ChooseCourseListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public CourseModel getSelectedCourse() {
		return mSelectedCourse;
	}

	public boolean hasSelectedCourse() {
		// A selection counts only when its id is positive; a tapped course whose id is zero or
		// negative still returns false.
		return mSelectedCourse != null && mSelectedCourse.getCourseId() > 0;
	}

	class ItemHolder {
		RelativeLayout parentLayout;
		ImageView checkView;
		TextView titleView;
		TextView priceView;
	}
}
