/*
 * Hosts RecentlyVisitorFragment as the only content of a single-fragment layout under a fixed
 * action-bar title. Callers open it through the static gotoActivity helper, which needs only a
 * Context.
 */
package im.dayi.app.android.module.student;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

public class RecentlyVisitorActivity extends BaseSherlockActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbTitle("访客列表");
        setContentView(R.layout.public_activity_singlefragment);

        RecentlyVisitorFragment fragment = new RecentlyVisitorFragment();
        // The replace, not add, leaves the container holding just this fragment, and
        // commitAllowingStateLoss lets the commit proceed even if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.public_activity_singlefragment, fragment)
                .commitAllowingStateLoss();
    }

    public static void gotoActivity(Context context) {
        Intent i = new Intent(context, RecentlyVisitorActivity.class);
        context.startActivity(i);
    }
}
