/*
 * Shows a paged, refreshable list of courses filtered by the status code in mStatus.
 * onActivityCreated registers this fragment as the refresh interface, sets the empty view, loads
 * cached data and refreshes on course-change or order-refresh broadcasts. Each request carries the
 * status and page number, and getListDataFromJson turns the response's courses into CourseModel
 * items and stores its tag list in preferences.
 */
package im.dayi.app.android.module.course.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.BaseViewUtils;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.CourseModel;
import im.dayi.app.library.util.JSONUtil;

/**
 * 课程列表
 * 
 */
public class CourseListFragment extends BaseRefreshableListViewFragment<CourseModel> implements
		BaseRefreshableInterface {

	/**
	 * Stays 0 until setStatus is called, so setStatus must run before the first request for the
	 * filter to apply.
	 */
	private int mStatus;

	public void setStatus(int status) {
		this.mStatus = status;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initInterface(this);
		initEmptyLayout(R.drawable.public_empty, "还没有相关的课程哦",
				BaseViewUtils.getScreenHeightPixels(getActivity()) - BaseViewUtils.dp2px(getActivity(), 200));
		getDataFromCache(null);

		// startRefresh is posted through runOnUiThread, so the refresh runs on the UI thread
		// whichever of the two actions arrives.
		registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						startRefresh();
					}
				});
			}
		}, "ACTION_COURSE_CHANGE", "ACTION_REFRESH_ORDER_LIST");
	}

	@Override
	public void setListViewAdapter() {
		// Skipped when the fragment has no activity, because the adapter needs it as context.
		if (getActivity() != null) {
			setAdapter(new CourseListAdapter(getActivity(), getListData(), false));
		}
	}

	@Override
	public void onListViewItemClick(int position) {
	}

	@Override
	public String generateWebRequestUrl(int pageno, int limit) {
		String url = BaseApi.generateRequestUrl("http://t.app.example/api/app/teacher/course_list/", getActivity());
		// For example, status 2 and page 3 append "&status=2&page_no=3" to the base URL.
		url += "&status=" + mStatus;
		url += "&page_no=" + pageno;
		return url;
	}

	@Override
	public boolean getListDataFromJson(JSONObject json, boolean isLoadMore, boolean isFirstRequestPage) throws Exception {
		boolean result = false;
		JSONObject joData;
		JSONArray jaTags;
		JSONArray jaOrders;

		// Any retcode other than 1 returns false without touching the temp list.
		if (json.getIntValue("retcode") == 1) {
			result = true;

			setTempListData(isFirstRequestPage);
			joData = json.getJSONObject("data");
			if (joData != null) {
				// 总数
				setTotalPageCount(joData.getIntValue("total_count"));

				// 标签
				jaTags = joData.getJSONArray("all_tags");
				// Only a non-empty tag array overwrites the stored preference, so a response
				// without tags keeps the previously saved list.
				if (!JSONUtil.isEmpty(jaTags)) {
					Preferences.getInstance().set("pref_course_tags_list", jaTags.toString());
				}

				// 课程信息
				jaOrders = joData.getJSONArray("courses");
				if (jaOrders != null) {
					int len = jaOrders.size();
					for (int i = 0; i < len; i++) {
						addItemToTempListData(CourseModel.generateCourseModel(jaOrders.getJSONObject(i)));
					}
				}
			}

			// 已经获取数据则返回 true
			if (getTempListData().size() <= 0) {
				// If the temp list is still empty after parsing, for example retcode 1 with an
				// empty courses array, the call reports false as if no data came back.
				result = false;
			}

		}

		return result;
	}

	/**
	 * 删除节点
	 * */
	public void removeItem(int grouppos, int childpos) {
		// When no CourseListAdapter has been set, the call does nothing.
		if (mListAdapter != null && mListAdapter instanceof CourseListAdapter) {
			((CourseListAdapter) mListAdapter).removeItem(grouppos, childpos);
		}
	}

	/**
	 * 设置待评价
	 * */
	public void setItemToEvaluate(int grouppos, int childpos) {
		if (mListAdapter != null && mListAdapter instanceof CourseListAdapter) {
			((CourseListAdapter) mListAdapter).setItemToEvaluate(grouppos, childpos);
		}
	}

}
