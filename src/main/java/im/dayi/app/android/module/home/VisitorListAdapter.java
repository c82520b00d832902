package im.dayi.app.android.module.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.Student;

import java.util.List;

/**
 * The recent visitors strip of the home page: avatar and name of each visitor. Empty until
 * setStudents is given the visitors of the home data.
 */
public class VisitorListAdapter extends BaseListAdapter<Student> {

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public VisitorListAdapter(Context context) {
        super(context, null);
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.home_visitor_avatar_placeholder, 30);
    }

    public void setStudents(List<Student> students) {
        mListData = students;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.home_visitor_item, null);

            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.home_visitor_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.home_visitor_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Student student = mListData.get(position);
        mImageLoader.displayImage(student.getHeadimg(), new ImageViewAware(holder.avatarView, false), mImageOptions);
        holder.nameView.setText(student.displayName());

        return convertView;
    }

    private class ViewHolder {
        ImageView avatarView;
        TextView nameView;
    }
}
