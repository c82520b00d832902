/*
 * Lets the user pick a date, start time and length for a lesson, then sends an add or update
 * request for it. onCreate reads the intent extras and builds the date and time wheel pickers. In
 * update mode it then pre-fills the text views and wheels from the existing lesson, and only after
 * that builds the length picker from leftTime. Each picker's select listener writes its choice
 * into a text view, and the length picker also writes the numeric `time`. The save menu and the
 * back-press dialog both lead to requestArrange, whose result comes back through mHandler.
 */
package im.dayi.app.android.module.orders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.minevia.android.common.component.widget.dialog.CustomAlertDialog;
import com.minevia.android.common.component.widget.pickerview.lib.ArrayWheelAdapter;
import com.minevia.android.common.component.widget.pickerview.lib.OnWheelChangedListener;
import com.minevia.android.common.component.widget.pickerview.lib.WheelItem;
import com.minevia.android.common.component.widget.pickerview.lib.WheelView;
import com.minevia.android.common.util.DateHelper;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.module.orders.model.DateWheelData;
import im.dayi.app.android.module.orders.view.CourseLengthPopupWindow;
import im.dayi.app.android.module.orders.view.OptionsPopupWindow;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CourseArrangeActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
    private TextView dateView;
    private TextView timeView;
    private TextView lengthView;
    private WheelView dateWheelView1;
    private WheelView dateWheelView2;
    private WheelView dateWheelView3;
    private WheelView timeWheelView1;
    private WheelView timeWheelView3;

    OptionsPopupWindow dateOptions;
    OptionsPopupWindow timeOptions;
    CourseLengthPopupWindow lengthOptions;

    /**
     * Message codes passed to addOrUpdateCourse and matched in mHandler's switch to tell success
     * from failure.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;

    /**
     * Values of the "type" extra; a missing extra means ADD_COURSE.
     */
    public static final int ADD_COURSE = 0;
    public static final int UPDATE_COURSE = 1;
    int type = ADD_COURSE;

    /**
     * Lesson length sent with the request; set from the "lessonTime" extra in update mode and
     * overwritten whenever a length is picked.
     */
    int time;
    /**
     * Time still available for this lesson, handed to CourseLengthPopupWindow; 0 when the extra is
     * absent.
     */
    int leftTime;
    /**
     * Existing lesson start as "yyyy-MM-dd HH:mm"; stays null when adding, which onBackPressed
     * treats as "changed".
     */
    String originTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_arrange_view);
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);

        leftTime = getIntent().getIntExtra("leftTime", 0);
        type = getIntent().getIntExtra("type", ADD_COURSE);
        setAbTitle("排课");
        dateView = (TextView) bindView(R.id.course_date);
        timeView = (TextView) bindView(R.id.course_time);
        lengthView = (TextView) bindView(R.id.course_length);

        // The wheels must be built before fillOldData, because that step positions the wheel
        // fields these calls assign. The length grid is built after it, from the left time that
        // fillOldData adds the lesson's own length to.
        initDateOptionsPopupWindow();
        initTimeOptionsPopupWindow();

        if (type == UPDATE_COURSE) {
            fillOldData();
        }
        initLengthOptionsPopupWindow();
    }

    /**
     * 填充旧数据
     */
    private void fillOldData() {
        originTime = getIntent().getStringExtra("originTime");
        time = getIntent().getIntExtra("lessonTime", 0);
        //计算剩余课时时，要先把这节课的时间加回来
        leftTime += time;
        lengthView.setText(Parser.parseTimeNoZore(time));
        if(!TextUtils.isEmpty(originTime)){
            // The date and time text views are only pre-filled when the string has both a part
            // before and a part after the space.
            String[] times = originTime.split(" ");
            if(times.length > 1){
                dateView.setText(times[0]);
                timeView.setText(times[1]);
            }

            DateHelper helper =DateHelper.parse(originTime, "yyyy-MM-dd HH:mm");
            int year =helper.getYear();
            int month =helper.getMonth();
            // The day wheel lists days starting at 1 in index 0, so the day of month minus one is
            // its index.
            int day =helper.getDayOfMonth() -1;
            int hour =helper.getHourOfDay();
            int minute =helper.getMinute();

            int currentYear =Calendar.getInstance().get(Calendar.YEAR);
            // The year wheel starts at the current year, so the index is the year offset, e.g.
            // next year gives 1. A lesson in a past year is clamped to index 0.
            dateWheelView1.setCurrentItem( (year - currentYear)<0 ?0 :(year - currentYear));

            dateWheelView2.setCurrentItem(month);

            // A negative index is clamped to the first day.
            dateWheelView3.setCurrentItem(day>0? day :0);

            // Hour and minute wheels list 0..23 and 0..59 from index 0, so the values are their
            // own indexes.
            timeWheelView1.setCurrentItem(hour);

            timeWheelView3.setCurrentItem(minute);
        }
    }

    /**
     * 初始化日期
     */
    private void initDateOptionsPopupWindow() {
        // Builds a date picker with three years (current and next two), months 1..12 and the days
        // of the current month, initially positioned on today.
        dateOptions = new OptionsPopupWindow(this);
        dateOptions.setLabels("年", "月", "日");
        dateOptions.setFocusable(true);

        final ArrayList<WheelItem> years = new ArrayList<>();
        final ArrayList<WheelItem> months = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 3; i++) {
            years.add(new DateWheelData(currentYear + i));
        }

        int currentMonth = calendar.get(Calendar.MONTH);

        for (int i = 1; i <= 12; i++) {
            months.add(new DateWheelData(i));
        }

        // Calendar.MONTH is zero-based while getDays takes a 1-based month, hence the +1.
        dateOptions.setPicker(years, months, getDays(currentYear, currentMonth + 1));

        dateWheelView1 = dateOptions.getWheelOptions().getWheelView1();
        dateWheelView2 = dateOptions.getWheelOptions().getWheelView2();
        dateWheelView3 = dateOptions.getWheelOptions().getWheelView3();

        dateWheelView1.setCurrentItem(0);
        // The month list starts with 1 at index 0, so the zero-based Calendar month is already the
        // right index.
        dateWheelView2.setCurrentItem(currentMonth);
        dateWheelView3.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);

        // A year change rebuilds the day list for the chosen year and month, so February follows
        // leap years. The previous day index is kept if it still fits, otherwise it resets to the
        // 1st; e.g. index 28 (the 29th) after moving to a 28-day February becomes index 0.
        dateWheelView1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(final WheelView wheel, int oldValue, int newValue) {
                int oldItem = dateWheelView3.getCurrentItem();
                int year = ((DateWheelData) years.get(dateWheelView1.getCurrentItem())).getDate();
                int month = ((DateWheelData) months.get(dateWheelView2.getCurrentItem())).getDate();

                dateWheelView3.setAdapter(new ArrayWheelAdapter(getDays(year, month), 31));

                if (oldItem < dateWheelView3.getAdapter().getItemsCount())
                    dateWheelView3.setCurrentItem(oldItem);
                else
                    dateWheelView3.setCurrentItem(0);
            }
        });

        // Same day-list rebuild for a month change; e.g. the 31st (index 30) in a 30-day month
        // falls back to index 0.
        dateWheelView2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int oldItem = dateWheelView3.getCurrentItem();
                int year = ((DateWheelData) years.get(dateWheelView1.getCurrentItem())).getDate();
                int month = ((DateWheelData) months.get(dateWheelView2.getCurrentItem())).getDate();

                dateWheelView3.setAdapter(new ArrayWheelAdapter(getDays(year, month), 31));

                if (oldItem < dateWheelView3.getAdapter().getItemsCount())
                    dateWheelView3.setCurrentItem(oldItem);
                else
                    dateWheelView3.setCurrentItem(0);
            }
        });

        dateOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(WheelItem option1, WheelItem option2, WheelItem option3) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, ((DateWheelData) option1).getDate());
                // The wheel shows months 1..12, Calendar wants 0..11.
                calendar.set(Calendar.MONTH, ((DateWheelData) option2).getDate() - 1);
                calendar.set(Calendar.DAY_OF_MONTH, ((DateWheelData) option3).getDate());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                dateView.setText(sdf.format(calendar.getTime()));
            }
        });
    }

    /**
     * Returns items 1..maxDay for a 1-based month, e.g. 29 items for a leap-year February and 30
     * for a 30-day month.
     */
    private ArrayList<WheelItem> getDays(int year, int month) {
        ArrayList<WheelItem> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // 先置为1号，避免当前日期超出目标月份天数时月份进位
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        int maxDay = calendar.getActualMaximum(Calendar.DATE);

        for (int i = 1; i <= maxDay; i++) {
            days.add(new DateWheelData(i));
        }

        return days;
    }

    /**
     * 初始化时间选项
     */
    private void initTimeOptionsPopupWindow() {
        // Builds an hour/minute picker with an unused middle wheel (null items, empty label),
        // initially on the current hour and minute.
        timeOptions = new OptionsPopupWindow(this);
        timeOptions.setLabels("时", "", "分");
        timeOptions.setFocusable(true);

        final ArrayList<WheelItem> hours = new ArrayList<>();
        final ArrayList<WheelItem> minutes = new ArrayList<>();

        for (int i = 0; i < 24; i++) {
            hours.add(new DateWheelData(i));
        }

        for (int i = 0; i < 60; i++) {
            minutes.add(new DateWheelData(i));
        }

        timeOptions.setPicker(hours, null, minutes);
        timeWheelView1 = timeOptions.getWheelOptions().getWheelView1();
        timeWheelView3 = timeOptions.getWheelOptions().getWheelView3();

        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        timeWheelView1.setCurrentItem(currentHour);
        timeWheelView3.setCurrentItem(currentMinute);
        timeOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(WheelItem option1, WheelItem option2, WheelItem option3) {
                Calendar calendar = Calendar.getInstance();
                // Only hour and minute are set; the calendar's date part is irrelevant because
                // only "HH:mm" is formatted.
                calendar.set(Calendar.HOUR_OF_DAY, ((DateWheelData) option1).getDate());
                calendar.set(Calendar.MINUTE, ((DateWheelData) option3).getDate());
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
                timeView.setText(sdf.format(calendar.getTime()));
            }
        });
    }

    /**
     * 初始化课程时长选项
     */
    private void initLengthOptionsPopupWindow() {
        // Depends on leftTime having been increased by fillOldData in update mode, which is why
        // onCreate builds it last.
        lengthOptions = new CourseLengthPopupWindow(this, leftTime);
        lengthOptions.setFocusable(true);

        lengthOptions.setOnCourseLengthClickListener(new CourseLengthPopupWindow.OnCourseLengthClickListener() {
            @Override
            public void onItemClick(DateWheelData data) {
                // Both the display text and the numeric length are stored; only `time` goes into
                // the request.
                lengthView.setText(data.wheelItemText());
                time = data.getDate();
                lengthOptions.dismiss();
            }
        });

    }

    /**
     * Each picker opens at the bottom of the content root, and only if it is not already open, so
     * repeated taps do not stack it.
     */
    public void onSelectDate(View view) {
        if (!dateOptions.isShowing()) {
            dateOptions.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        }
    }

    public void onSelectTime(View view) {
        if (!timeOptions.isShowing()) {
            timeOptions.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        }
    }

    public void onSelectLength(View view) {
        if (!lengthOptions.isShowing()) {
            lengthOptions.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the action-bar save item is handled; nothing is sent unless all three fields are
        // filled.
        if (view == abMenuView) {
            if (check()) {
                requestArrange();
            }
        }
    }

    /**
     * 排课请求
     */
    private void requestArrange() {
        // The progress dialog shown here is hidden by mHandler on either result.
        CustomProgressDialog.showProgressDialog(this, false, "正在排课");
        int id;
        boolean isAdd = type == ADD_COURSE;
        if (isAdd) {
            // The id extra depends on the mode: the purchase id when adding, the lesson id when
            // updating; 0 if missing.
            id = getIntent().getIntExtra("shopping_id", 0);
        } else {
            id = getIntent().getIntExtra("lesson_id", 0);
        }

        // Rebuilds the "date time" string in the same space-separated form that fillOldData
        // splits.
        String lessonTime = dateView.getText().toString() + " " + timeView.getText().toString();

        DayiWorkshopApplication.apiCenter.addOrUpdateCourse(isAdd, id, lessonTime, time, mHandler, MSG_SUCCESS, MSG_FAIL);
    }

    @Override
    public void onBackPressed() {
        // Prompts only when all three fields are filled and the date/time differs from originTime
        // (always, when adding); otherwise leaves at once. Length alone is not compared.
        if (!TextUtils.isEmpty(dateView.getText().toString()) && !TextUtils.isEmpty(timeView.getText().toString()) && !TextUtils.isEmpty(lengthView.getText().toString())) {
            if (originTime == null || !originTime.equals(dateView.getText().toString() + " " + timeView.getText().toString())) {
                final CustomAlertDialog dialog = new CustomAlertDialog(this);
                dialog.setMessage("是否保存排课内容？").setNegativeButton("不保存", view -> {
                    dialog.dismiss();
                    CourseArrangeActivity.super.onBackPressed();
                }).setPositiveButton("保存", view -> {
                    dialog.dismiss();
                    // Calls requestArrange without check(), which is fine here because the outer
                    // condition already ensures all three fields are non-empty.
                    requestArrange();
                }).show();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * 校验排课表单数据
     */
    private boolean check() {
        // Shows a toast for the first empty field in the order date, time, length, and returns
        // true only when none is empty.
        boolean flag = false;
        if (TextUtils.isEmpty(dateView.getText().toString())) {
            ToastUtil.show("请选择日期");
        } else if (TextUtils.isEmpty(timeView.getText().toString())) {
            ToastUtil.show("请选择时间");
        } else if (TextUtils.isEmpty(lengthView.getText().toString())) {
            ToastUtil.show("请选择时长");
        } else
            flag = true;
        return flag;
    }

    /**
     * Receives the addOrUpdateCourse result. On success it shows a toast, broadcasts
     * ACTION_COURSE_CHANGE, sets RESULT_OK and closes the screen. On failure it calls showFailText
     * with a default text and stays open.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("排课成功！");
                    sendBroadcast(new Intent("ACTION_COURSE_CHANGE"));
                    setResult(RESULT_OK);
                    sendBroadcast(new Intent("ACTION_COURSE_CHANGE"));
                    finish();
                    break;
                case MSG_FAIL:
                    showFailText(msg, "操作失败");
                    break;
                default:
                    break;
            }
            return false;
        }
    });

}
