/*
 * Binds saved search-history entries to list rows. Each row shows one SearchItem keyword, and a
 * view holder lets recycled rows skip inflation and view lookups.
 */
package im.dayi.app.android.module.student.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.SearchItem;

import java.util.List;

public class SearchListAdapter extends BaseListAdapter<SearchItem> {

    public SearchListAdapter(Context context, List<SearchItem> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        SearchItem item = getItem(position);

        ItemHolder holder = null;

        // A null convertView means there is no recycled row, so a fresh layout is inflated and its
        // TextView is cached in the tag. Otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.student_search_list_item, null);

            holder = new ItemHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.search_list_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        holder.textView.setText(item.getKeyword());

        return convertView;
    }

    class ItemHolder {
        TextView textView;
    }
}
