/*
 * Sends GET and POST requests through one lazily created AsyncHttpClient that keeps cookies in a
 * PersistentCookieStore and retries failed requests. Each request first sets a timestamped
 * appSecret header and a device-id header. It then adds the common app, user token, version and
 * device parameters to the given params before sending. The cookie store is built with the context
 * of the first call.
 */
package com.minevia.android.common.web;

import android.content.Context;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.UserSession;

public class AsyncWebClient
{
    private static AsyncHttpClient asyncClient = null;

    private static final int TIMEOUT_MS = 30000;

    private static final int MAX_RETRIES = 3;

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler resHandler)
    {
        // Calling getAsyncClient again is harmless: after the first call it returns the same
        // instance.
        getAsyncClient(context).addHeader("appSecret", buildAppSecret());
        getAsyncClient(context).addHeader("APPDEVICEID", AppUtils.getDeviceId(context));
        
        params = addCommonParams(context, params);
        Logger.d("DYJ", "request url: " + url);
        getAsyncClient(context).get(context, url, params, resHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler resHandler)
    {
        getAsyncClient(context).addHeader("appSecret", buildAppSecret());
        getAsyncClient(context).addHeader("APPDEVICEID", AppUtils.getDeviceId(context));
        
        params = addCommonParams(context, params);
        Logger.d("DYJ", "Post request url: " + url);
        getAsyncClient(context).post(context, url, params, resHandler);
    }

    private static String buildAppSecret()
    {
        long time = System.currentTimeMillis();
        String everyTimeToken = "YOUR_APP_ID" + time;
        String sign = "YOUR_APP_SIGN_KEY";
        // The secret joins id, timestamp and encrypted token with commas, so each request builds a
        // new value from the current time in milliseconds.
        String secret = "YOUR_APP_ID" + "," + time + "," + StringUtils.encrypt(everyTimeToken + sign);
        return secret;
    }

    private static RequestParams addCommonParams(Context context, RequestParams params)
    {
        // A null params gets a fresh object; otherwise the caller's object is changed in place and
        // returned.
        if (params == null)
        {
            params = new RequestParams();
        }
        params.put("app", "teacher_android");
        params.put("user_token", UserSession.getInstance().getUserToken());
        params.put("version_code", AppUtils.getAppVersionName(context));
        params.put("dayi_token", AppUtils.getDeviceId(context));
        return params;
    }

    private static AsyncHttpClient getAsyncClient(Context context)
    {
        // Built on first use; later calls ignore the context argument.
        if (asyncClient == null)
        {
            asyncClient = new AsyncHttpClient();
            asyncClient.setTimeout(TIMEOUT_MS);
            asyncClient.setMaxRetriesAndTimeout(MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                    context);
            asyncClient.setCookieStore(myCookieStore);
        }
        return asyncClient;
    }
}
