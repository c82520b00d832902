/*
 * Binds a list of Student records to visitor rows, each showing an avatar, a nickname and a visit
 * time. The adapter keeps the caller's list reference rather than a copy and reads it on every
 * getCount and getView call, so changes to that list show after the list view refreshes. Rows are
 * recycled through a ViewHolder stored in each row's tag. Avatars load asynchronously through the
 * shared image loader, using one set of display options built at construction.
 */
package im.dayi.app.android.module.student;

import android.content.Context;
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
import im.dayi.app.android.model.Student;

import java.util.List;

public class RecentlyVisitorListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Student> mStudents;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public RecentlyVisitorListAdapter(Context context, List<Student> students) {
        mContext = context;
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(
                R.drawable.home_visitor_avatar_placeholder, 30);
        mStudents = students;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows; getItem and getView index
        // the list directly and rely on positions staying below this count.
        return (mStudents != null ? mStudents.size() : 0);
    }

    @Override
    public Student getItem(int position) {
        return mStudents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its child views are looked up once, then cached in the tag; a
        // recycled row reuses the cached holder and skips the findViewById lookups.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.visitor_list_item, null);

            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.visitor_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.visitor_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.visitor_visit_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Student student = mStudents.get(position);

        // ImageViewAware wraps the possibly recycled ImageView for the loader; its false argument
        // turns off the loader's check of the view's actual size.
        mImageLoader.displayImage(student.getHeadimg(), new ImageViewAware(holder.avatarView, false),
                mImageOptions);
        // Every bind overwrites the name and time, so a recycled row never keeps the previous
        // student's text.
        holder.nameView.setText(student.getNick());
        holder.timeView.setText(student.getVisitTime());

        return convertView;
    }

    private class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView timeView;
    }
}
