/*
 * Adapts a text HTTP response handler to two callbacks. The body is parsed into a CommonResponse
 * and passed to onSuccess(CommonResponse). HTTP failures and parse failures go to
 * BaseApi.resolveException with the action name and report flag, then to the no-argument
 * onFailure.
 */
package com.minevia.android.common.web;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

import im.dayi.app.android.manager.webapi.BaseApi;

import org.apache.http.Header;

public abstract class CommonResponseHandler extends TextHttpResponseHandler
{
    private String actionName;
    /**
     * Forwarded with actionName to BaseApi.resolveException on every error.
     */
    private boolean needReport = false;
    
    public CommonResponseHandler(String actionName, boolean needReport)
    {
        this.actionName = actionName;
        this.needReport = needReport;
    }
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString)
    {
        // A parse failure, or any exception thrown from onSuccess(response), lands here. On a parse
        // failure onFailure() is called; if onSuccess(response) was already reached it is not.
        boolean delivered = false;
        try
        {
            CommonResponse response = JSONObject.parseObject(responseString, CommonResponse.class);
            delivered = true;
            onSuccess(response);
        }
        catch (Throwable e)
        {
            BaseApi.resolveException(e, getRequestURI().toString(), actionName, needReport);
            if (!delivered)
            {
                onFailure();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
    {
        // An HTTP error status also ends here even when it has a body, so subclasses see only the
        // no-argument onFailure.
        BaseApi.resolveException(throwable, getRequestURI().toString(), actionName, needReport);
        onFailure();
    }

    public abstract void onFailure();
    
    public abstract void onSuccess(CommonResponse response);
}
