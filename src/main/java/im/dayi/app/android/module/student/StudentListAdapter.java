/*
 * Supplies rows of student portraits and nicknames to a list view, building on BaseListAdapter,
 * which holds the items and the context. Rows are recycled through an ItemHolder kept in each
 * row's tag. Each portrait loads asynchronously through the shared image loader, with display
 * options fixed at construction.
 */
package im.dayi.app.android.module.student;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.Student;

import java.util.List;

public class StudentListAdapter extends BaseListAdapter<Student> {

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public StudentListAdapter(Context context, List<Student> list) {
        super(context, list);
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default, 150);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem and mContext come from BaseListAdapter; the item is fetched before the row is
        // built so binding below can use it directly.
        Student item = getItem(position);

        ItemHolder holder = null;
        if (convertView == null) {
            // The lookups run only for newly inflated rows; recycled rows get their views back
            // from the tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.student_item, null);
            holder = new ItemHolder();
            holder.portraitView = (ImageView) convertView.findViewById(R.id.student_item_portrait);
            holder.nameView = (TextView) convertView.findViewById(R.id.student_item_name);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Runs on every bind, recycled rows included, so each row requests the portrait of its
        // current student.
        mImageLoader.displayImage(item.getHeadimg(), holder.portraitView, mImageOptions);
        holder.nameView.setText(item.getNick());

        return convertView;
    }

    class ItemHolder {
        ImageView portraitView;
        TextView nameView;
    }

}
