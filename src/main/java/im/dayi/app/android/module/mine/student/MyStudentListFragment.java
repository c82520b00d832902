/*
 * Shows a paged, refreshable list of students for the signed-in teacher: fans for category 1 or
 * students helped for category 2, picked from the fragment argument. onActivityCreated reads the
 * argument and session, registers itself as the refresh interface, styles the list, then loads
 * cached data under a per-user key. The overridden hooks build the page URL, parse a response into
 * the temporary list data, bind it to MyStudentListAdapter and open a student's profile on click.
 */
package im.dayi.app.android.module.mine.student;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.anchorer.lib.util.BaseViewUtils;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.Student;
import im.dayi.app.android.module.student.StudentInfoActivity;

public class MyStudentListFragment extends BaseRefreshableListViewFragment<Student> implements BaseRefreshableInterface {

    public static final String PARAM_CATEGORY = "category";

    private final String       FIELD_CATEGORY = "category";
    private final String       FIELD_PAGE_NO  = "page_no";

    /**
     * Stays 1 when no arguments are given or the key is missing.
     */
    private int                mCategory = 1; // 1.学生粉丝   2.我帮助过学生

    private UserSession        mUserUtils;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run first, because loadPage below reads mCategory and the session's user
        // id.
        initData();
        initInterface(this);
        initListView();
        // Empty-layout height: screen height in pixels minus the pixels for 200 dp.
        int height = BaseViewUtils.getScreenHeightPixels(getActivity()) - BaseViewUtils.dp2px(getActivity(), 200.0F);
        // Any other category sets up no empty layout and loads nothing. Each cache key ends in the
        // user id, so separate accounts keep separate caches.
        if (mCategory == 1) {
            // 学生粉丝
            loadPage("暂时还没有关注您的学生", height, "cache_my_fans_" + mUserUtils.getUserId());
        } else if (mCategory == 2) {
            // 我帮助过的学生
            loadPage("您还没有辅导过任何学生", height, "cache_my_student_" + mUserUtils.getUserId());
        }
    }

    private void initData() {
        mUserUtils = UserSession.getInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCategory = bundle.getInt(PARAM_CATEGORY, 1);
        }
    }

    private void initListView() {
        ListView listView = (ListView) getListView().getRefreshableView();
        if (listView != null) {
            listView.setDivider(this.getResources().getDrawable(R.color.my_student_divider));
            listView.setDividerHeight(1);
            listView.setSelector(R.drawable.selector_public_list_item);
        }
    }

    private void loadPage(String emptyText, final int height, String cacheFile) {
        initEmptyLayout(R.drawable.public_empty, emptyText, height);
        getDataFromCache(cacheFile);
    }

    @Override
    public void setListViewAdapter() {
        // Skipped when the fragment is detached, since the adapter needs an activity context.
        if (getActivity() == null) return;
        setAdapter(new MyStudentListAdapter(getActivity(), getListData()));
    }

    @Override
    public String generateWebRequestUrl(int pageNo, int pageSize) {
        String url = BaseApi.generateRequestUrl("http://t.tutorapp.example/api/app/teacher/my_students/", getActivity());
        // Only category and page number are appended; pageSize is not sent.
        url += "&" + FIELD_CATEGORY + "=" + mCategory;
        url += "&" + FIELD_PAGE_NO + "=" + pageNo;
        Logger.d("DYJ", "GetStudentList: " + url);
        return url;
    }

    @Override
    public boolean getListDataFromJson(JSONObject jsonObject, boolean isCache, boolean isUpdate) throws Exception {
        // Any retcode other than 1 returns false without touching the list data.
        if (jsonObject.getIntValue("retcode") == 1) {
            setTempListData(isUpdate);
            JSONObject dataObject = jsonObject.getJSONObject("data");
            if (dataObject != null) {
                // fastjson's getIntValue yields 0 for a missing field, so an absent total_count
                // sets 0.
                setTotalPageCount(dataObject.getIntValue("total_count"));
                JSONArray array = dataObject.getJSONArray("students");
                if (array != null) {
                    int size = array.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject infoObject = array.getJSONObject(i);
                        Student student = new Student();
                        int id = infoObject.getIntValue("id");
                        String headimg = infoObject.getString("headimg");
                        String nick = infoObject.getString("nick");
                        student.setId(id);
                        student.setHeadimg(headimg);
                        student.setNick(nick);
                        addItemToTempListData(student);
                    }
                }
            }
            // A response whose students array is empty or missing returns false.
            if (getTempListData().size() <= 0) { return false; }
            return true;
        }
        return false;
    }

    @Override
    public void onListViewItemClick(int position) {
        if (getActivity() == null) return;
        MyStudentListAdapter adapter = (MyStudentListAdapter) getListAdapter();
        if (adapter != null) {
            Student student = adapter.getItem(position);
            // An out-of-range position gets an empty Student from the adapter, so its default id
            // is passed on.
            StudentInfoActivity.gotoStudentInfoActivity(getActivity(), student.getId());
        }
    }
}
