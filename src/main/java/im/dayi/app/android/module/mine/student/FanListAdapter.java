/*
 * Binds a list of UserMessage entries to rows of the msg_fan_list_item layout, one row per entry.
 * getCount and getItem both cope with a null list. getView reuses recycled rows through an
 * ItemHolder kept in the view tag. Each row shows a portrait fetched through the shared
 * ImageLoader, the nickname, an unread marker and an optional date.
 */
package im.dayi.app.android.module.mine.student;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.model.UserMessage;

import java.util.List;

public class FanListAdapter extends BaseAdapter {

    private Context        mContext;
    /**
     * Held by reference, so later changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    private List<UserMessage> mUserList;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    
    public FanListAdapter(Context context, List<UserMessage> list) {
        mContext = context;
        mUserList = list;
        mImageLoader = ImageLoader.getInstance();
        // Built once and reused for every row, with the student_headimg_default drawable passed
        // in.
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default, 15);
    }
    
    @Override
    public int getCount() {
        return mUserList == null ? 0 : mUserList.size();
    }

    @Override
    public UserMessage getItem(int position) {
        // Out-of-range positions, including any position when the list is null, give null instead
        // of throwing.
        if (position >= 0 && position < getCount()) {
            return mUserList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserMessage message = getItem(position);
        ItemHolder holder = null;
        // Only a fresh row pays for inflation and the findViewById lookups; the holder stored in
        // the tag lets recycled rows skip both.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.msg_fan_list_item, null);
            holder = new ItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.msg_fan_list_item_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.msg_fan_list_item_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.msg_fan_list_item_date);
            holder.newView = (ImageView) convertView.findViewById(R.id.msg_fan_list_item_new);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        mImageLoader.displayImage(message.getPortrait(), new ImageViewAware(holder.imageView, false), mImageOptions);
        holder.nameView.setText(message.getNickName());
        // Unread messages show the new marker and read ones hide it, set on every bind so a
        // recycled row never keeps the previous message's state.
        holder.newView.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
        String date = message.getDate();
        // A null or empty date hides the date view; the else branch makes it visible again because
        // a recycled row may have hidden it.
        if (TextUtils.isEmpty(date)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            holder.dateView.setText(date);
            holder.dateView.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }
    
    class ItemHolder {
        ImageView imageView;
        TextView nameView;
        TextView dateView;
        ImageView newView;
    }

}
