/*
 * Stand-in for the Umeng share SDK's platform list (the platforms the app shares to).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA
{
    WEIXIN("微信"),
    WEIXIN_CIRCLE("微信朋友圈"),
    SINA("新浪微博"),
    QQ("QQ");

    private final String label;

    SHARE_MEDIA(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }
}
