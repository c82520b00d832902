/*
 * Tracks activities in a static stack. currentActivity reads the newest, finishActivity removes
 * one and finishes it unless it is already finishing, and appExit finishes them newest first
 * before killing the process.
 */
package im.dayi.app.library.util;

import android.app.Activity;

import java.util.Stack;

/**
 * <pre>
 * Description: Activity栈管理：基类在 onCreate 时加入，onDestroy 时移除
 * </pre>
 */
public class AppManager
{
	private static Stack<Activity> sActivityStack = new Stack<Activity>();
	private static AppManager sInstance = new AppManager();

	public static AppManager getAppManager()
	{
		return sInstance;
	}

	public void addActivity(Activity activity)
	{
		// There is no duplicate check, and each remove call drops only one entry.
		sActivityStack.add(activity);
	}

	/**
	 * 当前（最后加入的）Activity，栈为空时返回 null
	 */
	public Activity currentActivity()
	{
		return sActivityStack.isEmpty() ? null : sActivityStack.lastElement();
	}

	/**
	 * 移出栈并结束该Activity
	 */
	public void finishActivity(Activity activity)
	{
		if (activity != null)
		{
			sActivityStack.remove(activity);
			if (!activity.isFinishing())
			{
				activity.finish();
			}
		}
	}

	/**
	 * 结束所有Activity并退出进程
	 */
	public void appExit()
	{
		while (!sActivityStack.isEmpty())
		{
			// Each pass removes one entry through finishActivity, so the loop ends even when
			// entries repeat.
			finishActivity(sActivityStack.lastElement());
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
