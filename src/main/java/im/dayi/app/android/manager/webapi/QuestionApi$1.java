package im.dayi.app.android.manager.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

class QuestionApi$1 extends CommonResponseHandler {

    final com.minevia.android.common.util.Preferences val$prefs;

    final android.os.Handler val$handler;

    final int val$successMsg;

    final int val$failMsg;

    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$1(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, com.minevia.android.common.util.Preferences preferences, android.os.Handler handler, int i, int j) {
        super(str, flag);
        this$0 = questionapi;
        val$prefs = preferences;
        val$handler = handler;
        val$successMsg = i;
        val$failMsg = j;
    }

    @Override
    public void onFailure() {
        this$0.sendMsgToHandler(val$handler, val$failMsg);
    }

    @Override
    public void onSuccess(CommonResponse commonresponse) {
        if (commonresponse != null) {
            if (commonresponse.isSucceed()) {
                JSONObject jsonobject;
                try {
                    jsonobject = JSONUtil.toJSONObject(commonresponse.getData());

                    int i = jsonobject.getIntValue("answer_mode");
                    val$prefs.set((new StringBuilder()).append("pref_push_question_switch").append(BaseApi.mUserUtils.getUserId()).toString(), i == 1);

                    List<QuestionModel> list = new ArrayList<QuestionModel>();
                    JSONArray jsonarray = jsonobject.getJSONArray("questions");
                    for (int j = 0; j < jsonarray.size(); j++) {
                        list.add(QuestionModel.generateQuestion(jsonarray.getJSONObject(j)));
                    }
                    this$0.sendMsgToHandler(val$handler, val$successMsg, list);

                } catch (Exception exception) {
                    this$0.sendMsgToHandler(val$handler, val$failMsg);
                    return;
                }

                try {
                    JSONObject jsonobject1 = jsonobject.getJSONObject("invalid_reason_dict");
                    val$prefs.set("pref_invalid_reason", JSONUtil.toJSONString(jsonobject1));

                    JSONArray jsonarray1 = jsonobject.getJSONArray("cancel_appointment_reasons");
                    val$prefs.set("pref_refuse_reason", JSONUtil.toJSONString(jsonarray1));
                } catch (Exception exception1) { }

            } else {
                this$0.sendMsgToHandler(val$handler, val$failMsg, commonresponse.getMsg());
            }
        } else {
            this$0.sendMsgToHandler(val$handler, val$failMsg);
        }
    }
}
