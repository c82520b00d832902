/*
 * Stand-in for the Umeng share SDK's WeChat callback activity (shipped under the obfuscated name
 * com.umeng.socialize.b.d.a; the app's wxapi.WXEntryActivity extends it). No WeChat app calls back
 * here, so it has nothing to hand on and closes.
 */
package com.umeng.socialize.b.d;

import android.app.Activity;
import android.os.Bundle;

public class a extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
