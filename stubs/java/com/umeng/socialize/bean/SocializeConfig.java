/*
 * Stand-in for the Umeng share SDK's configuration: the platforms the share board offers. No platform
 * signs in through SSO here, so no handler answers an activity result.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig
{
    private SHARE_MEDIA[] platforms = SHARE_MEDIA.values();

    public void setPlatforms(SHARE_MEDIA... platforms)
    {
        this.platforms = platforms;
    }

    public SHARE_MEDIA[] getPlatforms()
    {
        return platforms;
    }

    public UMSsoHandler getSsoHandler(int requestCode)
    {
        return null;
    }
}
