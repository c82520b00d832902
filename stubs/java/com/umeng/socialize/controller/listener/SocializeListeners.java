/*
 * Stand-in for the Umeng share SDK's listeners: a share post reports its start and its outcome
 * (status code 200 when done).
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners
{
    public interface SnsPostListener
    {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int statusCode, SocializeEntity entity);
    }
}
