package im.dayi.app.android.module.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.module.orders.model.DateWheelData;

import java.util.List;

/**
 * Cells of the course length grid. A length longer than the time left on the order is shown
 * grey and its cell is disabled, so the popup drops taps on it.
 */
public class CourseLengthAdapter extends BaseAdapter {

	private Context context;
	private int leftTime;
	private List<DateWheelData> dataList;

	public CourseLengthAdapter(Context context, int leftTime) {
		this.context = context;
		this.leftTime = leftTime;
	}

	public void setDataList(List<DateWheelData> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.course_length_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.course_length_text);

		DateWheelData data = dataList.get(position);
		boolean enabled = data.getDate() <= leftTime;
		textView.setText(data.wheelItemText());
		textView.setTextColor(enabled ? 0xFF333333 : 0xFFCCCCCC);
		convertView.setEnabled(enabled);

		return convertView;
	}
}
