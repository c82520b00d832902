/*
 * Shows the GenItem list passed as the "item_list" extra and submits the tapped item as the new
 * value of a profile field. A tap on an item whose value equals the "origin" extra just closes the
 * screen. Type 0 items go out based on api_category: 0 reports success at once, 7 goes through
 * requestGaokao, and any other value calls apiCenter.modifyInfo with api_key. Type 1 items first
 * ask for a number in a dialog. Every outcome reaches mHandler, which reads mSelectedPosition to
 * send the chosen item back as "item" with RESULT_OK.
 */
package im.dayi.app.android.module.teacher;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.component.widget.dialog.InputDialog;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.model.GenItem;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @description 选择数据列表类
 * 
 */
public class ChooseListActivity extends GeneralListActivity {

	ArrayList<GenItem> dataList;
	int mSelectedPosition;
	
	private int api_category;
	private String api_key;
	private String origin; 
	private InputDialog dialog;
	
	private final int MSG_MODIFY_SUCCESS = 1;
	private final int MSG_MODIFY_FAIL = 2;
	
	@Override
	public void initData(ListView listView, GeneralListAdapter adapter) {
		dataList = (ArrayList<GenItem>) getIntent().getSerializableExtra("item_list");
		ViewUtils.setEmptyViewText(listView.getEmptyView(), "没有数据");
		adapter.setDataList(dataList);
		
		api_category = getIntent().getIntExtra("api_category", 0);
		api_key = getIntent().getStringExtra("api_key");
		origin = getIntent().getStringExtra("origin");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts header views, so they are subtracted to index dataList; with one
		// header, position 3 maps to index 2.
		int realPos = position - ((ListView)parent).getHeaderViewsCount();
		// Prefixing "" turns both sides into text, so numeric values compare by their digits and a
		// null on either side becomes "null"; an unchanged choice closes without setting a result.
		if (("" + origin).equals("" + dataList.get(realPos).value)) {
			finish();
			return;
		}
		switch(dataList.get(realPos).type) {
		case 0:
			// Stored before any request so that mHandler can find the chosen item when the reply
			// arrives.
			mSelectedPosition = realPos;
			new Intent().putExtra("item", dataList.get(realPos));
			switch(api_category) {
			case 0:
				// Category 0 needs no network call; success is posted straight to the handler.
				mHandler.sendEmptyMessage(MSG_MODIFY_SUCCESS);
				break;
			case 7:
				requestGaokao(dataList.get(realPos));
				break;
			default:
				CustomProgressDialog.showProgressDialog(this, false, "正在提交");
				DayiWorkshopApplication.apiCenter.modifyInfo(api_category, api_key, "" + dataList.get(realPos).value, mHandler, MSG_MODIFY_SUCCESS, MSG_MODIFY_FAIL);
				break;
			}
			break;
		case 1:
			mSelectedPosition = realPos;
			dialog = new InputDialog(this);
			dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// The score starts at 0; only a confirmed, non-empty entry replaces it.
		dataList.get(realPos).extra = 0;
		dialog.setTitle("请输入分数")
				.setPositiveButton("确定", (v) -> {
					String score = dialog.getEditText().getText().toString();
					// Empty input leaves the dialog open and shows a toast instead of sending.
					if (!TextUtils.isEmpty(score)) {
						dialog.dismiss();
						dataList.get(realPos).extra = Integer.parseInt(score);
						requestGaokao(dataList.get(realPos));
					} else {
						ToastUtil.show("不能为空！");
					}
				}).show();
			break;
		default:
			
			break;
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Runs for every message, including the paths that never showed a progress dialog.
			CustomProgressDialog.hideProgressDialog();
			switch(msg.what) {
			case MSG_MODIFY_SUCCESS:
				ToastUtil.show("修改成功！");
				Intent data = new Intent();
				// For type 1 items the returned item carries the entered score in extra.
				data.putExtra("item", (Serializable) dataList.get(mSelectedPosition));
				setResult(RESULT_OK, data);
				finish();
				break;
			case MSG_MODIFY_FAIL:
				showFailText(msg, "提交失败");
				break;
			}
			return false;
		}
	});
	
	private void requestGaokao(GenItem item) {
		// item.value must hold an Integer here, or the cast throws.
		int type = (Integer) item.value;
		int score = 0;
		if (item.extra != null) 
			score = (Integer) item.extra;
		// The origin is compared with type and score joined as text, so type 2 with score 550
		// matches an origin of "2550" and closes without a request.
		if (("" + origin).equals("" + type + score)) {
			finish();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("gaokao_type", type);
		params.put("gaokao_score", score);
		// Always category 7, with both the type and the score as parameters.
		DayiWorkshopApplication.apiCenter.modifyInfo(7, params, mHandler, MSG_MODIFY_SUCCESS, MSG_MODIFY_FAIL);
	}
	
}
