/*
 * Runs the student search screen: a search field in the action bar, a history panel of past
 * keywords and a result fragment below. Focusing the field shows the history panel, read newest
 * first from the ActiveAndroid SearchItem table. Submitting from the keyboard, from the start
 * button or from a history row all goes through startSearch. startSearch stores the keyword, hides
 * the panel and asks SearchStudentListFragment to refresh with mKeyword.
 */
package im.dayi.app.android.module.student.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.anchorer.lib.util.KeyboardUtil;
import com.anchorer.lib.util.Logger;
import com.anchorer.lib.util.BaseViewUtils;
import com.anchorer.lib.view.SearchInputView;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockFragmentActivity;
import im.dayi.app.android.model.SearchItem;

import java.util.List;

/**
 * 【学生列表页面】-【搜索】
 */
public class SearchStudentActivity extends BaseSherlockFragmentActivity implements
        View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, SearchInputView.OnTextChangedListener {

    private SearchInputView mSearchView;
    private ListView mSearchHistoryListView;
    private RelativeLayout mSearchHistoryLayout;
    private ImageView mSearchHistoryClearView, mCancelView;
    private TextView mStartSearchView;
    private SearchListAdapter mSearchHistoryListAdapter;
    private SearchStudentListFragment mStudentListFragment;
    private String mKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_search);

        mSearchView = new SearchInputView(this, (EditText) findViewById(R.id.student_search_ab_keyword),
                (ImageView) findViewById(R.id.student_search_ab_keyword_cancel));

        mCancelView = (ImageView) bindView(R.id.student_search_ab_cancel);
        mStartSearchView = (TextView) bindView(R.id.student_search_ab_start);

        mSearchHistoryLayout = (RelativeLayout) bindView(R.id.student_search_search_history_layout);
        mSearchHistoryListView = (ListView) bindView(R.id.student_search_search_history_list);
        // The footer with the clear button is added to the history ListView, so it scrolls with
        // the entries and is hidden along with the list when history is empty.
        View footerView = LayoutInflater.from(this).inflate(R.layout.student_search_footer, null);
        mSearchHistoryClearView = (ImageView) bindView(footerView, R.id.student_search_footer_clear);
        mSearchHistoryListView.addFooterView(footerView);

        mSearchView.setOnEditorActionListener(this);
        mSearchView.setOnFocusChangeListener(this);
        mCancelView.setOnClickListener(this);
        mSearchHistoryClearView.setOnClickListener(this);
        mSearchHistoryListView.setOnItemClickListener(this);
        mSearchHistoryLayout.setOnClickListener(this);
        mStartSearchView.setOnClickListener(this);

        // 初始化搜索结果Fragment
        mStudentListFragment = new SearchStudentListFragment();
        // This is set before the fragment is attached. The empty view's height is the screen
        // height minus 200dp; for example, a 1920px screen at density 3 gives 1920 - 600 = 1320px.
        mStudentListFragment.initEmptyLayout(R.drawable.public_empty, "没有符合条件的学生", BaseViewUtils.getScreenHeightPixels(this) - BaseViewUtils.dp2px(this, 200.0F));

        // commitAllowingStateLoss lets the transaction go through instead of throwing if state has
        // already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.student_search_frame, mStudentListFragment).commitAllowingStateLoss();

        // 自动请求焦点
        mSearchView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelView) {
            finish();

        } else if (v == mSearchHistoryClearView) {
            // 清除搜索历史
            new Delete().from(SearchItem.class).execute();
            // The list is reloaded after the delete, so with no rows left it is hidden.
            updateSearchHistoryListView();

        } else if (v == mStartSearchView) {
            // 按钮点击搜索
            startSearch(mSearchView.getText());
        }
    }

    private void updateStudentList() {
        mStudentListFragment.updateStudentList(mKeyword);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Both the IME search action and a hardware Enter (IME_NULL) trigger a search. For key
        // events only ACTION_DOWN counts, so one Enter press does not search twice. Returning true
        // consumes every editor action.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
                && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
            startSearch(mSearchView.getText());
        }

        return true;
    }

    private void startSearch(String keyword) {
        KeyboardUtil.closeInputKeyboard(mSearchView.getEditText());
        // Writing the keyword back matters when it comes from a history row, so the field shows
        // what was searched.
        mSearchView.setText(keyword);

        // Dropping focus here lets a later tap in the field count as a new focus gain, which
        // reopens the history panel.
        mSearchView.getEditText().clearFocus();
        mKeyword = keyword;

        // Empty keywords are not saved to history, but they still reach the fragment, which then
        // requests with an empty value.
        if (!TextUtils.isEmpty(mKeyword)) {
            new SearchItem(mKeyword).save();
        }

        mSearchHistoryLayout.setVisibility(View.GONE);
        updateStudentList();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Logger.d("DEBUG", "SearchView HasFocus: " + hasFocus);

        if (hasFocus) {
            mSearchHistoryLayout.setVisibility(View.VISIBLE);
            updateSearchHistoryListView();

        } else {
            mSearchHistoryLayout.setVisibility(View.GONE);
        }
    }

    private void updateSearchHistoryListView() {
        // The query orders by id descending, so the most recently saved keyword comes first.
        List<SearchItem> searchItems = new Select().from(SearchItem.class).orderBy("id desc").execute();
        if (searchItems != null && searchItems.size() != 0) {
            // A new adapter is set on every reload. When history is empty the old adapter is kept,
            // but the list is hidden.
            mSearchHistoryListAdapter = new SearchListAdapter(this, searchItems);
            mSearchHistoryListView.setAdapter(mSearchHistoryListAdapter);
            mSearchHistoryListView.setVisibility(View.VISIBLE);
        } else {
            mSearchHistoryListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mSearchHistoryListAdapter != null) {
            SearchItem item = mSearchHistoryListAdapter.getItem(position);
            if (item != null) {
                startSearch(item.getKeyword());
            }
        }
    }

    @Override
    public void onTextChanged(View view, String text) {
        // Clearing the field brings the history panel back without reloading it. Non-empty text
        // leaves its visibility unchanged.
        if (TextUtils.isEmpty(text) && mSearchHistoryLayout.getVisibility() != View.VISIBLE) {
            mSearchHistoryLayout.setVisibility(View.VISIBLE);
        }
    }
}
