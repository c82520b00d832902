/*
 * Adapts a list of KeyValueModel items for single selection. The row whose id equals mSelectedId
 * is drawn in the selected color. A tap stores the tapped item's id, reports the item through
 * KeyValueCallback and redraws the list, so the highlight moves to the new row.
 */
package im.dayi.app.android.module.general.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.model.KeyValueModel;

import java.util.List;

/**
 * 自定义键值列表
 * */
public class KeyValueListAdapter extends BaseAdapter {

	private Context mContext;

	private List<KeyValueModel> mListData;

	/**
	 * Compared against each model's id, so at most the rows sharing this id are highlighted; an id
	 * matching no item highlights nothing.
	 */
	int mSelectedId;

	KeyValueCallback mCallback;

	public KeyValueListAdapter(Context context, List<KeyValueModel> listData, int selectedId, KeyValueCallback callback) {

		this.mContext = context;
		this.mListData = listData;
		this.mSelectedId = selectedId;
		this.mCallback = callback;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for rows.
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public KeyValueModel getItem(int position) {
		// An out-of-range position gets a new empty KeyValueModel rather than null, so getView can
		// always read its name and id.
		return position >= 0 && position < getCount() ? mListData.get(position) : new KeyValueModel();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		KeyValueModel model = getItem(position);

		// Recycled rows reuse the ItemHolder kept in the view's tag to skip inflating and looking
		// up views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.public_list_key_value, null);

			holder = new ItemHolder();
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.public_list_key_value_layout);
			holder.textView = (TextView) convertView.findViewById(R.id.public_list_key_value_text);

			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// 标题
		holder.textView.setText(model.getName());
		holder.textView.setTextColor(model.getId() == mSelectedId ? mContext.getResources().getColor(
				R.color.public_selected) : mContext.getResources().getColor(R.color.public_title));
		// 列表项点击事件
		holder.itemLayout.setOnClickListener(new OnItemClickListener(model));

		return convertView;
	}

	/**
	 * 列表项点击事件
	 * */
	private class OnItemClickListener implements View.OnClickListener {

		private KeyValueModel model;

		public OnItemClickListener(KeyValueModel model) {
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			mSelectedId = model.getId();

			if (mCallback != null) {
				mCallback.onKeyValueSelected(model);
			}

			// Redrawing recolors every visible row against the new mSelectedId.
			notifyDataSetChanged();
		}
	}

	class ItemHolder {
		RelativeLayout itemLayout;
		TextView textView;
	}

	public interface KeyValueCallback {
		public void onKeyValueSelected(KeyValueModel model);
	}

}
