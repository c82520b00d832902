package im.dayi.app.android.manager.webapi;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.manager.data.QuestionProvider;
import im.dayi.app.library.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

class QuestionApi$2 extends CommonResponseHandler {
    final android.os.Handler val$handler;
    final int val$successMsg;
    final int val$failMsg;
    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$2(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, android.os.Handler handler, int i, int j) {
        super(str, flag);
        this$0 = questionapi;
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
                try {
                    JSONObject jsonobject = JSONUtil.toJSONObject(commonresponse.getData());
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("question", QuestionProvider.generateDetailQuestionModel(jsonobject));
                    boolean isSupplement = jsonobject.getIntValue("is_supplement") == 1;
                    map.put("isSupplement", isSupplement);
                    map.put("conversationList", QuestionProvider.generateQuestionConversationList(jsonobject));
                    map.put("evaluation", QuestionProvider.generateQuestionEvaluationModel(jsonobject));

                    this$0.sendMsgToHandler(val$handler, val$successMsg, map);
                    return;
                } catch (Exception exception) {
                    this$0.sendMsgToHandler(val$handler, val$failMsg);
                    return;
                }
            } else {
                this$0.sendMsgToHandler(val$handler, val$failMsg, commonresponse.getMsg());
                return;
            }
        } else {
            this$0.sendMsgToHandler(val$handler, val$failMsg);
            return;
        }
    }
}
