/*
 * Keeps a static, creation-ordered list of live WebActivity instances so JavaScript can be run in
 * a page a given number of steps below a chosen activity. Activities add themselves on create and
 * remove themselves on destroy.
 */
package im.dayi.app.android.module.web;

import com.anchorer.lib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WebActivityManager {

    private static WebActivityManager mManager;
    private static List<WebActivity> mWebActivityList;

    public static WebActivityManager getInstance() {
        if (mManager == null) {
            mManager = new WebActivityManager();
        }
        return mManager;
    }

    /**
     * The list is static, so any new instance resets it; getInstance builds only one.
     */
    public WebActivityManager() {
        mWebActivityList = new ArrayList<>();
    }

    private void checkActivityList() {
        if (mWebActivityList == null) {
            mWebActivityList = new ArrayList<>();
        }
    }

    public void addToList(WebActivity webActivity) {
        checkActivityList();
        mWebActivityList.add(webActivity);
    }

    public void removeFromList(WebActivity webActivity) {
        checkActivityList();
        mWebActivityList.remove(webActivity);
    }

    public void loadJsForWebActivity(WebActivity webActivity, int level, String js) {
        Logger.d("DYJ", "WebActivityManager LoadJs: " + level + ", " + js);
        checkActivityList();

        int i = mWebActivityList.indexOf(webActivity);
        if (i == -1) {
            Logger.e("DYJ", "WebActivityManager: Activity not found.");
            return;
        }
        // Level 0 targets the activity itself and level i targets the first one registered. For
        // example, with list [A, B, C] and C at index 2, level 1 runs the JavaScript in B. Levels
        // outside 0..i are silently ignored.
        if (level >= 0 && level <= i) {
            mWebActivityList.get(i-level).loadUrl(js);
        }
    }
}
