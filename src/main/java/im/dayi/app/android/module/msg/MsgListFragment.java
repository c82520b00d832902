/*
 * Shows the user's paged notification list, first from a per-user cache and then from the web API,
 * with an edit mode whose bottom bar can mark all messages read, mark selected ones read, or
 * delete selected ones. Each bar action shows a progress dialog and passes the shared Handler to
 * the API center with a success code and a failure code. The Handler then updates the adapter
 * using the IDs saved in mSuccessIds before the request was sent, and calls convertPageState. Mode
 * switches are reported to an optional MsgListModeChangeCallback.
 */
package im.dayi.app.android.module.msg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.component.pulltorefresh.library.PullToRefreshListView;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.refreshable.BaseRefreshableCallback;
import im.dayi.app.android.base.refreshable.BaseRefreshableInterface;
import im.dayi.app.android.base.refreshable.BaseRefreshableListViewFragment;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.MsgModel;
import im.dayi.app.library.util.JSONUtil;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

public class MsgListFragment extends BaseRefreshableListViewFragment<MsgModel>
        implements View.OnClickListener, BaseRefreshableCallback,
        BaseRefreshableInterface, MsgListAdapter.MsgListSelectChangedCallback {

    private UserSession mUserUtils;

    private RelativeLayout mParentLayout;
    private RelativeLayout mBottomLayout;
    private TextView mReadAllBtn;
    private TextView mReadBtn;
    private TextView mDeleteBtn;

    private MsgListModeChangeCallback mModeChangeCallback;

    // 接口请求成功的消息ID列表
    private List<Integer> mSuccessIds;

    // Handler返回的消息数据
    private final int MSG_REPORT_READ_SUCCESS = 0x001;
    private final int MSG_REPORT_READ_FAIL = 0x002;
    private final int MSG_DELETE_SUCCESS = 0x003;
    private final int MSG_DELETE_FAIL = 0x004;
    private final int MSG_REPORT_READ_ALL_SUCCESS = 0x005;
    private final int MSG_REPORT_READ_ALL_FAIL = 0x006;

    // Handler用于更新UI上的各类处理
    private Handler mHandler = new Handler(message -> {
        // Hidden before the switch so every outcome, success or failure, clears the dialog shown
        // when the action started.
        CustomProgressDialog.hideProgressDialog();
        switch (message.what) {
            case MSG_REPORT_READ_SUCCESS:
                ToastUtil.show("标记成功！");
                // The request came from the visible bottom bar, so convertPageState here returns
                // the page to normal mode and clears the selections.
                updateReadFlags();
                convertPageState();
                break;

            case MSG_REPORT_READ_FAIL:
                // The server message in obj is shown when non-empty, otherwise generic retry text;
                // the list and the mode are left as they were, so the user can try again.
                String errorMsg = null;
                if (message.obj != null) {
                    errorMsg = message.obj.toString();
                }
                ToastUtil.show(TextUtils.isEmpty(errorMsg) ? "标记失败，请稍后再试" : "标记失败：" + errorMsg);
                break;

            case MSG_DELETE_SUCCESS:
                ToastUtil.show("删除成功！");
                removeMsgs();
                convertPageState();
                break;

            case MSG_DELETE_FAIL:
                String errorMsg1 = null;
                if (message.obj != null) {
                    errorMsg1 = message.obj.toString();
                }
                ToastUtil.show(TextUtils.isEmpty(errorMsg1) ? "删除失败，请稍后再试" : "删除失败：" + errorMsg1);
                break;

            case MSG_REPORT_READ_ALL_SUCCESS:
                ToastUtil.show("标记成功！");
                updateAllReadFlags();
                convertPageState();
                break;

            case MSG_REPORT_READ_ALL_FAIL:
                String errorMsg2 = null;
                if (message.obj != null) {
                    errorMsg2 = message.obj.toString();
                }
                ToastUtil.show(TextUtils.isEmpty(errorMsg2) ? "标记失败，请稍后再试" : "标记失败：" + errorMsg2);
                break;
        }
        // Returning false tells Handler the message was not fully handled, so its own
        // handleMessage also runs.
        return false;
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.msg_list_fragment, null);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.msg_list_progressbar);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.msg_list);
        ListView realListView = mListView.getRefreshableView();
        // The divider is set on the inner ListView taken from the pull-to-refresh wrapper, because
        // that is the view that draws the rows.
        realListView.setDivider(getResources().getDrawable(R.color.public_divider));
        realListView.setDividerHeight(1);
        mParentLayout = (RelativeLayout) rootView.findViewById(R.id.msg_list_parent);
        mBottomLayout = (RelativeLayout) rootView.findViewById(R.id.msg_list_bottom_layout);
        mReadAllBtn = (TextView) rootView.findViewById(R.id.msg_list_btn_read_all);
        mReadBtn = (TextView) rootView.findViewById(R.id.msg_list_btn_read);
        mDeleteBtn = (TextView) rootView.findViewById(R.id.msg_list_btn_delete);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUserUtils = UserSession.getInstance();

        this.initInterface(this);
        this.initCallback(this);

        // The user token is part of the cache key, so each signed-in user reads a separate cached
        // list; the interface and callback are registered first, before the cache load.
        getDataFromCache("cache_msg_list" + mUserUtils.getUserToken());
    }

    public void setModeChangeCallback(MsgListModeChangeCallback callback) {
        this.mModeChangeCallback = callback;
    }

    @Override
    public void setListViewAdapter() {
        if (getActivity() != null) {
            // The adapter starts out of edit mode, and this fragment is its selection callback, so
            // selection changes reach onSelectChanged; nothing is created while detached, because
            // the adapter needs the Activity.
            setAdapter(new MsgListAdapter(getActivity(), getListData(), false, this));
        }
    }

    @Override
    public void onListViewItemClick(int index) {

    }

    @Override
    public String generateWebRequestUrl(int pageNo, int pageSize) {
        // BaseApi builds the base URL with its own query parameters, and the page number is
        // appended after them with "&".
        String requestUrl = BaseApi.generateRequestUrl("http://t.service.example/api/app/teacher/all_notifications/", getActivity()) + "&page_no=" + pageNo;
        Logger.d("DYJ", "GetAllMsgList: " + requestUrl);
        return requestUrl;
    }

    @Override
    public boolean getListDataFromJson(JSONObject resultData, boolean getMore, boolean getTempData) throws Exception {
        // A retcode of 1 means success. Any other value returns false and leaves the temporary
        // list untouched. With retcode 1 and three notifications, three MsgModels are added. A
        // missing "data" object still returns true, with nothing added.
        int retCode = resultData.getIntValue("retcode");
        if (retCode == 1) {
            setTempListData(getTempData);

            JSONObject msgJson = resultData.getJSONObject("data");
            if (msgJson != null) {
                setTotalPageCount(msgJson.getIntValue("total_count"));
                JSONArray jsonArray = msgJson.getJSONArray("notifications");

                if (!JSONUtil.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        addItemToTempListData(MsgModel.generateMsgModel(jsonObj));
                    }
                }
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * The visibility of the bottom bar is the mode flag. GONE switches to edit mode: the bar is
     * shown, its buttons are refreshed, the list gets a bottom padding and the adapter enters edit
     * mode. Any other state switches back and clears the selections, so the next edit session
     * starts with none.
     */
    public void convertPageState() {
        if (mBottomLayout.getVisibility() == View.GONE) {
            mBottomLayout.setVisibility(View.VISIBLE);
            updateBottomLayout();
            ListView listView = mListView.getRefreshableView();
            // A 40dp bottom padding keeps the last rows from being covered by the bar when the
            // list is scrolled to the end.
            listView.setPadding(0, 0, 0, ViewUtils.dp2px(getActivity(), 40));
            updateListMode(true);
            if (mModeChangeCallback != null) {
                mModeChangeCallback.onModeChange(MsgListModeChangeCallback.MODE_EDIT);
            }
        } else {
            mBottomLayout.setVisibility(View.GONE);
            ListView listView = mListView.getRefreshableView();
            listView.setPadding(0, 0, 0, 0);
            clearAllSelections();
            updateListMode(false);
            if (mModeChangeCallback != null) {
                mModeChangeCallback.onModeChange(MsgListModeChangeCallback.MODE_NORMAL);
            }
        }
    }

    @Override
    public void onSelectChanged() {
        updateBottomLayout();
    }

    /**
     * Only one of the read-all and read-selected buttons is visible. With any selection,
     * read-selected shows, and it is active only if a selected message is unread; delete is
     * active. With no selection, read-all shows, and it is active only if any message is unread;
     * delete is greyed out.
     */
    private void updateBottomLayout() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            if (adapter.hasSelectedMsg()) {
                // 已经有已选择的msg
                setBottomLayoutVisibility(View.GONE, View.VISIBLE);
                setBtnColorAndListener(mDeleteBtn, R.color.public_ab, this);
                if (adapter.hasSelectedUnreadMsg()) {
                    // 有未读已选择的msg
                    setBtnColorAndListener(mReadBtn, R.color.public_ab, this);
                } else {
                    setBtnColorAndListener(mReadBtn, R.color.public_hint, null);
                }
            } else {
                // 没有已选择的msg
                setBottomLayoutVisibility(View.VISIBLE, View.GONE);
                setBtnColorAndListener(mDeleteBtn, R.color.public_hint, null);
                if (adapter.hasUnreadMsg()) {
                    // 有未读消息
                    setBtnColorAndListener(mReadAllBtn, R.color.public_ab, this);
                } else {
                    setBtnColorAndListener(mReadAllBtn, R.color.public_hint, null);
                }
            }
        }
    }

    private void setBottomLayoutVisibility(int readAllBtnVisibility, int readBtnVisibility) {
        mReadAllBtn.setVisibility(readAllBtnVisibility);
        mReadBtn.setVisibility(readBtnVisibility);
    }

    /**
     * A button is enabled or disabled by colour and listener together: a null listener makes taps
     * on the greyed button do nothing.
     */
    private void setBtnColorAndListener(TextView btn, int color, View.OnClickListener listener) {
        btn.setTextColor(getResources().getColor(color));
        btn.setOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        if (view == mReadAllBtn) {
            readAll();

        } else if (view == mReadBtn) {
            readSelectedMsgs();

        } else if (view == mDeleteBtn) {
            deleteSelectedMsgs();

        }
    }

    // 一键全部已读
    private void readAll() {
        CustomProgressDialog.showProgressDialog(getActivity(), false, "正在标记");
        DayiWorkshopApplication.apiCenter.reportAllMsgRead(mHandler, MSG_REPORT_READ_ALL_SUCCESS, MSG_REPORT_READ_ALL_FAIL);
    }

    // 批量标注已读
    private void readSelectedMsgs() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            CustomProgressDialog.showProgressDialog(getActivity(), false, "正在标记");
            mSuccessIds = adapter.getSelectedIdList();
            // The adapter gives the IDs in two forms: a list kept for the local update, and the
            // value sent with the request.
            DayiWorkshopApplication.apiCenter.reportMultiMsgRead(adapter.getSelectedIds(), mHandler, MSG_REPORT_READ_SUCCESS, MSG_REPORT_READ_FAIL);
        }
    }

    // 批量删除
    private void deleteSelectedMsgs() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            // When unread messages are selected, the user must confirm first. Cancel does nothing,
            // and confirm runs submitDelete, which reads the selection at confirm time.
            if (adapter.hasSelectedUnreadMsg()) {
                // 所选消息中包含未读消息，给出提示
                PopupHelper.popGeneralAlertWindow(getActivity(), mParentLayout, null, "所选消息有未读消息，确定要删除吗？", "取消", null,
                        "确认删除", () -> submitDelete(adapter), null, true);
            } else {
                // 所选消息没有未读消息，直接提交删除
                submitDelete(adapter);
            }
        }
    }

    private void submitDelete(MsgListAdapter adapter) {
        CustomProgressDialog.showProgressDialog(getActivity(), false, "正在删除");
        mSuccessIds = adapter.getSelectedIdList();
        DayiWorkshopApplication.apiCenter.deleteMultiMsg(adapter.getSelectedIds(), mHandler, MSG_DELETE_SUCCESS, MSG_DELETE_FAIL);
    }

    private void clearAllSelections() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.clearSelections();
        }
    }

    public void updateListMode(boolean isEditMode) {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.updateListMode(isEditMode);
        }
    }

    @Override
    public void onRefresh() {
        // The button states are recomputed after a reload only in edit mode, so they match the new
        // data; the null check covers a call made before the view exists.
        if (mBottomLayout != null && mBottomLayout.getVisibility() == View.VISIBLE) {
            updateBottomLayout();
        }
    }

    @Override
    public void onUpdateList(boolean clearList) {

    }

    private void updateReadFlags() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            // The saved IDs from the request are used instead of the current selection.
            adapter.updateReadFlags(mSuccessIds);
        }
    }

    private void updateAllReadFlags() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            // Every row is marked read locally; no ID list is needed, because the request covered
            // all messages.
            adapter.readAll();
        }
    }

    private void removeMsgs() {
        MsgListAdapter adapter = (MsgListAdapter) getListAdapter();
        if (adapter != null) {
            adapter.removeMsgs(mSuccessIds);
        }
    }
}
