/*
 * Stand-in for the Umeng analytics SDK: no statistics are collected or sent, so every call does
 * nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent
{
    public static void onResume(Context context)
    {
    }

    public static void onPause(Context context)
    {
    }

    public static void reportError(Context context, String error)
    {
    }
}
