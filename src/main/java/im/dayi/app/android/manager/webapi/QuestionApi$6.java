package im.dayi.app.android.manager.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.library.util.JSONUtil;

class QuestionApi$6 extends CommonResponseHandler {

    final com.minevia.android.common.util.Preferences val$prefs;

    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$6(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, com.minevia.android.common.util.Preferences preferences) {
        super(str, flag);
        this$0 = questionapi;
        val$prefs = preferences;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess(CommonResponse commonresponse) {
        if (commonresponse != null && commonresponse.isSucceed()) {
            try {
                JSONObject jsonobject = JSONUtil.toJSONObject(commonresponse.getData());

                boolean flag = jsonobject.getIntValue("need_update") == 1;
                if (flag) {
                    JSONArray jsonarray = jsonobject.getJSONArray("kps");
                    if (!JSONUtil.isEmpty(jsonarray)) {
                        val$prefs.set("pref_kps", jsonarray.toString());
                    }

                    String s = jsonobject.getString("latest_version");
                    val$prefs.set("pref_kp_version", s);
                }
            } catch (Exception exception) {
            }
        }
    }
}
