/*
 * Drives a paged pull-to-refresh list: the owner supplies a BaseRefreshableInterface that builds
 * request URLs, parses JSON and creates the adapter, plus an optional BaseRefreshableCallback.
 * Loads start from getDataFromCache or from the pull and scroll-to-bottom listeners. Each HTTP
 * response is parsed and reduced to a message code posted to the handler, which copies the temp
 * list into mListData, updates the adapter and footers and advances currentPageIndex.
 * initInterface must come before any load, and setTotalPageCount before results arrive, or every
 * successful page counts as the last.
 */
package im.dayi.app.android.base.refreshable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.anchorer.lib.util.Logger;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshBase;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;
import com.minevia.android.common.util.FileCache;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;
import im.dayi.app.library.util.JSONUtil;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

public class BaseRefreshableListViewFragment<T> extends BaseFragment {

    /**
     * Required before any load: getDataFromCache and startGetListData call it without a null
     * check.
     */
    BaseRefreshableInterface mInterface;
    BaseRefreshableCallback mCallback;

    protected BaseAdapter mListAdapter;
    /**
     * Holds items gathered since the last cleared load; each update copies it whole into
     * mListData, so a refresh replaces the list while a scroll load adds to it.
     */
    private List<T> mTempListData = new ArrayList<T>();
    /**
     * Shown by the adapter; null until the first resetListData, then the same instance, cleared
     * and refilled.
     */
    List<T> mListData;

    // Global UIs
    protected ProgressBar mProgressBar;
    protected PullToRefreshListView mListView;

    /**
     * 读取到缓存数据时为true，用来控制empty的显示
     */
    boolean cacheReadSuccess = false;

    /**
     * 1-based page to request next; advanced only after a successful update and reset to 1 by
     * pull-to-refresh.
     */
    int currentPageIndex = 1;

    private int PAGE_SIZE = 20;

    /**
     * Start time of the newest request; a response whose captured time differs has been
     * superseded, and its success or failure is not reported.
     */
    long latestThreadTime;
    /**
     * Set when a request starts and cleared by the handler on any message, so pull and scroll
     * loads never overlap.
     */
    boolean isGettingData = false;
    /**
     * Set when the last page arrives so scrolling stops loading; pull-to-refresh clears it.
     */
    boolean isGettingDataOver = false;
    /**
     * True during pull-to-refresh; blocks scroll loads and tells the handler to end the refresh
     * animation.
     */
    boolean isRefreshing = false;
    int mEmptyImageRes = -1; // 空列表状态是图片资源
    String mEmptyImageText = ""; // 空列表状态是文字提示
    int mEmptyLayoutHeight;
    private FileCache mFileCache;

    View mEmptyFooterView, mLoadingFooterView;

    /**
     * Stays 0 until setTotalPageCount, so until then any successful page counts as the last.
     */
    private int totalPageIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.public_activity_refreshablelistview, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.public_activity_refreshablelistview_progressbar);
        mListView = (PullToRefreshListView) view.findViewById(R.id.public_activity_refreshablelistview_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLayoutsAndTools();
    }

    public void initInterface(BaseRefreshableInterface pInterface) {
        mInterface = pInterface;
    }

    public void initCallback(BaseRefreshableCallback pCallback) {
        mCallback = pCallback;
    }

    /**
     *
     * @param emptyImageRes
     *            空列表状态是图片资源
     * @param emptyImageText
     *            空列表状态是文字提示
     * @param emptyLayoutHeight
     *            空列表布局高度
     */
    public void initEmptyLayout(int emptyImageRes, String emptyImageText, int emptyLayoutHeight) {
        mEmptyImageRes = emptyImageRes;
        mEmptyImageText = emptyImageText;
        this.mEmptyLayoutHeight = emptyLayoutHeight;
    }

    private void initLayoutsAndTools() {
        mFileCache = FileCache.getInstanc("/app.example/caches/");

        if (getActivity() != null) {
            mLoadingFooterView = ViewUtils.addFooterView(getActivity(), mListView.getRefreshableView(), mLoadingFooterView, R.layout.public_list_footer);
        }
        mListView.setOnLastItemVisibleListener(new ScrollToBottomListener());
        mListView.setOnRefreshListener(new PullToRefreshListener());
        mListView.setOnItemClickListener(new OnListViewItemClickListener());
    }

    /**
     * With a key, shows the cached JSON at once, and MSG_READCACHE_SUCCESS then fetches fresh
     * data; an unreadable or unparsable cache falls back to a network load that keeps the temp
     * list. A null or empty key skips the cache and loads with the temp list cleared.
     */
    public void getDataFromCache(String cacheKey) {
        if (!TextUtils.isEmpty(cacheKey)) {
            resetListData();
            try {
                String jsonStr = mFileCache.readStrFromFile(cacheKey);
                // Parsed with the same flags a later-page response uses (isRefresh false, add to
                // list).
                mInterface.getListDataFromJson(JSONUtil.toJSONObject(jsonStr), false, true);
                handler.sendEmptyMessage(MSG_READCACHE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
                startGetListDataThread(false);
            }
        } else {
            startGetListDataThread(true);
        }
    }

    /**
     * true starts over from an empty temp list; false keeps it so the new page's items follow
     * those already loaded.
     */
    final void startGetListDataThread(boolean isUpdate) {
        if (isUpdate) {
            clearTempListData();
        }
        startGetListData();
    }

    private void startGetListData() {
        final long threadTime;
        // The stamp is kept in a final local so the callback can compare it with the field, which
        // any newer call overwrites.
        synchronized (this) {
            threadTime = latestThreadTime = System.currentTimeMillis();
        }

        isGettingData = true;
        ApiRequest.get(mInterface.generateWebRequestUrl(currentPageIndex, PAGE_SIZE), null,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] body) {
                        String jsonStr = new String(body);
                        try {
                            JSONObject jobj = JSONUtil.toJSONObject(jsonStr);
                            // Page 1 is parsed as a refresh, later pages as additions.
                            boolean isSuccess = mInterface.getListDataFromJson(jobj, currentPageIndex == 1, currentPageIndex != 1);
                            if (latestThreadTime == threadTime) { // 判断是否为本线程
                                if (isSuccess) {
                                    BaseRefreshableListViewFragment.this.successToLoad();
                                } else {
                                    BaseRefreshableListViewFragment.this.failToLoad();
                                }
                            }
                        } catch (Exception e) {
                            Logger.e("DYJ", "RefreshFragment Exception", e);
                            BaseRefreshableListViewFragment.this.failToLoad();
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                        failToLoad();
                    }
                });
    }

    /**
     * A failed first page leaves nothing to show, so the list goes to the empty state; a later
     * page posts MSG_LIST_FAIL, which the handler only uses to clear the loading and refresh
     * flags, keeping what is shown.
     */
    final void failToLoad() {
        if (currentPageIndex == 1) {
            handler.sendEmptyMessage(MSG_LIST_EMPTY);
        } else {
            handler.sendEmptyMessage(MSG_LIST_FAIL);
        }
    }

    /**
     * Example: with 3 pages, pages 1 and 2 post MSG_LIST_UPDATE and page 3 posts MSG_LIST_OVER,
     * which stops further scroll loads.
     */
    final void successToLoad() {
        if (currentPageIndex >= totalPageIndex) {
            handler.sendEmptyMessage(MSG_LIST_OVER);
        } else {
            handler.sendEmptyMessage(MSG_LIST_UPDATE);
        }
    }

    final void setLayoutVisibility(int listVisibility, int progressVisibility) {
        mListView.setVisibility(listVisibility);
        mProgressBar.setVisibility(progressVisibility);
    }

    /**
     * 设置adapter并显示列表
     */
    public void setAdapter(BaseAdapter listAdapter) {
        mListAdapter = listAdapter;
        mListView.setAdapter(mListAdapter);
        setLayoutVisibility(View.VISIBLE, View.GONE);
    }

    /**
     * 使listview上下文刷新一下
     */
    public void startRefresh() {
        mListView.setRefreshing();
    }

    public PullToRefreshListView getListView() {
        return mListView;
    }

    public List<T> getListData() {
        return mListData;
    }

    public List<T> getTempListData() {
        return mTempListData;
    }

    /**
     * Rebuilds mListData as a copy of the temp list, so the shown list equals everything gathered
     * since the last clear.
     */
    final void updateListData() {
        resetListData();
        mListData.addAll(mTempListData);
    }

    /**
     * Seeds a new temp list with the shown items so the next load adds to what is already visible.
     */
    private void initTempListDataFromListData() {
        mTempListData = new ArrayList<T>();
        if (mListData != null) {
            for (T mData : mListData) {
                mTempListData.add(mData);
            }
        }
    }

    private void clearTempListData() {
        mTempListData = new ArrayList<T>();
    }

    public void setTempListData(boolean useListData) {
        if (useListData) {
            initTempListDataFromListData();
        } else {
            clearTempListData();
        }
    }

    final void resetListData() {
        if (mListData == null) {
            mListData = new ArrayList<T>();
        }
        mListData.clear();
    }

    /**
     * Items added here appear once the handler next copies the temp list into mListData.
     */
    public void addItemToTempListData(T mData) {
        if (mTempListData != null) {
            mTempListData.add(mData);
        }
    }

    public void addItemListToTempListData(List<T> list) {
        if (mTempListData != null) {
            mTempListData.addAll(list);
        }
    }

    public BaseAdapter getListAdapter() {
        return mListAdapter;
    }

    public void setTotalPageCount(int totalPageCount) {
        // Ceiling division of an item count by PAGE_SIZE: 45 items give 44/20+1 = 3 pages, 40 give
        // 2, and 0 gives 1 because -1/20 truncates to 0.
        totalPageIndex = (totalPageCount - 1) / PAGE_SIZE + 1;
    }

    class OnListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Position 0 is ignored and the rest shift down by one, so list position 1 maps to
            // data index 0.
            if (mInterface != null && pos > 0) {
                mInterface.onListViewItemClick(pos - 1);
            }
        }
    }

    class PullToRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // A pull during a running load is ended at once instead of starting a second request.
            if (!isGettingData) {
                currentPageIndex = 1;
                isRefreshing = true;
                isGettingDataOver = false;
                // Starting again at page 1 with an emptied temp list makes the result replace the
                // shown list.
                startGetListDataThread(true);
            } else {
                mListView.onRefreshComplete();
            }
        }
    }

    class ScrollToBottomListener implements PullToRefreshBase.OnLastItemVisibleListener {
        @Override
        public void onLastItemVisible() {
            // Loads the next page only when idle, not past the last page and not refreshing;
            // keeping the temp list appends the page.
            if (!isGettingData && !isGettingDataOver && !isRefreshing) {
                startGetListDataThread(false);
            }
        }
    }

    /**
     * Codes posted by load results; MSG_LIST_FAIL has no case in the handler's switch.
     */
    private final int MSG_LIST_UPDATE = 1;
    private final int MSG_LIST_OVER = 2;
    private final int MSG_LIST_EMPTY = 3;
    private final int MSG_LIST_FAIL = 4;
    private final int MSG_READCACHE_SUCCESS = 5;

    /**
     * Built with the looper of the thread that constructs the fragment; all list, adapter and
     * footer changes after a load happen here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every message ends a pending pull-to-refresh and clears the loading flag, so a new
            // load may start.
            if (isRefreshing) {
                isRefreshing = false;
                mListView.onRefreshComplete();
            }
            isGettingData = false;
            switch (msg.what) {
                case MSG_LIST_UPDATE:
                case MSG_LIST_OVER:
                    if (msg.what == MSG_LIST_OVER) {
                        isGettingDataOver = true;
                    }

                    updateListData();
                    // Until mListAdapter is set through setAdapter, each update asks the interface
                    // to create the adapter; after that it only notifies.
                    if (mListAdapter == null) {
                        if (mInterface != null) {
                            mInterface.setListViewAdapter();
                        }
                    } else {
                        mListAdapter.notifyDataSetChanged();
                    }

                    // onRefresh fires only for page 1, before onUpdateList(false), which fires for
                    // every page.
                    if (currentPageIndex == 1 && mCallback != null) {
                        mCallback.onRefresh();
                    }

                    if (mCallback != null) {
                        mCallback.onUpdateList(false);
                    }

                    mEmptyFooterView = ViewUtils.removeEmptyFooterView(mListView.getRefreshableView(), mEmptyFooterView);

                    // The loading footer stays while more pages remain and is removed after the
                    // last one.
                    if (!isGettingDataOver) {
                        // 添加底部加载动画
                        if (getActivity() != null) {
                            mLoadingFooterView = ViewUtils.addFooterView(getActivity(), mListView.getRefreshableView(), mLoadingFooterView, R.layout.public_list_footer);
                        }
                    } else {
                        // 将底部加载动画移除
                        mLoadingFooterView = ViewUtils.removeFooterView(mListView.getRefreshableView(), mLoadingFooterView);
                    }
                    // Advanced only here, so a failed page is requested again on the next scroll.
                    currentPageIndex++;
                    break;

                case MSG_LIST_EMPTY:
                    // Once cached items have been shown, a failed or empty first page keeps them
                    // instead of showing the empty state.
                    if (!cacheReadSuccess) {
                        // 如果有缓存数据，就不给出empty提示
                        if (getActivity() != null) {
                            mEmptyFooterView = ViewUtils.addEmptyFooterView(getActivity(), mListView.getRefreshableView(), mEmptyFooterView, R.layout.public_single_image_empty,
                                    R.id.public_single_image_parent, mEmptyLayoutHeight, R.id.public_single_image_empty, mEmptyImageRes, R.id.public_single_image_text, mEmptyImageText);

                        }
                        // 将底部加载动画移除
                        mLoadingFooterView = ViewUtils.removeFooterView(mListView.getRefreshableView(), mLoadingFooterView);

                        // Empties the shown list so the adapter shows only the empty footer.
                        resetListData();
                        if (mListAdapter == null) {
                            if (mInterface != null) {
                                mInterface.setListViewAdapter();
                            }
                        } else {
                            mListAdapter.notifyDataSetChanged();
                        }
                        setLayoutVisibility(View.VISIBLE, View.GONE);
                        if (mCallback != null) {
                            mCallback.onRefresh();
                            mCallback.onUpdateList(true);
                        }
                    }
                    break;

                case MSG_READCACHE_SUCCESS:
                    // Copies the cached items into view; only a non-empty cache sets
                    // cacheReadSuccess.
                    updateListData();
                    if (mListData != null && mListData.size() > 0) {
                        cacheReadSuccess = true;
                        if (mInterface != null) {
                            mInterface.setListViewAdapter();
                        }
                    }
                    // Then fetches fresh data with the temp list cleared, so the response replaces
                    // the cached items instead of adding to them.
                    startGetListDataThread(true);
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });
}
