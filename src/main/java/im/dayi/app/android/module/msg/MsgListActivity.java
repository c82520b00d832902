/*
 * Shows question notifications in a single MsgListFragment and drives its edit mode from the
 * action-bar menu. A menu click asks the fragment to switch page state. The fragment reports the
 * resulting mode back through onModeChange, which relabels the menu as Edit or Cancel so it always
 * offers the opposite action.
 */
package im.dayi.app.android.module.msg;

import android.os.Bundle;
import android.view.View;

import com.anchorer.lib.util.BaseViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

public class MsgListActivity extends BaseSherlockActionbarActivity implements View.OnClickListener, MsgListModeChangeCallback {
    
    /**
     * Kept so a menu click reaches the same fragment instance committed below.
     */
    private MsgListFragment mQuestionMsgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_activity_singlefragment);
        setAbTitle("问题通知");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("编辑");
        setAbMenuOnClickListener(this);
        mQuestionMsgFragment = new MsgListFragment();
        mQuestionMsgFragment.setModeChangeCallback(this);
        // The empty layout is set up before the fragment is committed, sized to the screen height
        // minus 200 dp.
        mQuestionMsgFragment.initEmptyLayout(R.drawable.public_empty, "还没有消息哦",
                BaseViewUtils.getScreenHeightPixels(this) - BaseViewUtils.dp2px(this, 200.0F));
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, mQuestionMsgFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v == abMenuView) {
            // 编辑模式按钮
            mQuestionMsgFragment.convertPageState();
        }
    }

    @Override
    public void onModeChange(int mode) {
        // 1: normal mode, otherwise edit mode
        if (mode == 1) {
            setAbMenuTitle("编辑");
        } else {
            setAbMenuTitle("取消");
        }
    }
    
}
