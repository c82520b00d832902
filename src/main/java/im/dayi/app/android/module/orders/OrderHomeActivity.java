/*
 * Hosts OrderHomeFragment and turns the action-bar title into a category filter dropdown. The
 * title starts as the label Parser gives for category -1, with a down arrow. Tapping the title
 * toggles a popup that is built on first use and reused after that. Picking an entry closes the
 * popup, broadcasts ACTION_ORDER_LIST_SELECT with the category id, and renames the title. The
 * arrow points up while the popup is shown and is set back to down through the popup's second
 * callback.
 */
package im.dayi.app.android.module.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.manager.data.SubjectProvider;
import im.dayi.app.android.module.general.adapter.KeyValueListAdapter;
import im.dayi.app.android.module.orders.fragment.OrderHomeFragment;

public class OrderHomeActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    /**
     * Null until the title is first tapped; after that, one instance is reused.
     */
    PopupWindow mCategoryWindow;
    OrderHomeFragment mOrderHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_home);

        setAbTitle(Parser.parseOrderCategory(-1));
        abTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.titlebar_arrow_down, 0);
        abTitleView.setCompoundDrawablePadding(ViewUtils.dp2px(this, 4.0F));

        // fragment
        mOrderHomeFragment = new OrderHomeFragment();
        // The fragment receives every extra the activity was launched with.
        mOrderHomeFragment.setArguments(getIntent().getExtras());
        // commitAllowingStateLoss lets the transaction commit even after state has been saved,
        // instead of throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, mOrderHomeFragment)
                .commitAllowingStateLoss();

        abTitleView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.public_ab_general_title:

                // Acts as a toggle: a missing or hidden window is shown, and a visible one is
                // dismissed.
                if (mCategoryWindow == null || !mCategoryWindow.isShowing())
                    popupSubjectWindow();
                else mCategoryWindow.dismiss();
                break;
        }
    }

    private void popupSubjectWindow() {

        if (mCategoryWindow == null) {

            mCategoryWindow = ViewUtils.createCustomFilterPopupWindow(this,
                    new KeyValueListAdapter(this, SubjectProvider.generateCategoryList(), -1, model -> {

                        mCategoryWindow.dismiss();
                        Intent intent = new Intent("ACTION_ORDER_LIST_SELECT");
                        intent.putExtra("category", model.getId());
                        sendBroadcast(intent);
                        setAbTitle(model.getName());
                    }), () -> abTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.titlebar_arrow_down, 0));
        }

        // The up arrow is set on every show, because the callback passed above resets it to down.
        abTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.titlebar_arrow_up, 0);
        ViewUtils.showPopupWindowAsDropdown(mCategoryWindow, abTitleView, 0, 0);
    }
}
