/*
 * Icon variant of the custom action bar base. onCreate locks the orientation, hides the stock
 * action bar parts and inflates public_ab_icon, whose menu is an ImageView set through
 * setAbMenuImageResource. There is no initActionBar, so subclasses call the setters one by one
 * after super.onCreate.
 */
package im.dayi.app.android.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import im.dayi.app.android.R;

public class BaseSherlockIconActionbarActivity extends BaseSherlockFragmentActivity {
    private ImageView abBackView;
    protected ImageView abMenuView;
    private TextView abTitleView;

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
        View actionbarView = inflater.inflate(R.layout.public_ab_icon, null);
        // MATCH_PARENT in both directions makes the custom view fill the bar.
        actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        abTitleView = (TextView) actionbarView.findViewById(R.id.public_ab_icon_title);
        abBackView = (ImageView)actionbarView.findViewById(R.id.public_ab_icon_backicon);
        abMenuView = (ImageView) actionbarView.findViewById(R.id.public_ab_icon_menu);
        // Back defaults to onBackPressed until setAbBackOnClickListener replaces this listener.
        abBackView.setOnClickListener(new DefaultBackListener());
    }

    /**
     * The setters do nothing until onCreate has assigned the views.
     */
    public void setAbTitle(String title) {
        if (abTitleView != null) abTitleView.setText(title);
    }

    protected void setAbMenuVisibility(int visibility) {
        if (abMenuView != null) abMenuView.setVisibility(visibility);
    }

    protected void setAbMenuOnClickListener(View.OnClickListener onClickListener) {
        if (abMenuView != null) abMenuView.setOnClickListener(onClickListener);
    }

    /**
     * Sets the menu icon from a drawable resource id. Like the other setters, it does nothing
     * before onCreate.
     */
    protected void setAbMenuImageResource(int resId) {
        if (abMenuView != null) abMenuView.setImageResource(resId);
    }

    protected void setAbBackOnClickListener(View.OnClickListener OnClickListener) {
        if (abBackView != null) abBackView.setOnClickListener(OnClickListener);
    }

    class DefaultBackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

}
