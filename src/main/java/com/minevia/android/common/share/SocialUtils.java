/*
 * Turns a ShareModel into the Umeng media object for one target platform, and provides the Umeng
 * social service looked up by a fixed descriptor. Every share is an image taken from the model's
 * image URL.
 */
package com.minevia.android.common.share;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

import im.dayi.app.android.model.ShareModel;

/**
 * 友盟分享组件及分享内容的生成。
 */
public class SocialUtils {
    private static final String SOCIAL_DESCRIPTOR = "com.umeng.share";

    public static UMSocialService createSocialComponent(Activity activity) {
        return UMServiceFactory.getUMSocialService(SOCIAL_DESCRIPTOR);
    }

    /**
     * 微信、朋友圈、QQ 分享为带标题和链接的图文卡片；新浪微博的链接已写在正文中，只带图片。
     */
    public static UMediaObject generateShareMedia(SHARE_MEDIA platform, Activity activity, ShareModel shareModel) {
        // The image is built the same way for every platform; the only difference between
        // platforms is the branch below.
        UMImage media = generateUMImage(activity, shareModel);
        // Only platforms other than Sina get the title and the target link attached to the image.
        if (platform != SHARE_MEDIA.SINA) {
            media.setTitle(shareModel.getTitle());
            media.setTargetUrl(shareModel.getTargetUrl());
        }
        return media;
    }

    public static UMImage generateUMImage(Activity activity, ShareModel shareModel) {
        return new UMImage(activity, shareModel.getImageUrl());
    }
}
