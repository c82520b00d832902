/*
 * Builds the orders screen as a tabbed pager of five OrderStatusFragment pages, one per order
 * status filter, and recolours the tab labels when the selected tab changes. Each page receives
 * its status code through its arguments bundle, and each tab is an inflated text label.
 */
package im.dayi.app.android.module.orders.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minevia.android.common.component.widget.TabFragment;

import im.dayi.app.android.R;

public class OrderHomeFragment extends TabFragment
{
    /**
     * Both casts depend on every tab view being a TextView, as newTab makes it; the old tab
     * returns to dark grey and the new one turns green.
     */
    @Override protected void tabViewChanged(View oldTab, View currentTab)
    {
        ((TextView) oldTab).setTextColor(Color.rgb(64, 64, 64));
        ((TextView) currentTab).setTextColor(Color.rgb(0x3f, 0xa7, 0x5a));
    }

    @Override public void onPageScrolling(int position, float rate)
    {
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setOffscreenPageLimit(4);

        String[] labelArr = new String[] {"全部", "待支付", "进行中", "待评价", "已完成"};

        // Paired by index with labelArr; the -1 for the first tab makes OrderStatusFragment leave
        // the status parameter out of its request URL, so that tab lists orders of every status.
        int[] statusArr = new int[] {-1, 0, 3, 4, 5};

        for (int i = 0; i < labelArr.length; i++)
        {
            OrderStatusFragment fragment = new OrderStatusFragment();

            Bundle arguments = new Bundle();
            arguments.putInt("status", statusArr[i]);

            fragment.setArguments(arguments);

            addFragmentPage(fragment, newTab(labelArr[i]));
        }
    }

    private View newTab(String label)
    {
        // Inflated with no parent; the layout's root must be a TextView, because it is cast as one
        // straight after.
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab_view, null);

        TextView textView = (TextView) tabView;

        textView.setText(label);

        return tabView;
    }
}
