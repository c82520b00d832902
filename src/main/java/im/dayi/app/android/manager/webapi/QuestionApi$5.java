package im.dayi.app.android.manager.webapi;

import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

class QuestionApi$5 extends CommonResponseHandler {
    final boolean val$isPushMode;
    final android.os.Handler val$handler;
    final int val$successMsg;
    final int val$failMsg;
    final im.dayi.app.android.manager.webapi.QuestionApi this$0;

    QuestionApi$5(im.dayi.app.android.manager.webapi.QuestionApi questionapi, String str,
                  boolean flag, boolean flag1, android.os.Handler handler, int i, int j) {
        super(str, flag);
        this$0 = questionapi;
        val$isPushMode = flag1;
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
            Logger.d("DYJ", (new StringBuilder()).append("Report Push Mode Result: ").append(commonresponse).toString());
            if (commonresponse.isSucceed()) {
                Preferences.getInstance()
                        .set((new StringBuilder()).append("pref_push_question_switch")
                                .append(UserSession.getInstance().getUserId()).toString(),
                                val$isPushMode);
                this$0.sendMsgToHandler(val$handler, val$successMsg);
            } else {
                this$0.sendMsgToHandler(val$handler, val$failMsg, commonresponse.getMsg());
            }
        } else {
            this$0.sendMsgToHandler(val$handler, val$failMsg);
        }
    }
}
