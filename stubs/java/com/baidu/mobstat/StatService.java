/*
 * Stand-in for the Baidu mobile statistics SDK: no statistics are collected or sent, so every call
 * does nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService
{
    public static void onResume(Context context)
    {
    }

    public static void onPause(Context context)
    {
    }
}
