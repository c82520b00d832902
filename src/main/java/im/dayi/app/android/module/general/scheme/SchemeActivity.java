/*
 * Turns a custom-scheme link such as "dyques:{...}" into navigation. loadScheme wraps the link in
 * an Intent to this activity, and onCreate URL-decodes it and parses the JSON after the scheme. It
 * then opens the matching question, student or web screen and finishes itself.
 */
package im.dayi.app.android.module.general.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;

import im.dayi.app.android.base.BaseActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.android.module.web.WebActivity;
import im.dayi.app.library.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SchemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The link arrives as the Intent data set by loadScheme or by an external caller.
        Uri uri = getIntent().getData();
        String scheme = uri.getScheme();
        Logger.d("DYJ", "SchemeActivity:: Scheme -- " + scheme);
        if(TextUtils.isEmpty(scheme)) {
            Logger.e("DYJ", "SchemeActivity Scheme Null Exception");
            finish();
            return;
        }
        String uriString = uri.toString();
        try {

           // Decoding turns a percent-encoded payload such as "%7B%22Qid%22%3A12%7D" into
           // {"Qid":12}. If decoding throws, the raw string is used.
           uriString = URLDecoder.decode(uriString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("DYJ", "SchemeActivity UnsupportedEncodingException", e);
        }
        // The JSON payload follows the "scheme:" prefix
        String dataString = uriString.substring(scheme.length() + 1);
        Logger.d("DYJ", "SchemeActivity:: uriString -- " + uriString);
        Logger.d("DYJ", "SchemeActivity:: dataString -- " + dataString);

        JSONObject json;
        try {
            // A parse exception and a null result both end the activity without opening anything.
            json = JSONUtil.toJSONObject(dataString);
        } catch (Exception e) {
            Logger.e("DYJ", "SchemeActivity Json Eception", e);
            finish();
            return;
        }
        if(json == null) {
            Logger.e("DYJ", "SchemeActivity Json Null Exception");
            finish();
            return;
        }

        // Only the question, student and web schemes open a screen. Any other scheme, including
        // dylogin and dyshare, falls to default and the activity just finishes.
        switch (scheme) {
            case SchemeHelper.SCHEME_QUESTION_DETAIL:
                startQuestionDetailActivity(json);
                break;
            case SchemeHelper.SCHEME_STUDENT_DETAIL:
                startStudentDetailActivity(json);
                break;
            case SchemeHelper.SCHEME_WEB:
                startWebActivity(json);
                break;
            default:
                break;
        }
        // Finishing right after starting the target keeps this screen out of the back stack.
        finish();
    }

    private void startQuestionDetailActivity(JSONObject json) {
        // Qid is read as a long and narrowed to int. With fastjson a missing key gives 0, and a
        // missing Qtoken gives null.
        int qid = (int) json.getLongValue("Qid");
        String token = json.getString("Qtoken");

        QuestionDetailActivity.gotoActivity(this, qid, token, QuestionDetailActivity.ENTRY_DETAIL);
    }

    private void startStudentDetailActivity(JSONObject json) {
        long sid = json.getLongValue("Sid");

        StudentInfoActivity.gotoStudentInfoActivity(this, sid);
    }

    private void startWebActivity(JSONObject json) {
        String shareUrl = json.getString("Url");
        String title = json.getString("Title");

        WebActivity.gotoWebActivity(this, title, shareUrl);
    }

    /**
     * A null context returns silently with no navigation.
     */
    public static void loadScheme(Activity context, String schemeUrl) {

        if(context == null) {
            return;
        }

        Intent intent = new Intent(context, SchemeActivity.class);
        intent.setData(Uri.parse(schemeUrl));
        context.startActivity(intent);
    }
}
