/*
 * Ignores both outcomes; errors still pass through BaseApi.resolveException with reporting turned
 * off.
 */
package com.minevia.android.common.web;

public class EmptyResponseHandler extends CommonResponseHandler
{
    public EmptyResponseHandler()
    {
        super("EmptyAction", false);
    }

    @Override
    public void onSuccess(CommonResponse response)
    {
    }

    @Override
    public void onFailure()
    {
    }
}
