package im.dayi.app.android.manager.webapi;

import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

class QuestionApi$10 extends CommonResponseHandler {

    final android.os.Handler val$handler;
    final int val$successMsg;
    final int val$failMsg;
    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$10(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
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
        this$0.resolveNormalReturnResult(commonresponse, val$handler, val$successMsg, val$failMsg);
    }
}
