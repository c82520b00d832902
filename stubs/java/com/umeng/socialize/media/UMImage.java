/*
 * Stand-in for the Umeng share SDK's image media: an image by url, with the title and link a share
 * card shows.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject
{
    private final String imageUrl;
    private String title;
    private String targetUrl;

    public UMImage(Context context, String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl)
    {
        this.targetUrl = targetUrl;
    }

    @Override
    public String toString()
    {
        return "UMImage[" + title + ", " + targetUrl + ", " + imageUrl + "]";
    }
}
