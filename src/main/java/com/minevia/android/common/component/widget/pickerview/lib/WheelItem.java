package com.minevia.android.common.component.widget.pickerview.lib;

/**
 * 滚轮上的一项
 */
public interface WheelItem
{
    /**
     * 滚轮上显示的文字
     */
    String wheelItemText();
}
