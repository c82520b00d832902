/*
 * Fetches the teacher home screen data with a GET that has no parameters. fastjson maps the
 * response data onto a HomeModel, which is sent to the caller's Handler with successMsg. Any
 * failure sends failMsg: a server-declared failure adds the server message, and a parsing
 * exception is also reported through resolveException.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.model.HomeModel;

public class HomeApi extends BaseApi {


    public HomeApi(Context context) {
        super(context);
    }

    /**
     * download home data
     */
    public void getHome(final Handler handler, final int successMsg, final int failMsg) {
        // Loads the home data asynchronously; the caller learns the result only through the
        // Handler messages.
        String apiUrl = "http://api.example/api/app/teacher/index2/";
        CommonResponseHandler jsonResponseHandler = new CommonResponseHandler("getHome", false) {

            @Override
            public void onSuccess(CommonResponse response) {
                if (response != null) {
                    if (response.isSucceed()) {
                        try {
                            // parseObject fills HomeModel fields by matching JSON keys. Malformed
                            // data throws into the catch below, which sends failMsg and reports
                            // the error under the label "refreshHome".
                            HomeModel succssModel = JSONObject.parseObject(response.getData(), HomeModel.class);
                            sendMsgToHandler(handler, successMsg, succssModel);
                        } catch (Exception ex) {
                            sendMsgToHandler(handler, failMsg);
                            BaseApi.resolveException(ex, this.getRequestURI().toString(), "refreshHome", false);
                        }
                    } else {
                        sendMsgToHandler(handler, failMsg, response.getMsg());
                    }
                } else {
                    sendMsgToHandler(handler, failMsg);
                }
            }

            @Override
            public void onFailure() {
                sendMsgToHandler(handler, failMsg);
            }
        };
        // Passing null params sends the request with no query parameters.
        AsyncWebClient.get(mContext, apiUrl, null, jsonResponseHandler);
    }

}
