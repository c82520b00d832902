/*
 * What the list fragment needs: page URLs, response parsing, adapter creation and item clicks.
 */
package im.dayi.app.android.base.refreshable;

import com.alibaba.fastjson.JSONObject;

public interface BaseRefreshableInterface {

    void setListViewAdapter();

    /**
     * Gets a 1-based page index and the page size.
     */
    String generateWebRequestUrl(int currentPageIndex, int PAGE_SIZE);

    /**
     * 处理JSONObject
     */
    boolean getListDataFromJson(JSONObject jobject, boolean isRefresh, boolean needAddToList) throws Exception;

    void onListViewItemClick(int mDataPosition);
}
