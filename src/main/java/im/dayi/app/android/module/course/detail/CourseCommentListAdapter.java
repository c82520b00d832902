/*
 * Binds a list of course comment models to list rows. Each row shows the student's portrait loaded
 * through the image loader, the name, a face icon and rating prefix, the comment text, and a
 * wrapping set of tag chips. getView inflates a row or reuses a recycled one with its cached
 * ItemHolder, then displayItem fills the views and passes the tags to updateTipsView, which
 * rebuilds the chips for every bind.
 */
package im.dayi.app.android.module.course.detail;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.CourseCommentModel;
import im.dayi.app.android.module.course.CourseProvider;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class CourseCommentListAdapter extends BaseListAdapter<CourseCommentModel> {

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;

    public CourseCommentListAdapter(Context context, List<CourseCommentModel> data) {
        super(context, data);
        mImageLoader = ImageLoader.getInstance();
        // The display options are built once here and shared by every row's portrait load.
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.teacher_headimg_default, 150);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        CourseCommentModel item = getItem(position);
        // A new row view gets its children looked up once and cached in a holder stored as the
        // view's tag; recycled views skip the lookups and read the holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.course_comment_item, null);
            holder = new ItemHolder();
            holder.portraitView = (ImageView) convertView.findViewById(R.id.course_comment_portrait);
            holder.nameView = (TextView) convertView.findViewById(R.id.course_comment_name);
            holder.levelView = (ImageView) convertView.findViewById(R.id.course_comment_level);
            holder.contentView = (TextView) convertView.findViewById(R.id.course_comment_content);
            holder.tagView = (FlowLayout) convertView.findViewById(R.id.course_comment_tags);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        displayItem(item, holder);
        return convertView;
    }

    private void displayItem(CourseCommentModel model, ItemHolder holder) {
        // 头像
        mImageLoader.displayImage(model.getStudentPortrait(), holder.portraitView, mImageOptions);
        // 昵称
        holder.nameView.setText(model.getStudentName());
        // 等级
        int commentLevel = model.getCommentLevel();
        String levelText = "";
        // Recycled rows may still show the previous item's face, so the icon is cleared first.
        // Levels other than 1 to 3 leave no icon and an empty prefix. For example, level 2 with
        // content "讲得清楚" displays "中评，讲得清楚".
        holder.levelView.setImageDrawable(null);
        if (commentLevel == 3) {
            holder.levelView.setImageResource(R.drawable.course_face_good_small);
            levelText = "好评，";
        } else if (commentLevel == 2) {
            holder.levelView.setImageResource(R.drawable.course_face_soso_small);
            levelText = "中评，";
        } else if (commentLevel == 1) {
            holder.levelView.setImageResource(R.drawable.course_face_bad_small);
            levelText = "差评，";
        }
        // 评论内容
        holder.contentView.setText(levelText + model.getCommentContent());
        // 标签
        updateTipsView(holder.tagView, model.getCommentTags());
    }

    private void updateTipsView(FlowLayout tipsView, List<String> tips) {
        // A null or empty tag list hides the whole flow layout, so a recycled row never shows
        // stale chips.
        if (tips == null || tips.size() == 0) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.VISIBLE);
            // The flow layout of a recycled row still holds the previous item's chips, so they
            // must be removed or the chips would pile up on each rebind.
            tipsView.removeAllViews();
            // The margin and padding are converted from dp to pixels once per call and shared by
            // all chips in the row.
            int margin = BaseViewUtils.dp2px(mContext, 5.0F);
            int padding = BaseViewUtils.dp2px(mContext, 6.0F);
            for (String tip : tips) {
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.rightMargin = margin;
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(params);
                textView.setText(tip);
                textView.setTextColor(mContext.getResources().getColor(R.color.white));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // The background is chosen through CourseProvider for each chip, so chips in one
                // row can differ, and the same row can change colors when it is rebound.
                textView.setBackgroundResource(CourseProvider.generateRandomCourseTipBgRes());
                textView.setPadding(padding, 0, padding, 0);
                tipsView.addView(textView);
            }
        }
    }

    /**
     * Holds one row's child views so getView can rebind a recycled row without further lookups.
     */
    class ItemHolder {
        ImageView portraitView;
        TextView nameView;
        ImageView levelView;
        TextView contentView;
        FlowLayout tagView;
    }
}
