/*
 * Popup that shows a grid of ten fixed course lengths, from 15 to 240 minutes, and reports the
 * tapped one to a listener. The constructor builds the grid, gives the adapter the remaining time
 * and the options list, and writes the remaining minutes into a label. A tap reaches the listener
 * only when a listener is set and the tapped cell is enabled, so cells the adapter disables cannot
 * be picked.
 */
package im.dayi.app.android.module.orders.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.module.orders.adapter.CourseLengthAdapter;
import im.dayi.app.android.module.orders.model.DateWheelData;

import java.util.ArrayList;
import java.util.List;

public class CourseLengthPopupWindow extends PopupWindow {

    CourseLengthAdapter mAdapter;

    /**
     * Null until setOnCourseLengthClickListener is called, and taps before then are dropped.
     */
    OnCourseLengthClickListener mListener;

    public interface OnCourseLengthClickListener {
        public void onItemClick(DateWheelData dateWheelData);
    }

    public CourseLengthPopupWindow(Context context, final int leftTime)
    {
        super(context);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setOutsideTouchable(false);
        this.setAnimationStyle(R.style.timepopwindow_anim_style);

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.pop_course_length_view, null);

        GridView mGridView = (GridView)view.findViewById(R.id.course_length_grid);

        mAdapter = new CourseLengthAdapter(context, leftTime);

        mGridView.setAdapter(mAdapter);

        // The same list instance goes to the adapter and to the click handler, so a grid position
        // indexes straight into it.
        final List<DateWheelData> options = getList();

        mAdapter.setDataList(options);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // Taps on disabled cells are ignored.
                    if (view.isEnabled()) {
                        mListener.onItemClick(options.get(position));
                    }
                }
            }
        });

        this.setContentView(view);

        // Must come after setContentView, because the label is looked up in the content view.
        setLeftTime(leftTime);
    }

    public void setLeftTime(int leftTime) {
        TextView mLeftTime = ((TextView) getContentView().findViewById(R.id.course_left_time));
        // For example, leftTime 90 shows "剩余90分钟". Calling this later updates only the label, not
        // the value the adapter was built with.
        mLeftTime.setText("剩余" + leftTime + "分钟");
    }

    private List<DateWheelData> getList()
    {
        List<DateWheelData> mList = new ArrayList<DateWheelData>();

        // Each entry's text comes from Parser.parseTimeNoZore and its value is the length in
        // minutes; the order of these lines is the order of the grid.
        mList.add(new DateWheelData(Parser.parseTimeNoZore(15), 15));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(30), 30));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(45), 45));

        mList.add(new DateWheelData(Parser.parseTimeNoZore(60), 60));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(90), 90));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(120), 120));

        mList.add(new DateWheelData(Parser.parseTimeNoZore(150), 150));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(180), 180));
        mList.add(new DateWheelData(Parser.parseTimeNoZore(210), 210));

        mList.add(new DateWheelData(Parser.parseTimeNoZore(240), 240));

        return mList;
    }

    public void setOnCourseLengthClickListener(OnCourseLengthClickListener listener) {
        mListener = listener;
    }
}
