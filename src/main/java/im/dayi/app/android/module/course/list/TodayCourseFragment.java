/*
 * Shows today's courses as a paged, refreshable list. It works like CourseListFragment, but it
 * filters with kind=today instead of a status and builds its adapter with the true flag. It also
 * stores no tags and registers no broadcast receiver. After onActivityCreated loads cached data,
 * the base fragment drives requests through generateWebRequestUrl and parsing through
 * getListDataFromJson.
 */
package im.dayi.app.android.module.course.list;

import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.BaseViewUtils;
import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.CourseModel;

/**
 * 今日课程列表
 * 
 */
public class TodayCourseFragment extends BaseRefreshableListViewFragment<CourseModel> implements
		BaseRefreshableInterface {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initInterface(this);
		initEmptyLayout(R.drawable.public_empty, "今日没有课程哦",
				BaseViewUtils.getScreenHeightPixels(getActivity()) - BaseViewUtils.dp2px(getActivity(), 200));
		getDataFromCache(null);
	}

	@Override
	public void setListViewAdapter() {
		if (getActivity() != null) {
			setAdapter(new CourseListAdapter(getActivity(), getListData(), true));
		}
	}

	@Override
	public void onListViewItemClick(int position) {
	}

	@Override
	public String generateWebRequestUrl(int pageno, int limit) {
		String url = BaseApi.generateRequestUrl("http://t.app.example/api/app/teacher/course_list/", getActivity());
		// For page 2 this appends "&kind=today&page_no=2" to the base URL, and the finished URL is
		// logged.
		url += "&kind=today";
		url += "&page_no=" + pageno;

		Logger.d("DYJ", "GetTodayCourseList: " + url);

		return url;
	}

	@Override
	public boolean getListDataFromJson(JSONObject json, boolean isLoadMore, boolean isFirstRequestPage) throws Exception {
		boolean result = false;
		JSONObject joData;
		JSONArray jaOrders;

		// A retcode other than 1 yields false without touching the temp list.
		if (json.getIntValue("retcode") == 1) {
			result = true;

			setTempListData(isFirstRequestPage);
			joData = json.getJSONObject("data");
			if (joData != null) {
				// 总数
				setTotalPageCount(joData.getIntValue("total_count"));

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
				result = false;
			}

		}

		return result;
	}

}
