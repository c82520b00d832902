/*
 * Blocking counterpart of AsyncWebClient: it adds the same appSecret and device headers and common
 * parameters. Requests run on one lazily created SyncHttpClient, which runs each request on the
 * calling thread and returns after the handler has been called. Calls must therefore be made off
 * the main thread, since Android forbids network access there. This client keeps no cookie store,
 * and its post does not log the URL.
 */
package com.minevia.android.common.web;

import android.content.Context;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.UserSession;

public class SyncWebClient
{
    private static SyncHttpClient syncClient = null;

    private static final int TIMEOUT_MS = 30000;

    private static final int MAX_RETRIES = 3;

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler resHandler)
    {
        // The headers are set on the shared client, so they carry over to the next request until
        // overwritten.
        getSyncClient().addHeader("appSecret", buildAppSecret());
        getSyncClient().addHeader("APPDEVICEID", AppUtils.getDeviceId(context));
        params = addCommonParams(context, params);
        Logger.d("DYJ", "request url: " + url);
        getSyncClient().get(context, url, params, resHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler resHandler)
    {
        getSyncClient().addHeader("appSecret", buildAppSecret());
        getSyncClient().addHeader("APPDEVICEID", AppUtils.getDeviceId(context));
        params = addCommonParams(context, params);
        getSyncClient().post(context, url, params, resHandler);
    }

    private static String buildAppSecret()
    {
        long time = System.currentTimeMillis();
        String everyTimeToken = "YOUR_APP_ID" + time;
        String sign = "YOUR_APP_SIGN_KEY";
        // Built the same way as in AsyncWebClient from the current time in milliseconds, so each
        // call yields a new value.
        String secret = "YOUR_APP_ID" + "," + time + "," + StringUtils.encrypt(everyTimeToken + sign);
        return secret;
    }

    private static RequestParams addCommonParams(Context context, RequestParams params)
    {
        if (params == null)
        {
            params = new RequestParams();
        }
        // These keys overwrite any values the caller supplied under the same names.
        params.put("app", "teacher_android");
        params.put("user_token", UserSession.getInstance().getUserToken());
        params.put("version_code", AppUtils.getAppVersionName(context));
        params.put("dayi_token", AppUtils.getDeviceId(context));
        return params;
    }

    private static SyncHttpClient getSyncClient()
    {
        // Created on first use; it takes no context because no cookie store is attached.
        if (syncClient == null)
        {
            syncClient = new SyncHttpClient();
            syncClient.setTimeout(TIMEOUT_MS);
            // Up to three retries, with the library's default pause between them.
            syncClient.setMaxRetriesAndTimeout(MAX_RETRIES, SyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        }
        return syncClient;
    }
}
