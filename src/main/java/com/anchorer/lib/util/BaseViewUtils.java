/*
 * Static helpers that read the context's display metrics to convert dp to pixels and report the
 * screen size, plus a popup dismiss that accepts null.
 */
package com.anchorer.lib.util;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * 屏幕尺寸与弹出框工具类
 */
public class BaseViewUtils
{
	/**
	 * dp 转 px（四舍五入）
	 */
	public static int dp2px(Context context, float dp)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 3dp
		// at density 1.5 is 4.5, plus 0.5 gives 5.0, so 5 px rather than the truncated 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidthPixels(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightPixels(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 隐藏弹出框；为空或未显示时不做处理
	 */
	public static void dismissPopupWindow(PopupWindow popupWindow)
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
	}
}
