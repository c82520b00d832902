/*
 * Supplies rows for the picker lists by showing each model's name in a single text view, for any
 * KeyValueModel subtype. It keeps a reference to the list it was given and reads it on every call.
 */
package im.dayi.app.android.module.question.keypoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.model.KeyValueModel;

import java.util.List;

public class KeyPointListAdapter<T extends KeyValueModel> extends BaseAdapter{

    private Context mContext;
    private List<T> mKeyPointList;
    
    public KeyPointListAdapter(Context context, List<T> keyPointList) {
        mContext = context;
        mKeyPointList = keyPointList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so a list view with no data shows zero rows.
        return (mKeyPointList == null)? 0 : mKeyPointList.size();
    }

    @Override
    public T getItem(int position) {
        // Positions outside the list give null instead of throwing.
        return (position >= 0 && position < getCount())? mKeyPointList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, and the pickers look items up by position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T keyPoint = getItem(position);
        
        ItemHolder holder = new ItemHolder();
        // A recycled row already carries its holder in the tag, so the text view lookup only runs
        // when a new row is inflated.
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.question_keypoint_list, null);
            holder = new ItemHolder();
            holder.kpView = (TextView) convertView.findViewById(R.id.question_keypoint_list_item);
            convertView.setTag(holder);
        }else {
            holder = (ItemHolder) convertView.getTag();
        }
        
        holder.kpView.setText(keyPoint.getName());
        
        return convertView;
    }
    
    class ItemHolder {
        TextView kpView;
    }

}
