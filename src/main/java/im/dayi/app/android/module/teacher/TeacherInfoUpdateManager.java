/*
 * Posts a change of the teacher's info with category added to the caller's params, keeping a
 * non-cancelable progress dialog up until the answer arrives. The listener gets onSuccess with the
 * raw text only when the body parses as JSON with retcode 1. A body that does not parse, another
 * retcode or a network failure shows a toast and calls onFailure instead.
 */
package im.dayi.app.android.module.teacher;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.apache.http.Header;

/**
 * Sends a change of the teacher's normal info (the same request as UserApi.modifyInfo) for the
 * older profile screen, and tells the listener the outcome.
 */
public class TeacherInfoUpdateManager {

    /**
     * Both callbacks run after the progress dialog has been hidden.
     */
    public interface UpdateListener {
        void onSuccess(String result);

        void onFailure();
    }

    /**
     * params must already hold the common request fields (BaseApi.generateRequestParams). On
     * success the listener gets the raw answer.
     */
    public static void changeNormal(Context context, int category, RequestParams params, final UpdateListener listener) {
        // put() writes into the caller's params object, which therefore carries the category
        // afterwards.
        params.put("category", category);
        CustomProgressDialog.showProgressDialog(context, false, "正在提交");
        ApiRequest.post(context, "http://t.tutor.example/api/app/teacher/change_normal_info/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomProgressDialog.hideProgressDialog();
                String result = new String(responseBody);
                Logger.d("DYJ", "ChangeNormal Result: " + result);
                JSONObject json = null;
                // A body that does not parse leaves json null, which the check below treats as a
                // failure with the generic text.
                try {
                    json = JSONObject.parseObject(result);
                } catch (Exception e) {
                    Logger.e("DYJ", "ChangeNormal Parse Exception", e);
                }
                // A missing retcode reads as 0 through getIntValue, so it fails too.
                if (json != null && json.getIntValue("retcode") == 1) {
                    listener.onSuccess(result);
                } else {
                    String msg = json == null ? null : json.getString("msg");
                    ToastUtil.show(TextUtils.isEmpty(msg) ? "修改失败" : "修改失败：" + msg);
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomProgressDialog.hideProgressDialog();
                // Transport failures and error statuses end here, with no server message to show.
                ToastUtil.show("请求失败");
                listener.onFailure();
            }
        });
    }
}
