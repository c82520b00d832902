/*
 * Stand-in for the Umeng share SDK's share service. No social platform app is present, so a post goes
 * nowhere but the log: it is done (200) when it names a platform and carries text or media, and fails
 * (40000) otherwise; the listener hears the outcome on the main thread. openShare shows the share
 * board with the configured platforms; picking one posts to it.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService
{
    private final SocializeEntity mEntity = new SocializeEntity();
    private final SocializeConfig mConfig = new SocializeConfig();
    private String mShareContent;
    private UMediaObject mShareMedia;
    private UMImage mShareImage;

    UMSocialService()
    {
    }

    public SocializeConfig getConfig()
    {
        return mConfig;
    }

    public void setShareContent(String content)
    {
        mShareContent = content;
    }

    public void setShareMedia(UMediaObject media)
    {
        mShareMedia = media;
    }

    public void setShareImage(UMImage image)
    {
        mShareImage = image;
    }

    public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener)
    {
        if (listener != null)
        {
            listener.onStart();
        }
        UMediaObject media = mShareMedia != null ? mShareMedia : mShareImage;
        final int statusCode = (platform != null && (!TextUtils.isEmpty(mShareContent) || media != null)) ? 200 : 40000;
        Log.d("UMSocial", "share to " + platform + " (" + statusCode + "): " + mShareContent + " " + media);
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(platform, statusCode, mEntity));
        }
    }

    public void openShare(final Activity activity, boolean forceLogin)
    {
        final SHARE_MEDIA[] platforms = mConfig.getPlatforms();
        String[] labels = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++)
        {
            labels[i] = platforms[i].getLabel();
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, (dialog, which) -> postShare(activity, platforms[which], null))
                .show();
    }
}
