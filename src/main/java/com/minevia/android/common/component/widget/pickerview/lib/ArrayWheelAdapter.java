/*
 * Wraps a list of wheel items for WheelView, which reads the count and asks for items by index;
 * the length argument is not stored.
 */
package com.minevia.android.common.component.widget.pickerview.lib;

import java.util.ArrayList;

/**
 * 列表数据的滚轮适配器
 */
public class ArrayWheelAdapter<T extends WheelItem>
{
    private ArrayList<T> items;

    /**
     * @param items  滚轮的数据，按引用保存
     * @param length 数据最多的项数（只是调用方的提示，不限制数据）
     */
    public ArrayWheelAdapter(ArrayList<T> items, int length)
    {
        this.items = items;
    }

    /**
     * 超出范围时返回null
     */
    public T getItem(int index)
    {
        // Any index outside 0..size-1 gives null instead of throwing.
        if (index >= 0 && index < items.size())
        {
            return items.get(index);
        }
        return null;
    }

    public int getItemsCount()
    {
        return items.size();
    }
}
