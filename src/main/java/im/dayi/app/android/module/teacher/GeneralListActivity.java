/*
 * Abstract base for list screens. It sets up a ListView with a status empty view, a title taken
 * from "list_title", and a GeneralListAdapter, and registers itself as the item click listener.
 * Subclasses fill the data in initData and handle taps in onItemClick.
 */
package im.dayi.app.android.module.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

/**
 * @description 通用列表类
 * 
 */
public abstract class GeneralListActivity extends BaseSherlockActionbarActivity implements AdapterView.OnItemClickListener {

	ListView mListView;
	GeneralListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_general_list_view);
		
		mListView = (ListView) bindView(R.id.list_view);
		mListView.setEmptyView(findViewById(R.id.status_view_layout));
		// The empty view starts hidden; subclasses decide its text in initData.
		ViewUtils.hideView(mListView.getEmptyView());
		setAbTitle(getIntent().getStringExtra("list_title"));
		
		mListView.setAdapter((mAdapter = new GeneralListAdapter(this)));
		mListView.setOnItemClickListener(this);
		
		// Called last, so the list, adapter and click listener already exist when subclasses fill
		// them.
		initData(mListView, mAdapter);
	}
	
	public abstract void initData(ListView listView, GeneralListAdapter adapter);
	
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
	
}
