/*
 * Binds up to three WheelViews found in a root view to lists of WheelItem and reads the selection
 * back. setPicker must run first: it stores the lists, sizes the text, gives each non-null list an
 * adapter starting at item 0 and hides the wheels whose list is null. Labels, cyclic mode and
 * positions are then passed straight to the wheels. getCurrentItems returns one entry per wheel,
 * null where a wheel has no adapter.
 */
package com.minevia.android.common.component.widget.pickerview.lib;

import android.view.View;

import im.dayi.app.android.R;

import java.util.ArrayList;

public class WheelPickerController
{

    private ArrayList<WheelItem> firstItems, secondItems, thirdItems;
    private WheelView wv_option1, wv_option2, wv_option3;
    private View rootView;

    public WheelPickerController(View rootView)
    {
        this.rootView = rootView;
        // findViewById returns null when an id is missing; setLabels, setCyclic and setCurrentItem
        // skip null wheels.
        wv_option1 = (WheelView) rootView.findViewById(R.id.options1);
        wv_option2 = (WheelView) rootView.findViewById(R.id.options2);
        wv_option3 = (WheelView) rootView.findViewById(R.id.options3);
    }

    // 添加数据
    public void setPicker(ArrayList<WheelItem> optionsItems)
    {
        // Single list: the second and third wheels are hidden.
        this.setPicker(optionsItems, null, null);
    }

    // 添加数据(二级联动)
    public void setPicker(ArrayList<WheelItem> options1Items, ArrayList<WheelItem> options2Items)
    {
        // Two lists: the third wheel is hidden.
        this.setPicker(options1Items, options2Items, null);
    }

    // 添加数据（三级联动）
    public void setPicker(ArrayList<WheelItem> firstItems, ArrayList<WheelItem> secondItems, ArrayList<WheelItem> thirdItems)
    {
        this.firstItems = firstItems;
        this.secondItems = secondItems;
        this.thirdItems = thirdItems;
        // 设置字体大小
        int textSize = rootView.getResources().getDisplayMetrics().widthPixels / 20;
        wv_option1.textSize = textSize;
        wv_option2.textSize = textSize;
        wv_option3.textSize = textSize;

        if (firstItems != null)
        { // 选项1
            // A wheel goes back to position 0 whenever its data is replaced, so an earlier
            // selection is not kept.
            wv_option1.setAdapter(new ArrayWheelAdapter<>(this.firstItems, this.firstItems.size() + 1));
            wv_option1.setCurrentItem(0);
        }
        if (secondItems != null)
        { // 选项2
            wv_option2.setAdapter(new ArrayWheelAdapter<>(this.secondItems, this.secondItems.size() + 1));
            wv_option2.setCurrentItem(0);
        }
        if (thirdItems != null)
        { // 选项3
            wv_option3.setAdapter(new ArrayWheelAdapter<>(this.thirdItems, this.thirdItems.size() + 1));
            wv_option3.setCurrentItem(0);
        }
        // Visibility is only ever set to GONE here, so a wheel hidden by an earlier call stays
        // hidden even if a later call supplies its list.
        if (this.firstItems == null)
        {
            rootView.findViewById(R.id.options1).setVisibility(View.GONE);
        }
        if (this.secondItems == null)
        {
            rootView.findViewById(R.id.options2).setVisibility(View.GONE);
        }
        if (this.thirdItems == null)
        {
            rootView.findViewById(R.id.options3).setVisibility(View.GONE);
        }
    }

    /**
     * 设置选项的单位
     *
     * @param label1 单位
     * @param label2 单位
     * @param label3 单位
     */
    public void setLabels(String label1, String label2, String label3)
    {
        // A null label leaves that wheel's current label unchanged.
        if (label1 != null && wv_option1 != null)
        {
            wv_option1.setLabel(label1);
        }
        if (label2 != null && wv_option2 != null)
        {
            wv_option2.setLabel(label2);
        }
        if (label3 != null && wv_option3 != null)
        {
            wv_option3.setLabel(label3);
        }

    }

    /**
     * 设置是否循环滚动
     *
     * @param cyclic 是否循环
     */
    public void setCyclic(boolean cyclic)
    {
        if (wv_option1 != null)
        {
            wv_option1.setCyclic(cyclic);
        }
        if (wv_option2 != null)
        {
            wv_option2.setCyclic(cyclic);
        }
        if (wv_option3 != null)
        {
            wv_option3.setCyclic(cyclic);
        }
    }

    /**
     * 获取当前滚轮选择的Item项
     *
     * @return 当前的item项
     */
    public WheelItem[] getCurrentItems()
    {
        // The array always has three slots matching the wheels by position, so callers must check
        // for null entries.
        WheelItem[] items = new WheelItem[3];

        if (wv_option1.getAdapter() != null)
        {
            WheelItem item = wv_option1.getAdapter().getItem(wv_option1.getCurrentItem());
            items[0] = item;
        }
        if (wv_option2.getAdapter() != null)
        {
            WheelItem item = wv_option2.getAdapter().getItem(wv_option2.getCurrentItem());
            items[1] = item;
        }
        if (wv_option3.getAdapter() != null)
        {
            WheelItem item = wv_option3.getAdapter().getItem(wv_option3.getCurrentItem());
            items[2] = item;
        }

        return items;
    }

    /**
     * 设置滚轮选择的Item项
     *
     * @param index 项，1为第一个滚轮，2为第二个，3为第三个
     * @param item  项的位置
     */
    public void setCurrentItem(int index, int item)
    {
        // index is 1-based and any other value does nothing; item is passed to the wheel without a
        // range check here.
        switch (index)
        {
        case 1:
            if (wv_option1 != null)
            {
                wv_option1.setCurrentItem(item);
            }
            break;
        case 2:
            if (wv_option2 != null)
            {
                wv_option2.setCurrentItem(item);
            }
            break;
        case 3:
            if (wv_option3 != null)
            {
                wv_option3.setCurrentItem(item);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 获得获轮选择器
     */
    public WheelView getWheelView1()
    {
        return wv_option1;
    }
    public WheelView getWheelView2()
    {
        return wv_option2;
    }
    public WheelView getWheelView3()
    {
        return wv_option3;
    }
}
