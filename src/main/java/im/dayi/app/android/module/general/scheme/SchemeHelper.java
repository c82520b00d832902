/*
 * Checks and parses the custom-scheme links that SchemeActivity handles. Each link is a scheme
 * name, a colon and a JSON object. Unlike SchemeActivity, these helpers take the text after
 * "scheme:" as it is, without URL-decoding.
 */
package im.dayi.app.android.module.general.scheme;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import im.dayi.app.library.util.JSONUtil;

public class SchemeHelper {

    public static final String SCHEME_QUESTION_DETAIL = "dyques";
    public static final String SCHEME_STUDENT_DETAIL = "dystudent";
    public static final String SCHEME_WEB = "dywebpage";
    public static final String SCHEME_LOGIN = "dylogin";
    public static final String SCHEME_SHARE = "dyshare";

    /**
     * The match is a case-sensitive prefix that includes the colon. So "dyques:{}" passes, while
     * "dyquestion:{}" and a bare "dyques" fail.
     */
    public static boolean isAvailableScheme(String url) {
        return !TextUtils.isEmpty(url) &&
                (url.startsWith(SCHEME_WEB + ":")
                        || url.startsWith(SCHEME_QUESTION_DETAIL + ":")
                        || url.startsWith(SCHEME_STUDENT_DETAIL + ":")
                        || url.startsWith(SCHEME_LOGIN + ":")
                        || url.startsWith(SCHEME_SHARE + ":"));
    }

    public static boolean isShareScheme(String url) {
        return TextUtils.isEmpty(url) ? false : url.startsWith(SCHEME_SHARE + ":");
    }

    /**
     * Returns "" when there is no scheme, when parsing throws, or when NeedCallBack is missing or
     * false. If NeedCallBack is true, it returns whatever CallBackMethod holds.
     */
    public static String getCallbackMethod(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if(!TextUtils.isEmpty(scheme)) {
            // With "dyshare:{...}" the scheme has 7 characters, so the substring starts at index
            // 8, just past the colon.
            String dataString = url.substring(scheme.length() + 1);
            try {
                JSONObject json = JSONUtil.toJSONObject(dataString);
                boolean isNeedCallback = json.getBooleanValue("NeedCallBack");
                if(isNeedCallback) {
                    return json.getString("CallBackMethod");
                }
            } catch (Exception e) {}
        }
        return "";
    }

    /**
     * When there is no scheme or parsing throws, it falls back to a new empty JSONObject instead
     * of propagating the error.
     */
    public static JSONObject getJsonData(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if(!TextUtils.isEmpty(scheme)) {
            String dataString = url.substring(scheme.length() + 1);
            try {
                return JSONUtil.toJSONObject(dataString);
            } catch (Exception e) {}
        }
        return new JSONObject();
    }
}
