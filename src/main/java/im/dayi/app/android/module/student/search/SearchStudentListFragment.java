/*
 * Fetches and lists students matching a keyword in a pull-to-refresh fragment. The base class
 * calls back into it for the request URL, JSON parsing, the adapter and row clicks. The hosting
 * activity sets the keyword through updateStudentList, which stores it and starts a refresh. Each
 * response page's students are added to the base class's temporary list, and tapping a result
 * opens a chat with that student.
 */
package im.dayi.app.android.module.student.search;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.IMUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.Student;

public class SearchStudentListFragment extends BaseRefreshableListViewFragment<Student> implements BaseRefreshableInterface {

    private final String FIELD_STUDENT_ID = "student_id";

    private String mKeyword;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initInterface(this);
        initListView();

        // Nothing is searched on open: the first request goes out with the first keyword.
        if (mKeyword != null) {
            // mKeyword stays null until updateStudentList first runs, so the cache is read only if
            // a search was set before this point.
            getDataFromCache(null);
        }
    }

    public void updateStudentList(String keyword) {
        // mKeyword is the value generateWebRequestUrl encodes, so it is stored before the refresh
        // begins.
        mKeyword = keyword;

        startRefresh();
    }

    private void initListView() {
        //设置ListView的分隔线和高度
        ListView listView = (ListView) getListView().getRefreshableView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.color.my_student_divider));
            // The list gets a 1px divider in the divider colour and the shared list-item selector.
            listView.setDividerHeight(1);
            listView.setSelector(R.drawable.selector_public_list_item);
        }
    }

    @Override
    public void setListViewAdapter() {
        // This is skipped while detached, since the adapter needs a Context. The adapter wraps the
        // base class's list data.
        if (getActivity() != null) {
            setAdapter(new SearchResultListAdapter(getActivity(), getListData()));
        }
    }

    @Override
    public String generateWebRequestUrl(int begin, int count) {
        // begin is the page number; the keyword is URL-encoded as the student_id value.
        String requestUrl = BaseApi.generateRequestUrl("http://app.example/api/app/teacher/find_student/", getActivity()) + "&" +
                FIELD_STUDENT_ID + "=" + Uri.encode(mKeyword) + "&page_no=" + begin;
        Logger.d("DEBUG", "SearchStudent: " + requestUrl);
        return requestUrl;
    }

    @Override
    public boolean getListDataFromJson(JSONObject jsonObject, boolean isClearCache, boolean isCacheData) throws Exception {

        int requestStatus = jsonObject.getIntValue("retcode");
        // retcode 1 marks success. Any other code adds nothing and reports no next page.
        if (requestStatus == 1) {

            boolean isHaveNextPage = true;

            setTempListData(isCacheData);

            JSONObject dataJson = jsonObject.getJSONObject("data");
            if (dataJson != null) {
                // fastjson's getIntValue yields 0 when total_count is absent.
                setTotalPageCount(dataJson.getIntValue("total_count"));

                JSONArray studentsJsonArray = dataJson.getJSONArray("students");
                if (studentsJsonArray != null) {
                    int studentCount = studentsJsonArray.size();
                    for (int i = 0; i < studentCount; i++) {
                        JSONObject studentJson = studentsJsonArray.getJSONObject(i);

                        Student student = new Student();
                        // Fields missing from a student object become 0 or null rather than
                        // throwing.
                        student.setId(studentJson.getIntValue("student_id"));
                        student.setHeadimg(studentJson.getString("student_headimg"));
                        student.setNick(studentJson.getString("student_name"));

                        addItemToTempListData(student);
                    }
                }
            }

            // A page that leaves the temporary list empty ends paging. For example, an empty
            // students array makes this return false.
            if (getTempListData().size() <= 0) {
                isHaveNextPage = false;
            }

            return isHaveNextPage;

        } else {
            return false;
        }
    }

    @Override
    public void onListViewItemClick(int position) {
        if (getActivity() != null) {
            SearchResultListAdapter listAdapter = (SearchResultListAdapter) getListAdapter();
            if (listAdapter != null) {
                Student item = listAdapter.getItem(position);

                // The id is narrowed to int for the chat call, and the nickname and portrait URL
                // are passed as shown in the row.
                IMUtils.requestChat(getActivity(), (int) item.getId(), item.getNick(), item.getHeadimg());
            }
        }
    }
}
