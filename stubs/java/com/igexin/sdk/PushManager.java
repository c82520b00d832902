/*
 * Stand-in for the Getui push SDK: initialize gives the device a client id (made once, then kept) and
 * hands it to the app's push receiver as the SDK does, by a broadcast with the extras action=10002
 * and clientid. The app's manifest registers its receiver for ACTION.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager
{
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance()
    {
        return sInstance;
    }

    public void initialize(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null)
        {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).apply();
        }
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }
}
