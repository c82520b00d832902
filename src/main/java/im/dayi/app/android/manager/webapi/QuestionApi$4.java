package im.dayi.app.android.manager.webapi;

import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.model.QuestionModel;

class QuestionApi$4 extends CommonResponseHandler {

    final QuestionModel val$questionModel;

    final android.os.Handler val$handler;

    final int val$successMsg;

    final int val$failMsg;

    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$4(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, QuestionModel questionmodel, android.os.Handler handler, int i, int j) {
        super(str, flag);
        this$0 = questionapi;
        val$questionModel = questionmodel;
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
                    val$questionModel.setCanRefuseAppoint(false);
                    val$questionModel.setCanClaim(false);
                    EventBus.getDefault()
                            .post(new PushQuestionEvent(2, val$questionModel));
                    this$0.sendMsgToHandler(val$handler, val$successMsg);
                } catch (Exception exception) {
                    this$0.sendMsgToHandler(val$handler, val$failMsg);
                }
            } else {
                this$0.sendMsgToHandler(val$handler, val$failMsg, commonresponse.getMsg());
            }
        } else {
            this$0.sendMsgToHandler(val$handler, val$failMsg);
        }
    }
}
