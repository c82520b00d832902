/*
 * Stand-in for the Umeng share SDK's SSO handler: takes the activity result of a platform sign-in.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler
{
    public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
