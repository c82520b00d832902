/*
 * Hosts one QuestionPageFragment in a single-fragment layout under a fixed action-bar title, and
 * calls checkConnect on the shared SocketUtil instance each time the activity resumes and again
 * when it stops.
 */
package im.dayi.app.android.module.question.push;

import android.os.Bundle;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.utils.socket.SocketUtil;

public class PushQuestionActivity extends BaseSherlockActionbarActivity {

    private QuestionPageFragment mPushQuestionFragment;

    private SocketUtil mSocketUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_activity_singlefragment);

        setAbTitle("答疑平台");

        mSocketUtil = SocketUtil.getInstance();

        // create fragment
        mPushQuestionFragment = new QuestionPageFragment();
        // Using replace rather than add swaps out whatever fragment the container already holds
        // for the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, mPushQuestionFragment).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mSocketUtil.checkConnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSocketUtil.checkConnect();
    }
}
