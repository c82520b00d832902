/*
 * Asks the server to start a call for one lesson. It posts the lesson id with the shared base
 * request parameters and shows a progress dialog until the request ends. The outcome is then shown
 * as a toast.
 */
package im.dayi.app.android.module.orders.im;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class LessonCall {
    public static void call(final Context context, int lesson_id) {
        final RequestParams params = BaseApi.generateRequestParams();

        // The id goes as a string form field.
        params.put("lesson_id", lesson_id + "");

        CustomProgressDialog.showProgressDialog(context, false, "正在请求");

        ApiRequest.post("http://t.tutor-app.example/api/app/teacher/lesson_call/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomProgressDialog.hideProgressDialog();

                // A missing or empty body counts as failure. Otherwise the server's msg field is
                // shown whatever retcode is, and a body that is not valid JSON shows the fixed
                // failure text.
                if (responseBody != null && responseBody.length > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        if (jsonObject.optInt("retcode") == 1) {
                            ToastUtil.show(jsonObject.optString("msg"));
                        }
                        else {
                            ToastUtil.show(jsonObject.optString("msg"));
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.show("拨打失败");
                    }
                }
                else {
                    ToastUtil.show("拨打失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog is hidden in both callbacks, so it never outlives the request.
                CustomProgressDialog.hideProgressDialog();
                ToastUtil.show("拨打失败");
            }
        });
    }
}
