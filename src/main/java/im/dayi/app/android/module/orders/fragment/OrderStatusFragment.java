/*
 * Shows one page of the order list, filtered by the status passed in its arguments and by a
 * category that can change through broadcasts. It registers itself with the refreshable base class
 * as the source of the request URL, JSON parsing, adapter and item clicks, then loads cached data
 * first. One broadcast receiver updates the category and refreshes; the other only refreshes.
 * Every later page request is built from the current category and status fields.
 */
package im.dayi.app.android.module.orders.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.data.PojoParser;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.Shopping;
import im.dayi.app.android.module.orders.adapter.ShoppingAdapter;

import java.util.List;

public class OrderStatusFragment extends BaseRefreshableListViewFragment<Shopping> implements BaseRefreshableInterface
{
    /**
     * -1 means no category filter; only the ACTION_ORDER_LIST_SELECT receiver changes it.
     */
    int category = -1;

    int status = 0;

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A missing key also gives -1, the same "all orders" value the first tab passes, so the
        // URL then carries no status parameter.
        status = getArguments().getInt("status", -1);

        // Registers this fragment for the URL, parsing and adapter callbacks before any data is
        // requested below.
        this.initInterface(this);
        // The empty view's height is the screen height in pixels minus 250dp converted to pixels.
        this.initEmptyLayout(R.drawable.public_empty, "还没有相关订单哦", ViewUtils.getScreenHeightPixels(getActivity()) - ViewUtils.dp2px(getActivity(), 250.0F));
        this.initListView();

        this.getDataFromCache(null);

        registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                // The current category is kept when the intent has no "category" extra, and the
                // new value applies to every later page load.
                category = intent.getIntExtra("category", category);

                // The refresh is run on the UI thread because it updates the list views.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        startRefresh();
                    }
                });
            }
        }, "ACTION_ORDER_LIST_SELECT");

        registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startRefresh();
                    }
                });
            }
        }, "ACTION_REFRESH_ORDER_LIST");
    }

    private void initListView()
    {
        // Styling runs only when the inner ListView exists; it removes dividers and uses a
        // transparent selector.
        if (((ListView) this.getListView().getRefreshableView()) != null)
        {
            ((ListView) this.getListView().getRefreshableView()).setDivider(null);
            ((ListView) this.getListView().getRefreshableView()).setDividerHeight(0);
            ((ListView) this.getListView().getRefreshableView()).setHeaderDividersEnabled(false);
            ((ListView) this.getListView().getRefreshableView()).setFooterDividersEnabled(false);
            ((ListView) this.getListView().getRefreshableView()).setSelector(R.drawable.selector_transparent);
        }
    }

    @Override public void setListViewAdapter()
    {
        // The adapter is skipped when there is no activity, since ShoppingAdapter is built with
        // the activity as its context.
        if (this.getActivity() != null)
        {
            this.setAdapter(new ShoppingAdapter(this.getActivity(), this.getListData()));
        }
    }

    @Override public void onListViewItemClick(int position)
    {
    }

    @Override public String generateWebRequestUrl(int pageNo, int pageSize)
    {
        // Every parameter below is joined with "&", so the base URL must already carry a query
        // string; for example, category 2, status 3 and page 1 append
        // "&category=2&status=3&page=1".
        String url = BaseApi.generateRequestUrl("http://api.example/api/app/teacher/shopping_list/", this.getActivity());

        if (category != -1)
        {
            url += "&category=" + category;
        }

        if (status != -1)
        {
            url += "&status=" + status;
        }

        url += "&page=" + pageNo;

        return url;
    }

    @Override public boolean getListDataFromJson(JSONObject jsonObject, boolean isCache, boolean isRefresh)
        throws Exception
    {
        boolean isOk = true;

        // A null response, or any retcode other than 1, counts as a failure and leaves the list
        // data untouched.
        if (jsonObject == null || jsonObject.getInteger("retcode").intValue() != 1)
        {
            isOk = false;
        }
        else
        {
            List<Shopping> list = PojoParser.parseShoppingList(jsonObject.toString());

            // Order matters: the temporary list is set up with the refresh flag before this page's
            // items are added to it.
            this.setTempListData(isRefresh);
            this.setTotalPageCount(jsonObject.getJSONObject("data").getInteger("total_count"));
            this.addItemListToTempListData(list);

            // A null or empty page still updates the total count but reports false, the same as a
            // failed response.
            if (list == null || list.size() <= 0)
            {
                isOk = false;
            }
        }

        return isOk;
    }
}
