/*
 * Binds Student entries to rows of the my_student layout, each showing a portrait fetched through
 * the shared ImageLoader and the nickname. Recycled rows keep their two views in an ItemHolder
 * tag. getItem never returns null, which lets both getView and the fragment's click handler use
 * its result directly.
 */
package im.dayi.app.android.module.mine.student;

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

public class MyStudentListAdapter extends BaseAdapter {

    private Context        mContext;
    private ImageLoader    mImageLoader;
    private DisplayImageOptions mImageOptions;
    
    /**
     * Kept by reference; the fragment passes its own list data here.
     */
    private List<Student>  mStudentList;

    public MyStudentListAdapter(Context context, List<Student> list) {
        mContext = context;
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default, 5);
        mStudentList = list;
    }

    @Override
    public int getCount() {
        return mStudentList == null ? 0 : mStudentList.size();
    }

    @Override
    public Student getItem(int position) {
        // Out-of-range positions give an empty Student instead of null, so callers can read its
        // id, head image and nick without a null check.
        if (position >= 0 && position < getCount()) {
            return mStudentList.get(position);
        }
        return new Student();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Student teacher = getItem(position);
        ItemHolder holder = null;
        // A new row is inflated and its views looked up once; later binds of a recycled row take
        // them from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.my_student, null);
            holder = new ItemHolder();
            holder.portraitView = (ImageView) convertView.findViewById(R.id.my_student_portrait);
            holder.nickView = (TextView) convertView.findViewById(R.id.my_student_name);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // The image request is issued on every bind, so a recycled row is switched to the new
        // student's portrait; false tells the loader not to check the view's actual size.
        mImageLoader.displayImage(teacher.getHeadimg(), new ImageViewAware(holder.portraitView, false), mImageOptions);
        holder.nickView.setText(teacher.getNick());
        return convertView;
    }

    class ItemHolder {
        ImageView portraitView;
        TextView  nickView;
    }

}
