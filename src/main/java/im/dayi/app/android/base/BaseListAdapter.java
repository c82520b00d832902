package im.dayi.app.android.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list the caller keeps; subclasses only build the row views. The list is
 * shared, not copied, so changes to it show after notifyDataSetChanged.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mListData;

    public BaseListAdapter(Context context, List<T> listData) {
        mContext = context;
        mListData = listData;
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    /**
     * Positions outside the list (such as a footer row's) give null.
     */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < getCount() ? mListData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
