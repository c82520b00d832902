/*
 * Sends every navigation in a WebView through one check: URLs SchemeHelper accepts go to
 * SchemeActivity with the hosting activity, then run any page-supplied JavaScript callback; other
 * URLs load in the same WebView.
 */
package im.dayi.app.android.module.web;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.dayi.app.android.module.general.scheme.SchemeActivity;
import im.dayi.app.android.module.general.scheme.SchemeHelper;

public class CustomWebViewClient extends WebViewClient {

	private Activity mContext;
	
	public CustomWebViewClient(Activity context) {
		mContext = context;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (SchemeHelper.isAvailableScheme(url)) {
                SchemeActivity.loadScheme(mContext, url);
            // Let the page know the scheme was handled, if it asked for a callback
            String callbackMethod = SchemeHelper.getCallbackMethod(url);
            if (!TextUtils.isEmpty(callbackMethod)) {
                view.loadUrl("javascript:" + callbackMethod);
            }
        } else {
            view.loadUrl(url);
        }
        // Returning true means the client handled the URL itself, so the WebView does not also
        // load it.
        return true;
    }
	
}
