package im.dayi.app.android.module.student;

import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.Student;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists recent visitors, skipping any record already shown in an earlier load.
 */
public class RecentlyVisitorFragment extends BaseRefreshableListViewFragment<Student> implements
        BaseRefreshableInterface {

    /**
     * Record ids of every visitor added so far; only ever appended to, so an id seen once is
     * skipped in all later loads.
     */
    private List<Integer> mRecordIdList = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initInterface(this);
        initListView();
        getDataFromCache("cache_recently_visitor_list");
    }

    private void initListView() {
        ListView listView = getListView().getRefreshableView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.color.my_student_divider));
            listView.setDividerHeight(1);
            listView.setSelector(R.drawable.selector_public_list_item);
        }
    }

    @Override
    public void setListViewAdapter() {
        if (getActivity() != null) {
            setAdapter(new RecentlyVisitorListAdapter(getActivity(), getListData()));
        }
    }

    @Override
    public String generateWebRequestUrl(int curPageIndex, int pageSize) {
        // The page arguments are not used, so every page request goes to the same URL.
        String url = BaseApi.generateRequestUrl("http://t.example/api/app/teacher/visitor_list/", getActivity());
        Logger.d("DYJ", "GetRecentlyVisitorList: " + url);
        return url;
    }

    @Override
    public boolean getListDataFromJson(JSONObject json, boolean showToast, boolean isClearList) throws Exception {
        boolean hasNew = false;
        // Only retcode 1 is parsed; any other value returns false without touching the temporary
        // list.
        int retcode = json.getIntValue("retcode");
        if (retcode == 1) {
            int dataDupCount = 0;
            setTempListData(isClearList);
            JSONObject data = json.getJSONObject("data");
            if (data != null) {
                // total_count is passed as the page count unchanged.
                setTotalPageCount(data.getIntValue("total_count"));
                JSONArray studentArray = data.getJSONArray("visitors");
                if (studentArray != null) {
                    final int length = studentArray.size();
                    for (int i = 0; i < length; i++) {
                        JSONObject studentJson = studentArray.getJSONObject(i);
                        Student student = JSONObject.parseObject(studentJson.toJSONString(), Student.class);
                        int recordId = student.getRecordId();
                        // Duplicates are matched by record id, not student id, so one student can
                        // appear once per visit record.
                        if (mRecordIdList.contains(recordId)) { // check if data is duplicated
                            dataDupCount++;
                            continue;
                        }
                        addItemToTempListData(student);
                        mRecordIdList.add(recordId);
                    }
                }
            }
            // A page of only duplicates still counts as new: five visitors already shown gives an
            // empty temporary list, dataDupCount 5, and true.
            if (getTempListData().size() > 0 || dataDupCount > 0) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    @Override
    public void onListViewItemClick(int position) {
        if (getActivity() != null) {
            RecentlyVisitorListAdapter adapter = (RecentlyVisitorListAdapter) getListAdapter();
            if (adapter != null) {
                Student student = adapter.getItem(position);
                // Opens the profile by student id with the default info entry.
                StudentInfoActivity.gotoStudentInfoActivity(getActivity(), student.getId());
            }
        }
    }
}
