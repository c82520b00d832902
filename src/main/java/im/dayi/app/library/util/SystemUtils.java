/*
 * Gives the app's version name by delegating to AppUtils.getAppVersionName.
 */
package im.dayi.app.library.util;

import android.content.Context;

import com.minevia.android.common.util.AppUtils;

/**
 * <pre>
 * Description: 系统信息工具类
 * </pre>
 */
public class SystemUtils
{
	public static String getAppVersionName(Context context)
	{
		return AppUtils.getAppVersionName(context);
	}
}
