/*
 * Base activity that creates a UMSocialService in onCreate and hands activity results to that
 * service's sign-on handler, so login or share flows can return here.
 */
package im.dayi.app.android.base;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.minevia.android.common.share.SocialUtils;

/**
 * BaseSherlockActionbarActivity with social function.
 * <p>
 * If you want to use the social function, please extend this class instead of
 * {@link BaseSherlockActionbarActivity}.
 * </p>
 */
public class BaseSocialActivity extends BaseSherlockActionbarActivity {

    protected UMSocialService mSocialService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only when not already set, so a subclass that assigns the service before
        // super.onCreate keeps its own.
        if (mSocialService == null) {
            mSocialService = SocialUtils.createSocialComponent(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSocialService != null) {
            // The request code picks the handler; codes with no handler are left to the
            // superclass.
            UMSsoHandler ssoHandler = mSocialService.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

}
