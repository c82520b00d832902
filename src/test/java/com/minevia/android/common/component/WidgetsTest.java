/*
 * Runs two Robolectric tests against a freshly set-up activity. The first fills an
 * OptionsPopupWindow with two columns and checks how the first wheel treats out-of-range indexes
 * with and without cyclic mode. It then submits and checks the items reported. The second fills a
 * 400 px PullToRefreshListView with 40 rows and drives it with synthetic drags and a selection. It
 * counts the refresh and last-item callbacks.
 */
package com.minevia.android.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;
import com.minevia.android.common.component.widget.pickerview.lib.WheelItem;
import com.minevia.android.common.component.widget.pickerview.lib.WheelView;

import im.dayi.app.android.R;
import im.dayi.app.android.module.orders.view.OptionsPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The wheel picker and pull-to-refresh as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    /**
     * Each test instance builds its own activity, taken through setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static ArrayList<WheelItem> items(String... texts)
    {
        ArrayList<WheelItem> items = new ArrayList<>();
        for (String text : texts)
        {
            // WheelItem takes a lambda here, each item returning its fixed text.
            items.add(() -> text);
        }
        return items;
    }

    @Test
    public void wheelKeepsItsSelectionWithinBoundsAndSubmitsIt()
    {
        OptionsPopupWindow popup = new OptionsPopupWindow(activity);
        ArrayList<WheelItem> hours = items("8点", "9点", "10点");
        ArrayList<WheelItem> minutes = items("00分", "30分");
        popup.setPicker(hours, minutes);
        WheelView hourWheel = popup.getWheelOptions().getWheelView1();

        hourWheel.setCurrentItem(2);
        // The wheel is not cyclic yet, so index 3 lies past the last index, 2, and the selection
        // stays at 2.
        hourWheel.setCurrentItem(3);
        assertEquals(2, hourWheel.getCurrentItem());
        hourWheel.setCyclic(true);
        // In cyclic mode -1 wraps to the last index, 2.
        hourWheel.setCurrentItem(-1);
        assertEquals(2, hourWheel.getCurrentItem());
        // 4 wraps to 4 - 3 = 1, which becomes the submitted hour.
        hourWheel.setCurrentItem(4);
        assertEquals(1, hourWheel.getCurrentItem());

        List<WheelItem> chosen = new ArrayList<>();
        // The listener gets one item per column; with no third column, the third item is null.
        popup.setOnoptionsSelectListener((first, second, third) -> chosen.addAll(Arrays.asList(first, second, third)));
        popup.getContentView().findViewById(R.id.btnSubmit).performClick();
        // The hour is the item at index 1 and the minute is the untouched first item.
        assertSame(hours.get(1), chosen.get(0));
        assertSame(minutes.get(0), chosen.get(1));
        assertNull(chosen.get(2));
    }

    private static void drag(View view, float fromY, float toY)
    {
        long now = SystemClock.uptimeMillis();
        // A down, two moves and an up, 50 ms apart at x 50; idling the main looper afterwards runs
        // any posted work, such as the refresh callback.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pullDownHandsTheRefreshOnAndTheListEndAsksForMore()
    {
        PullToRefreshListView list = new PullToRefreshListView(activity, null);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++)
        {
            rows.add("第" + i + "行");
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        int[] refreshes = new int[1];
        int[] moreAsked = new int[1];
        list.setOnRefreshListener(view -> refreshes[0]++);
        list.setOnLastItemVisibleListener(() -> moreAsked[0]++);
        ShadowLooper.idleMainLooper();

        // A 30 px pull stays short of the refresh threshold, while the 290 px pull below passes
        // it.
        drag(list, 10, 40);
        assertEquals(0, refreshes[0]);
        drag(list, 10, 300);
        assertEquals(1, refreshes[0]);
        // A pull made while the refresh is still running does not fire the listener again.
        drag(list, 10, 300);
        assertEquals(1, refreshes[0]);
        list.onRefreshComplete();
        // After onRefreshComplete, setRefreshing starts a refresh from code and fires the
        // listener.
        list.setRefreshing();
        assertEquals(2, refreshes[0]);

        assertEquals(0, moreAsked[0]);
        // Showing the last of the 40 rows in the 400 px list fires the last-item listener once.
        list.getRefreshableView().setSelection(rows.size() - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, moreAsked[0]);
    }
}
