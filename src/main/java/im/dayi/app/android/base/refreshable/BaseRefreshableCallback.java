/*
 * Notifications the list fragment sends after page-1 loads and list updates.
 */
package im.dayi.app.android.base.refreshable;

public interface BaseRefreshableCallback {

    void onRefresh();

    void onUpdateList(boolean isListEmpty);

}
