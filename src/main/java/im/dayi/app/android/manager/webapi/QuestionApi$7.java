package im.dayi.app.android.manager.webapi;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

class QuestionApi$7 extends CommonResponseHandler {

    final android.os.Handler val$handler;

    final int val$successMsg;

    final int val$failMsg;

    final int val$specialFailMsg;

    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$7(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, android.os.Handler handler, int i, int j, int k) {
        super(str, flag);
        this$0 = questionapi;
        val$handler = handler;
        val$successMsg = i;
        val$failMsg = j;
        val$specialFailMsg = k;
    }

    @Override
    public void onFailure() {
        this$0.sendMsgToHandler(val$handler, val$failMsg);
    }

    @Override
    public void onSuccess(CommonResponse commonresponse) {
        Logger.d("DYJ", (new StringBuilder()).append("ClaimQuestion Result: ").append(commonresponse).toString());
        this$0.resolveReturnResultWithOneFailRetcode(commonresponse, val$handler, val$successMsg, val$failMsg, -14,
                val$specialFailMsg);
    }
}
