package im.dayi.app.android.manager.webapi;

import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.library.util.JSONUtil;

class QuestionApi$3 extends CommonResponseHandler {
    final QuestionApi this$0;

    QuestionApi$3(QuestionApi questionapi, String s, boolean flag) {
        super(s, flag);
        this$0 = questionapi;
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess(CommonResponse commonresponse) {
        if (commonresponse != null && commonresponse.isSucceed()) {
            Logger.d("DYJ", (new StringBuilder()).append("PushQuestionDetail Result: ").append(commonresponse).toString());
            try {
                JSONObject jsonobject = JSONUtil.toJSONObject(commonresponse.getData());
                QuestionModel questionmodel = QuestionModel.generateQuestion(jsonobject);
                EventBus.getDefault()
                        .post(new PushQuestionEvent(2, questionmodel));
            } catch (Exception exception) {
                return;
            }
        }
    }
}
