package im.dayi.app.library.util;

import android.content.Context;
import android.widget.Toast;

/**
 * <pre>
 * Description: Toast工具类
 * </pre>
 */

public class ToastUtil
{
	/**
	 * Set only by init; show reads it, so init must run first.
	 */
	private static Context sAppContext;
	private static Toast sToast;
	
	/**
	 * <pre>
	 * Description: 初始化ToastUtil
	 * Other: 必须在调用show之前调用
	 * </pre>
	 */
	public static void init(Context appContext)
	{
		// Held in a static field for the process lifetime, so pass the application context.
		sAppContext = appContext;
	}
	
	/**
	 * <pre>
	 * Description: 文本
	 * </pre>
	 * @param stringText 文本
	 * @param toastDuration Toast显示时长
	 */
	public static void show(String stringText, int toastDuration)
	{
		if (sToast != null)
		{
			// Cancel the previous toast so rapid calls replace it instead of queueing.
			sToast.cancel();
		}
		
		sToast = Toast.makeText(sAppContext, stringText, toastDuration);
		sToast.show();
	}
	
	/**
	 * <pre>
	 * Description: 文本（短时显示）
	 * </pre>
	 * @param stringText 文本
	 */
	public static void show(String stringText)
	{
		show(stringText, Toast.LENGTH_SHORT);
	}
	
	/**
	 * <pre>
	 * Description: 字符串资源
	 * </pre>
	 * @param stringID 字符串资源
	 * @param toastDuration Toast显示时长
	 */
	public static void show(int stringID, int toastDuration)
	{
		if (sToast != null)
		{
			sToast.cancel();
		}
		
		sToast = Toast.makeText(sAppContext, stringID, toastDuration);
		sToast.show();
	}
	
	/**
	 * <pre>
	 * Description: 字符串资源（短时显示）
	 * </pre>
	 * @param stringID 字符串资源
	 */
	public static void show(int stringID)
	{
		show(stringID, Toast.LENGTH_SHORT);
	}
}
