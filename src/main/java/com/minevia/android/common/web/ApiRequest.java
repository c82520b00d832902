/*
 * Static helpers that send GET and POST requests through one shared AsyncHttpClient with a
 * 20-second timeout. Before each request they set the appSecret header from a new call to
 * BaseApi.setupRequestionToken. Because the client and its headers are shared, the header set by
 * one call applies to every request the client sends until the next call sets it again.
 */
package com.minevia.android.common.web;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.dayi.app.android.manager.webapi.BaseApi;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 说明: 用于请求接口的httpclient
 */
public class ApiRequest
{
    private static final int TIMEOUT_MS = 20000;

    /**
     * Created once when the class loads; the static block sets its timeout before any method here
     * can run.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static 
    {
        client.setTimeout(TIMEOUT_MS);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        // A null params selects the overload without parameters instead of passing null through.
        if (params == null)
            client.post(url, responseHandler);
        else
            client.post(url, params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        client.post(context, url, params, responseHandler);
    }

    public static void post(Context context, String url, Header[] headers, HttpEntity entity,
            AsyncHttpResponseHandler handler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        client.post(context, url, headers, entity, null, handler);
    }

    public static void post(Context context, String url, Header[] headers, RequestParams params,
            AsyncHttpResponseHandler handler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        client.post(context, url, headers, params, null, handler);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        if (params == null)
            client.get(url, responseHandler);
        else
            client.get(url, params, responseHandler);
    }

    /**
     * Instance method: callers need an ApiRequest object, though it uses the same shared static
     * client.
     */
    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        client.get(context, url, params, responseHandler);
    }

    public static void get(Context context, String url, Header[] headers, RequestParams params,
            AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        client.get(context, url, headers, params, responseHandler);
    }

    public static void get(Context context, String url, Header[] headers, AsyncHttpResponseHandler responseHandler)
    {
        client.addHeader("appSecret", BaseApi.setupRequestionToken());
        // Passes null params, so the request carries only the URL and the given headers.
        client.get(context, url, headers, null, responseHandler);
    }
}
