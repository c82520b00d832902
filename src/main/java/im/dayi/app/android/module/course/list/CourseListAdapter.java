/*
 * Binds course rows for a list and keeps each row's views in a holder that is reused when rows are
 * recycled. How a row looks depends on the course type: type 4 is drawn as a voice call, type 1 as
 * a group course with buyer counts, and any other type shows its subject. Tapping a row opens the
 * type 1 detail screen or the general one, and the student area or chat button starts a chat.
 * removeItem and setItemToEvaluate find courses by type and id in the shared list and then redraw.
 */
package im.dayi.app.android.module.course.list;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.android.model.Subject;
import im.dayi.app.android.module.course.detail.CourseDetailActivity;
import im.dayi.app.android.module.course.detail.GreatCourseDetailActivity;

import java.util.Iterator;
import java.util.List;

public class CourseListAdapter extends BaseListAdapter<CourseModel> {

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    private Context context;
    /**
     * Chosen once per adapter, so every row either shows or hides the chat button.
     */
    private boolean mDisplayChatBtn;

    public CourseListAdapter(Context context, List<CourseModel> listData, boolean
            displayChatBtn) {
        super(context, listData);
        this.context = context;
        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(
                R.drawable.teacher_headimg_default, 150);
        mDisplayChatBtn = displayChatBtn;
    }

    class ItemHolder {
        ImageView portraitView;
        TextView nameView;
        TextView statusView;
        ImageView subjectIconView;
        TextView subjectView;
        TextView extraView;
        TextView remark1View;
        TextView remark2View;
        TextView timeView;
        TextView chatBtn;
        View userLayout;
        View itemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only when no recycled view is given; a recycled view
        // gets its holder back from the tag.
        final CourseModel course = getItem(position);

        ItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.course_item, null);
            holder = new ItemHolder();

            holder.portraitView = (ImageView) convertView
                    .findViewById(R.id.course_item_portrait);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.course_item_name);
            holder.statusView = (TextView) convertView
                    .findViewById(R.id.course_item_status);
            holder.subjectIconView = (ImageView) convertView
                    .findViewById(R.id.course_item_subject);
            holder.subjectView = (TextView) convertView
                    .findViewById(R.id.course_item_subject_title);
            holder.extraView = (TextView) convertView
                    .findViewById(R.id.course_item_extra);
            holder.remark1View = (TextView) convertView
                    .findViewById(R.id.course_item_remark_1);
            holder.remark2View = (TextView) convertView
                    .findViewById(R.id.course_item_remark_2);
            holder.timeView = (TextView) convertView
                    .findViewById(R.id.course_item_time);

            holder.chatBtn = (TextView) convertView
                    .findViewById(R.id.course_item_btn_chat);
            holder.userLayout = convertView.findViewById(R.id.order_user_layout);
            holder.itemView = convertView.findViewById(R.id.order_item_view);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        displayView(holder, course);

        return convertView;
    }

    /**
     * Every field is written on each call, both branches included, because a recycled row still
     * carries the previous course's text, icon and visibility.
     */
    private void displayView(ItemHolder holder, final CourseModel course) {
        mImageLoader.displayImage(course.getStudentPortrait(),
                holder.portraitView, mImageOptions);
        holder.nameView.setText(course.getStudentName());
        holder.statusView.setText(CourseModel.getStatusStr(course.getStatus()));
        int type = course.getType();
        // Type 4 never looks up a subject; type 1 uses the subject icon but a fixed title instead
        // of the subject name.
        if (type == 4) {
            holder.subjectIconView.setImageResource(R.drawable.course_phone);
            holder.subjectView.setText("语音通话");
        } else {
            Subject subject = Subject.getCourseSubjectById(course.getSubjectId());
            holder.subjectIconView.setImageResource(subject.getResId());
            if (type == 1) {
                holder.subjectView.setText("一元精品课");
            } else {
                holder.subjectView.setText(subject.getTitle());
            }
        }
        // Type 1 rows show the buyer count out of the limit, for example "2/5", and the remark on
        // the second line; other types show the time there and clear the second remark.
        if (type == 1) {
            holder.extraView.setText(Html.fromHtml("已报<font color='#3fa75a'>" + course.getBuyerCount()
                    + "/" + course.getLimitCount() + "</font>"));
            // XXX Hard code
            holder.remark1View.setText("如不能上课，提前一天请假");
            holder.remark2View.setText(course.getRemark());
        } else {
            holder.extraView.setText(course.getTime());
            holder.remark1View.setText(course.getDesc());
            holder.remark2View.setText("");
        }
        holder.timeView.setText("上课时间： " + course.getDate());
        // Only type 1 adds the time to this line, since other types already show it in the extra
        // row; an empty time adds nothing.
        if (type == 1 && !TextUtils.isEmpty(course.getTime())) {
            holder.timeView.append(" " + course.getTime());
        }

        // The row's context is cast to Activity, so the adapter must be built with an Activity
        // context or this click throws.
        holder.itemView.setOnClickListener(v -> {
            if (course.getType() == 1) {
                GreatCourseDetailActivity.gotoActivity((Activity) mContext, course.getCourseType(),
                        course.getCourseId());
            } else {
                CourseDetailActivity.gotoActivity((Activity) mContext, course.getCourseType(),
                        course.getCourseId());
            }

        });

        // The student area starts a chat even when the chat button is hidden.
        holder.userLayout.setOnClickListener(v -> IMUtils.requestChat(context,
                course.getStudentId(), course.getStudentName(), course.getStudentPortrait()));
        if (mDisplayChatBtn) {
            holder.chatBtn.setVisibility(View.VISIBLE);
            holder.chatBtn.setOnClickListener(v -> IMUtils.requestChat(context,
                    course.getStudentId(), course.getStudentName(), course.getStudentPortrait()));
        } else {
            holder.chatBtn.setVisibility(View.GONE);
        }
    }

    public void removeItem(int courseType, int courseId) {
        // remove can't use foreach
        Iterator<CourseModel> iterator = mListData.iterator();
        while (iterator.hasNext()) {
            CourseModel course = iterator.next();
            if (course.getCourseType() == courseType && course.getCourseId() == courseId) {
                iterator.remove();
            }
        }

        notifyDataSetChanged();
    }

    public void setItemToEvaluate(int courseType, int courseId) {
        // Every match is set to status 4; the redraw then shows the new status text through
        // getStatusStr.
        for (CourseModel courseModel : mListData) {
            if (courseModel.getCourseType() == courseType && courseModel.getCourseId() == courseId) {
                courseModel.setStatus(4);
            }
        }
        notifyDataSetChanged();
    }

}
