/*
 * Builds a crash report from a Throwable plus app and device details, and posts it to the
 * error-report endpoint. The report is fire-and-forget: EmptyResponseHandler receives the reply,
 * and the caller is never notified.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.DeviceUtil;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.EmptyResponseHandler;

public class ErrorReportApi extends BaseApi {
    public ErrorReportApi(Context context) {
        super(context);
    }

    public void reportError(Throwable ex) {
        PackageInfo packageInfo = DeviceUtil.getPackageInfo(mContext);
        long userId = UserSession.getInstance().getUserId();
        // Version is formatted as name followed by code in parentheses, e.g. versionName "1.2" and
        // versionCode 12 give "1.2(12)".
        String appVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        // Only the OS release string is URL-encoded; the model and RAM values are sent as they
        // are.
        String osVersion = Uri.encode(android.os.Build.VERSION.RELEASE);
        String machine = android.os.Build.MODEL;
        String ram = DeviceUtil.getTotalMemory();
        StringBuffer sb = new StringBuffer();
        // The log text is a user id line, then the exception message, then one line per stack
        // frame of ex itself.
        sb.append("userId:" + userId + "\n");
        sb.append("Exception:" + ex.getMessage() + "\n");

        StackTraceElement[] elements = ex.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i].toString() + "\n");
        }
        String errorLog = sb.toString();

        RequestParams params = new RequestParams();
        params.put("category", 1);
        params.put("appVersion", appVersion);
        params.put("osType", "Android");
        params.put("osVersion", osVersion);
        params.put("machine", machine);
        params.put("ram", ram);
        params.put("errorLog", errorLog);

        String requestUrl = "http://api.example/api/app/errreport";
        AsyncWebClient.post(mContext, requestUrl, params, new EmptyResponseHandler());
    }
}
