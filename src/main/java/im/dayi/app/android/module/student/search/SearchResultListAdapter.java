/*
 * Binds Student search results to list rows, each showing a portrait that Universal Image Loader
 * loads asynchronously, plus the student's nickname. Rows are recycled through a view holder, and
 * all rows share one loader and one display-options object.
 */
package im.dayi.app.android.module.student.search;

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

public class SearchResultListAdapter extends BaseListAdapter<Student> {

    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * The options are built once per adapter rather than per row, so getView only passes them
     * along.
     */
    private DisplayImageOptions mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.default_head, 150);

    public SearchResultListAdapter(Context context, List<Student> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Student item = getItem(position);

        ItemHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.student_search_result_item, null);

            holder = new ItemHolder();
            holder.portraitView = (ImageView) convertView.findViewById(R.id.search_result_item_portrait);
            holder.textView = (TextView) convertView.findViewById(R.id.search_result_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // The loader is called on every bind, recycled rows included, so a reused ImageView is
        // pointed at the current student's image instead of keeping the previous one.
        mImageLoader.displayImage(item.getHeadimg(), holder.portraitView, mImageOptions);
        holder.textView.setText(item.getNick());

        return convertView;
    }

    class ItemHolder {
        ImageView portraitView;
        TextView textView;
    }
}
