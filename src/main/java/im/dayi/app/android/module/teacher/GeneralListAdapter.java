/*
 * Renders GenItem rows from item_simple_list_item, showing each item's content text. The divider
 * is hidden on the last row, and a right arrow is shown for every type other than 0. setDataList
 * stores the caller's list without copying it and refreshes the list, so later changes to that
 * same list show on the next refresh.
 */
package im.dayi.app.android.module.teacher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.model.GenItem;

import java.util.List;

/**
 * @description 通用的列表适配器
 * 
 */
public class GeneralListAdapter extends BaseAdapter {

	List<GenItem> dataList;
	
	Activity context;
	
	public GeneralListAdapter(Activity activity) {
		context = activity;
	}
	
	public void setDataList(List<GenItem> list) {
		dataList = list;
		notifyDataSetChanged();
	}
	
	public List<GenItem> getDataList() {
		return dataList;
	}
	
	@Override
	public int getCount() {
		// A list that was never set counts as zero rows.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// No null check, so this is only valid for positions below getCount.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows reuse the ViewHolder stored in their tag instead of looking up views
		// again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_simple_list_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GenItem data = dataList.get(position);
		holder.content.setText(data.content);
		// With 3 items, rows 0 and 1 show the under line and row 2 hides it.
		holder.underLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		holder.rightIcon.setVisibility(isTypeShowRightArrow(data.type) ? View.VISIBLE : View.GONE);
		return convertView;
	}
	
	public boolean isTypeShowRightArrow(int type) {
		// Type 0 items are picked directly, while other types, such as the score prompt in
		// ChooseListActivity, lead somewhere further and so show an arrow.
		return type != 0;
	}
	
	class ViewHolder {
		public TextView content;
		public ImageView rightIcon;
		public View underLine;
		
		public ViewHolder(View view) {
			content = (TextView) view.findViewById(R.id.item_content);
			rightIcon = (ImageView) view.findViewById(R.id.right_icon);
			underLine = view.findViewById(R.id.under_line);
		}
	}
}
