/*
 * Walks the user through a chain of place pickers (province, city, district, school), one instance
 * of this activity per level. initData reads the level and the names picked so far from the
 * launching intent. It matches them against the local place tree to fill the list and recover ids;
 * for schools it fetches the list from the server instead. onItemClick records the pick and calls
 * jump, which either starts the next level or, once the level equals lastType, saves the result.
 * Saving either broadcasts directly or goes through a modifyInfo request whose success reply, via
 * mHandler, broadcasts the result and the finish action that every instance registered for.
 */
package im.dayi.app.android.module.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.minevia.android.common.component.widget.dialog.InputDialog;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.manager.data.LocalProvider;
import im.dayi.app.android.model.Cities;
import im.dayi.app.android.model.GenItem;
import im.dayi.app.android.model.IdName;
import im.dayi.app.android.model.Places;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class PlacesListActivity extends GeneralListActivity {
	/**
	 * lastType is the level at which the chain stops and the result is saved.
	 */
	int type = 0; // 0省份 1城市 2县区 3学校
	String province = "";// 用户的省
	String city = "";// 用户的市
	String district = "";// 用户的县区
	String school = "";// 用户的学校
	/**
	 * Ids are not passed between instances; initData recovers them by matching names, and
	 * onItemClick sets the id of the level just picked.
	 */
	int province_id = 0;
	int city_id = 0;
	int district_id = 0;
	int school_id = 0;
	int lastType;
	private InputDialog dialog;
	/**
	 * Built in jump before any request is sent, and broadcast by mHandler when MSG_SUCCESS
	 * arrives.
	 */
	Intent mResultIntent;

	private final int MSG_SUCCESS = 1;
	private final int MSG_FAIL = 2;
	private final int MSG_GET_SCHOOL_LIST_SUCCESS = 11;
	private final int MSG_GET_SCHOOL_LIST_FAIL = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every instance in the chain registers for this same action, so one broadcast closes all
		// of them together.
		registerFinishBroadcast("ACTION_FINISH_ACTIVITY");
	}

	@Override
	public void initData(ListView listView, GeneralListAdapter mAdapter) {
		// With no extras, type defaults to 0 and the province list is shown.
		type = getIntent().getIntExtra("type", 0);
		lastType = getIntent().getIntExtra("lastType", 0);
		province = getIntent().getStringExtra("province");
		city = getIntent().getStringExtra("city");
		district = getIntent().getStringExtra("district");
		school = getIntent().getStringExtra("school");

		List<Places> places = LocalProvider.getPlacesList(this);
		List<GenItem> list = new ArrayList<GenItem>();
		switch (type) {
		case 0:
			for (Places p : places) {
				list.add(new GenItem(p.name, p.id));
			}
			ViewUtils.setEmptyViewText(listView.getEmptyView(), "没有数据");
			mAdapter.setDataList(list);
			setAbTitle("选择省份");
			break;
		case 1:
			// The labelled loop stops scanning once the province matches. If that province has
			// null cities, the method returns before the title is set. If no province matches, the
			// adapter is never given data.
			CHECK_PROVINCE: for (Places p : places) {
				if (p.name.equals(province)) {
					province_id = p.id;
					if (p.cities == null) {
						return;
					}
					for (Cities c : p.cities) {
						list.add(new GenItem(c.name, c.id));
					}
					ViewUtils.setEmptyViewText(listView.getEmptyView(), "没有数据");
					mAdapter.setDataList(list);
					break CHECK_PROVINCE;
				}
			}
			setAbTitle("选择城市");
			break;
		case 2:
			CHECK_CITY: for (Places p : places) {
				if (p.name.equals(province)) {
					province_id = p.id;
					if (p.cities == null) {
						return;
					}
					for (Cities c : p.cities) {
						if (c.name.equals(city)) {
							city_id = c.id;
							// A city without districts gets one made-up entry carrying the city's
							// own id. That way the district level still offers a choice, and
							// picking it makes district_id equal city_id.
							if (c.districts == null || c.districts.size() == 0) {
								c.districts = new ArrayList<IdName>();
								IdName name = new IdName();
								name.id = city_id;
								name.name = "无地区划分";
								c.districts.add(name);
							}
							for (IdName city : c.districts) {
								list.add(new GenItem(city.name, city.id));
							}
							ViewUtils.setEmptyViewText(listView.getEmptyView(),
									"出错啦");
							mAdapter.setDataList(list);
							break CHECK_CITY;
						}
					}
					break CHECK_CITY;
				}
			}
			setAbTitle("选择地区");
			break;
		case 3:
			// This level fills no list here: it only resolves district_id and starts the school
			// request; mHandler fills the list when the reply arrives.
			CHECK_DISTRICT: for (Places p : places) {
				if (p.name.equals(province)) {
					province_id = p.id;
					if (p.cities == null) {
						return;
					}
					for (Cities c : p.cities) {
						if (c.name.equals(city)) {
							city_id = c.id;
							if (c.districts == null || c.districts.size() == 0) {
								c.districts = new ArrayList<IdName>();
								IdName name = new IdName();
								name.id = city_id;
								name.name = "无地区划分";
								c.districts.add(name);
							}
							for (IdName city : c.districts) {
								if (city.name.equals(district)) {
									district_id = city.id;
									requestSchools(city.id);
									break CHECK_DISTRICT;
								}

							}
							break CHECK_DISTRICT;
						}
					}
					break CHECK_DISTRICT;
				}
			}
			setAbTitle("选择学校");
			break;
		}
	}

	public void requestSchools(int id) {
		CustomProgressDialog.showProgressDialog(this, false, "加载中");
		// The empty view is hidden so its text does not show while loading; the progress dialog is
		// closed in mHandler on any reply.
		ViewUtils.hideView(mListView.getEmptyView());
		DayiWorkshopApplication.apiCenter.getSeniorSchoolList(id, mHandler,
				MSG_GET_SCHOOL_LIST_SUCCESS, MSG_GET_SCHOOL_LIST_FAIL);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows count in position but not in the data list, so they are subtracted first.
		position -= ((ListView) parent).getHeaderViewsCount();
		switch (type) {
		case 0:
			province = mAdapter.getDataList().get(position).content;
			province_id = (Integer) mAdapter.getDataList().get(position).value;

			break;
		case 1:
			city = mAdapter.getDataList().get(position).content;
			city_id = (Integer) mAdapter.getDataList().get(position).value;
			break;
		case 2:
			district = mAdapter.getDataList().get(position).content;
			district_id = (Integer) mAdapter.getDataList().get(position).value;
			break;
		case 3:
			// Server schools are built with type 0; the extra entry added by mHandler has type 2
			// and opens a free-text dialog instead.
			if (mAdapter.getDataList().get(position).type == 0) {
				school = mAdapter.getDataList().get(position).content;
				school_id = (Integer) mAdapter.getDataList().get(position).value;
			} else {
				dialog = new InputDialog(this);
				dialog.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
				dialog.setTitle("请输入你的学校名称")
						.setPositiveButton("确定", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String content = dialog.getEditText().getText()
										.toString();
								if (!TextUtils.isEmpty(content)) {
									try {
										school = content;
										// A zero id makes jump save the school by name under
										// district_id rather than by id.
										school_id = 0;
										dialog.dismiss();
										jump();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									ToastUtil.show("不能为空！");
								}
							}
						}).show();
				return;
			}
			break;
		}
		jump();
	}

	private void jump() {
		// At the final level the result is saved; at any earlier level the next picker is started.
		if (type == lastType) {
			mResultIntent = new Intent("ACTION_UPDATE_PLACES");
			mResultIntent.putExtra("province", province);
			mResultIntent.putExtra("city", city);
			mResultIntent.putExtra("district", district);
			mResultIntent.putExtra("lastType", type);
			// The city level needs no server call, so the result and finish broadcasts go out at
			// once.
			if (type == 1) {
				mResultIntent.putExtra("province_id", province_id);
				mResultIntent.putExtra("city_id", city_id);
				sendBroadcast(mResultIntent);
				sendBroadcast(new Intent("ACTION_FINISH_ACTIVITY"));
			} else if (type == 2) {
				// The district level sends all three ids as one JSON string under "info", with
				// lastType as the first argument.
				DayiWorkshopApplication.apiCenter.modifyInfo(lastType, "info",
						getInfoJsonString(province_id, city_id, district_id),
						mHandler, MSG_SUCCESS, MSG_FAIL);
			} else {
				mResultIntent.putExtra("school", school);
				if (school_id != 0) { // by school_id正常路线
					DayiWorkshopApplication.apiCenter.modifyInfo(
							5,
							"seniorschool_id", String.valueOf(school_id),
							mHandler, MSG_SUCCESS, MSG_FAIL);
				} else { // by seniorschool_name输入(district_id+seniorschool_name)
					RequestParams params = new RequestParams();
					params.put("district_id", district_id);
					params.put("seniorschool_name", school);
					DayiWorkshopApplication.apiCenter.modifyInfo(
							5, params,
							mHandler, MSG_SUCCESS, MSG_FAIL);

				}
			}
		} else {
			// The new instance gets type + 1 and the same lastType. For example, starting at type
			// 0 with lastType 2 gives province, city, then district, and the third instance saves.
			Intent i = new Intent(this, PlacesListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("province", province);
			i.putExtra("city", city);
			i.putExtra("district", district);
			i.putExtra("school", school);
			i.putExtra("type", type + 1);
			i.putExtra("lastType", lastType);
			i.putExtra("seniorschool_id", lastType);
			startActivity(i);
		}
	}

	/**
	 * Returns null only when all three ids are 0; otherwise concatenates them, e.g. (11, 120,
	 * 1201) gives {"province_id":11, "city_id":120, "district_id":1201}.
	 */
	private String getInfoJsonString(int province, int city, int district) {
		if (province == 0 && city == 0 && district == 0) {
			return null;
		}
		return "{" + "\"province_id\":" + province + ", " + "\"city_id\":"
				+ city + ", " + "\"district_id\":" + district + "}";
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every reply closes the progress dialog before its own handling.
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case MSG_SUCCESS:
				sendBroadcast(mResultIntent);
				sendBroadcast(new Intent("ACTION_FINISH_ACTIVITY"));
				break;
			case MSG_FAIL:
				showFailText(msg, "修改失败");
				break;
			case MSG_GET_SCHOOL_LIST_SUCCESS:
				List<IdName> schoolList = (List<IdName>) msg.obj;
				List<GenItem> list = new ArrayList<GenItem>();
				if (schoolList != null) {
					for (IdName p : schoolList) {
						list.add(new GenItem(p.name, p.id));
					}
				}
				// The "other school" entry is added even when the server list is null or empty, so
				// a name can always be typed in.
				list.add(new GenItem(2, "其他中学", 0));
				mAdapter.setDataList(list);
				break;
			case MSG_GET_SCHOOL_LIST_FAIL:
				showFailText(msg, "获取学校失败");
				ViewUtils.setEmptyViewText(mListView.getEmptyView(), "请求出错啦");
				break;
			}
			// Returning false lets the Handler also run its own handleMessage after this callback.
			return false;
		}
	});

}
