package im.dayi.app.android.manager.webapi;

import android.os.Handler;

import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.manager.event.PushQuestionEvent;
import im.dayi.app.android.model.QuestionModel;

class QuestionApi$14 extends CommonResponseHandler {
    final String val$refuseAll;
    final QuestionModel val$questionModel;
    final Handler val$handler;
    final int val$successMsg;
    final int val$failMsg;
    final QuestionApi this$0;

    QuestionApi$14(QuestionApi questionapi, String str, boolean flag,
                   String s, QuestionModel questionModel, Handler handler, int i, int j) {
        super(str, flag);
        this$0 = questionapi;
        val$refuseAll = s;
        val$questionModel = questionModel;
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
                if (val$refuseAll.equals("no")) {
                    val$questionModel.setCanClaim(false);
                    EventBus.getDefault()
                            .post(new PushQuestionEvent(2, val$questionModel));

                } else if (val$refuseAll.equals("yes")) {
                    EventBus.getDefault().post(new PushQuestionEvent(3));

                }
                this$0.sendMsgToHandler(val$handler, val$successMsg);
            } else {
                this$0.sendMsgToHandler(val$handler, val$failMsg, commonresponse.getMsg());
            }
        } else {
            this$0.sendMsgToHandler(val$handler, val$failMsg);
        }
    }
}
