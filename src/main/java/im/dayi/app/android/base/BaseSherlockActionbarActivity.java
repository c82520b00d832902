/*
 * Activity base with a custom text action bar. onCreate locks the orientation, hides the stock
 * action bar parts and inflates public_ab_general, keeping its title, back icon and text menu.
 * Subclasses set these through the null-checked setters or initActionBar. Back defaults to
 * onBackPressed.
 */
package im.dayi.app.android.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import im.dayi.app.android.R;
import im.dayi.app.library.util.ToastUtil;

public class BaseSherlockActionbarActivity extends BaseSherlockFragmentActivity {
    private ImageView abBackView;
    protected TextView abMenuView;
    protected TextView abTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOSENSOR stops the screen from following device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        //应用自定义的Actionbar
        ActionBar actionBar = getSupportActionBar();
        //disable the whole bunch of stuff
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionbarView = inflater.inflate(R.layout.public_ab_general, null);
        // MATCH_PARENT in both directions lets the custom view fill the whole bar.
        actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        abTitleView = (TextView) actionbarView.findViewById(R.id.public_ab_general_title);
        abBackView = (ImageView)actionbarView.findViewById(R.id.public_ab_general_backicon);
        abMenuView = (TextView) actionbarView.findViewById(R.id.public_ab_general_menu);
        abBackView.setOnClickListener(new DefaultBackListener());
    }

    /**
     * Title and visibility are always applied. The menu text and click listener are applied only
     * when visibility is View.VISIBLE, so passing View.GONE hides the menu and leaves its earlier
     * text and listener in place.
     */
    protected void initActionBar(String title, int menuViewVisibility, String menuViewTitle, View.OnClickListener onClickListener) {
        setAbTitle(title);
        setAbMenuVisibility(menuViewVisibility);
        if (menuViewVisibility == View.VISIBLE) {
            setAbMenuTitle(menuViewTitle);
            setAbMenuOnClickListener(onClickListener);
        }
    }

    /**
     * The view fields are set only in onCreate, so these setters do nothing if called before it.
     */
    public void setAbTitle(String title) {
        if (abTitleView != null) abTitleView.setText(title);
    }

    protected void setAbMenuTitle(String title) {
        if (abMenuView != null) abMenuView.setText(title);
    }

    protected void setAbMenuVisibility(int visibility) {
        if (abMenuView != null) abMenuView.setVisibility(visibility);
    }

    protected void setAbMenuOnClickListener(View.OnClickListener onClickListener) {
        if (abMenuView != null) abMenuView.setOnClickListener(onClickListener);
    }

    /**
     * Replaces DefaultBackListener, so taps on the back icon no longer reach onBackPressed unless
     * the new listener calls it.
     */
    protected void setAbBackOnClickListener(View.OnClickListener OnClickListener) {
        if (abBackView != null) abBackView.setOnClickListener(OnClickListener);
    }

    /**
     * msg.obj goes through toString() rather than a String cast, so any object is accepted. The
     * parameter order is reversed from the other showFailText methods: message first, then the
     * failure text.
     */
    public void showFailText(Message msg, String failMessage) {
        String showMessage = msg.obj == null ? null : msg.obj.toString();
        ToastUtil.show(!TextUtils.isEmpty(showMessage) ? failMessage + "：" + showMessage : failMessage);
    }

    class DefaultBackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }
}
