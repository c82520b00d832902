/*
 * Wraps android.util.Log debug and error calls behind one static switch that starts enabled; once
 * disableLogging() runs, every later call through this class is dropped, and no method here turns
 * it back on.
 */
package com.anchorer.lib.util;

import android.util.Log;

/**
 * 日志工具类：disableLogging 之后不再输出
 */
public class Logger
{
	private static boolean sEnabled = true;

	public static void disableLogging()
	{
		sEnabled = false;
	}

	public static void d(String tag, String msg)
	{
		if (sEnabled)
		{
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (sEnabled)
		{
			Log.d(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg)
	{
		if (sEnabled)
		{
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (sEnabled)
		{
			Log.e(tag, msg, tr);
		}
	}
}
