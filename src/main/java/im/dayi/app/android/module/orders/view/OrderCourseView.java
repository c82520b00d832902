/*
 * Compound row that inflates define_course_view into itself and exposes setters for a course's
 * name, time, status, remaining time and up to three action buttons. Each setter writes straight
 * to a view found once in the constructor. The visibility setters switch between VISIBLE and GONE,
 * so a hidden view takes up no space.
 */
package im.dayi.app.android.module.orders.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.dayi.app.android.R;

public class OrderCourseView extends LinearLayout {

    private TextView mCourseName;

    private TextView mCourseTime;

    private TextView mCourseStatus;

    private TextView mLeftTime;

    private Button mCourseButton, mCourseButton2, mCourseButton3;

    public OrderCourseView(Context context) {
        // Chains to the two-argument constructor, so inflation and view lookups happen in one
        // place.
        this(context, null);
    }

    public OrderCourseView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // attachToRoot is true, so the inflated children are added to this LinearLayout itself,
        // which lets findViewById on this find them straight after.
        LayoutInflater.from(context).inflate(R.layout.define_course_view, this, true);

        mCourseName = (TextView) findViewById(R.id.course_item_name);

        mCourseTime = (TextView) findViewById(R.id.course_item_time);

        mCourseStatus = (TextView) findViewById(R.id.course_item_status);

        mLeftTime = (TextView) findViewById(R.id.course_left_time);

        mCourseButton = (Button) findViewById(R.id.course_item_button);

        mCourseButton2 = (Button) findViewById(R.id.course_item_button2);

        mCourseButton3 = (Button) findViewById(R.id.course_item_button3);
    }

    public void setCourseName(String courseName) {
        mCourseName.setText(courseName);
    }

    public void setCourseTime(String courseTime) {
        mCourseTime.setText(courseTime);
    }

    public void setCourseStatus(String status) {
        mCourseStatus.setText(status);
    }

    public void setLeftTime(String leftTime) {
        mLeftTime.setText(leftTime);
    }

    /**
     * Replaces any earlier listener; a null listener leaves taps with no action.
     */
    public void setCourseButton(String text, View.OnClickListener listener) {
        mCourseButton.setText(text);
        mCourseButton.setOnClickListener(listener);
    }

    public void setCourseButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the remaining buttons close the gap.
        mCourseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCourseButton2(String text, View.OnClickListener listener) {
        mCourseButton2.setText(text);
        mCourseButton2.setOnClickListener(listener);
    }

    public void setCourseButton2Visible(boolean visible) {
        mCourseButton2.setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    public void setCourseButton3(String text, View.OnClickListener listener) {
        mCourseButton3.setText(text);
        mCourseButton3.setOnClickListener(listener);
    }

    public void setCourseButton3Visible(boolean visible) {
        mCourseButton3.setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    /**
     * GONE removes the remaining-time label from the layout, not just from view.
     */
    public void setLeftTimeVisible(boolean visible) {
        mLeftTime.setVisibility( visible? View.VISIBLE: View.GONE);
    }
}
