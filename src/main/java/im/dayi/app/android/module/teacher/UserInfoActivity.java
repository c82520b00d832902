/*
 * Shows and edits a teacher's profile. onCreate binds and labels the rows, then loadData paints
 * any cached profile at once and asks the API center for fresh data, which comes back through
 * mHandler into fillData. Tapping a row opens a picker or editor with the current value, and
 * onActivityResult writes the returned value into the shared mUserInfo and refreshes that row.
 * Place pickers answer instead through an "ACTION_UPDATE_PLACES" broadcast. Changing the avatar
 * runs a chain: gallery or camera, crop, preview, then uploadImage, whose result also arrives
 * through mHandler.
 */
package im.dayi.app.android.module.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.util.BitmapUtils;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.MediaUtil;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.manager.data.PojoParser;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.GenItem;
import im.dayi.app.android.model.TeacherInfo;
import im.dayi.app.android.module.question.answer.PicCropActivity;
import im.dayi.app.android.module.teacher.view.TeacherInfoShowView;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is its own click listener for the profile rows and the popup buttons. Every handler
 * reads and writes the one in-memory profile held in mUserInfo.
 */
public class UserInfoActivity extends BaseSherlockActionbarActivity implements OnClickListener {
	
	/**
	 * Shows either the remote thumbnail or, after a successful upload, a bitmap decoded from the
	 * local file.
	 */
	ImageView mAvatarView;
	TeacherInfoShowView mNameView;
	TeacherInfoShowView mGenderView;
	TeacherInfoShowView mPhoneView;
	TeacherInfoShowView mEmailView;
	TeacherInfoShowView mExperienceView;
	TeacherInfoShowView mCollegeView;
	TeacherInfoShowView mMajorView;
	TeacherInfoShowView mInYearView;
	TeacherInfoShowView mDegreeView;
	TeacherInfoShowView mGaokaoTypeView;
	TeacherInfoShowView mDescriptionView;
	TeacherInfoShowView mMarksView;
	TeacherInfoShowView mGoodAtView;
	TeacherInfoShowView mCompetitionView;
	TeacherInfoShowView mPersonView;
	TeacherInfoShowView mOrganizeView;
	TeacherInfoShowView mTeachAchievementView;
	TeacherInfoShowView mIdCardView;
	TeacherInfoShowView mCreditCardView;
	TeacherInfoShowView mAlipayNumberView;

	/**
	 * Hometown (from*) and senior-school place fields. checkPlaceText sets their text and hint,
	 * and checkPlaceClickable decides which of them are enabled.
	 */
	TextView fromProvince;
	TextView fromCity;
	TextView fromDistrict;
	TextView seniorProvince;
	TextView seniorCity;
	TextView seniorDistrict;
	TextView seniorSchool;
	TextView seniorMajor;
	
	/**
	 * This is not null after onCreate, because fillData replaces a null result with a blank
	 * TeacherInfo. Click handlers and the place receiver read fields from it without null checks.
	 */
	TeacherInfo mUserInfo;
	
	/**
	 * The background popup is a dimming layer shown behind the photo-choice popup. The photo
	 * popup's dismiss listener closes it too.
	 */
	PopupWindow mBackgroundPopupWindow;
	PopupWindow mPhotoPopupWindow;
	
	/**
	 * Request codes for the avatar chain, used in this order: PICK_FROM_GALLERY or
	 * PICK_FROM_CAMERA, then SURE_EDIT_PIC (crop), then SURE_FROM_EDIT (preview).
	 */
	public static final int PICK_FROM_GALLERY = 17;
    public static final int PICK_FROM_CAMERA = 18;
    public static final int SURE_EDIT_PIC = 19;
    public static final int SURE_FROM_EDIT = 20;
    
    /**
     * Each editor request code matches one case of the switch in onActivityResult that copies the
     * result into mUserInfo.
     */
    public static final int MODIFY_PHONE = 33;
    public static final int MODIFY_EXPERIENCE = 34;
    public static final int MODIFY_INYEAR = 35;    
    public static final int MODIFY_DEGREE = 36;
    public static final int MODIFY_GAOKAOTYPE = 37;
    public static final int MODIFY_DESCRIPTION = 38;
    public static final int ADD_MARKS = 49;
    public static final int ADD_GOODAT = 50;
    public static final int ADD_COMPETITION = 51;
    public static final int ADD_PERSON = 52;
    public static final int ADD_ORGANIZE = 53;
    public static final int ADD_TEACH = 54;
    public static final int SENIOR_MAJOR = 65;
    public static final int ID_CARD = 81;
    public static final int CREDIT_CARD = 82;
    public static final int ALIPAY_NUMBER= 83;
	
	/**
	 * Holds the image path through the avatar chain. pickFromCamera sets it before the camera
	 * starts, the gallery result sets it otherwise, and the crop and preview results each replace
	 * it. uploadImage and the avatar-success message read it.
	 */
	String mImagePath;
	
	/**
	 * Sent to PlacesListActivity as "lastType" and read back from the broadcast, so the receiver
	 * knows whether to update the hometown set or the senior-school set.
	 */
	private final int TYPE_HOMETOWN = 2;
	private final int TYPE_SENIOR= 3;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        setAbTitle("编辑个人资料");
        
        // Rows bound with this as the listener are the ones whose ids onClick handles. The avatar
        // layout, not the image inside it, starts the avatar change.
        bindView(R.id.user_info_avatar_layout, this);
        mAvatarView = bindView(R.id.user_info_avatar);
        // Name, gender, email, college and major are bound without a listener, so they are
        // display-only.
        mNameView = bindView(R.id.user_info_name);
        mGenderView = bindView(R.id.user_info_gender);
        mPhoneView = bindView(R.id.user_info_phone, this);
        mEmailView = bindView(R.id.user_info_email);
        mExperienceView = bindView(R.id.user_info_experience, this);
        mCollegeView = bindView(R.id.user_info_college);
        mMajorView = bindView(R.id.user_info_major);
        mInYearView = bindView(R.id.user_info_in_school_year, this);
        mDegreeView = bindView(R.id.user_info_degree, this);
	    mGaokaoTypeView = bindView(R.id.user_info_gaokao_type, this);
	    mDescriptionView = bindView(R.id.user_info_description, this);
        mMarksView = bindView(R.id.user_info_mark_honours, this);
        mGoodAtView = bindView(R.id.user_info_good_at_honours, this);
        mCompetitionView = bindView(R.id.user_info_competition_honours, this);
        mPersonView = bindView(R.id.user_info_person_honours, this);
        mOrganizeView = bindView(R.id.user_info_organize_honours, this);
        mTeachAchievementView = bindView(R.id.user_info_teach_achievement_honours, this);
        mIdCardView = bindView(R.id.user_info_id_card, this);
        mCreditCardView = bindView(R.id.user_info_credit_card, this);
        mAlipayNumberView = bindView(R.id.user_info_alipay_number, this);
        
        fromProvince = bindView(R.id.user_info_from_province, this);
        fromCity = bindView(R.id.user_info_from_city, this);
        fromDistrict = bindView(R.id.user_info_from_district, this);
        seniorProvince = bindView(R.id.user_info_senior_province, this);
        seniorCity = bindView(R.id.user_info_senior_city, this);
        seniorDistrict = bindView(R.id.user_info_senior_district, this);
        seniorSchool = bindView(R.id.user_info_senior_school, this);
        seniorMajor = bindView(R.id.user_info_senior_major, this);
        
        // A blank placeholder, so that updatePlaceView and the click handlers have an object to
        // read before any data arrives.
        mUserInfo = new TeacherInfo();
        
        // Labels go first, then the empty place hints, then loadData, which may repaint right away
        // from the cache before the network reply.
        fillStyleAndKey();
        updatePlaceView();
        loadData();
        
        // Place pickers are started with startActivity, not for a result, so their choices only
        // come back through this receiver.
        registerReceiver(new UpdatePlaceReceiver(), "ACTION_UPDATE_PLACES");
    }
	
	private void loadData() {
		// The cache key is "teacher_user" plus the account, so each account reads its own cached
		// profile JSON.
		String cachedDataString = mPref.getString("teacher_user" + UserSession.getInstance().getUserAccount());
		if(!TextUtils.isEmpty(cachedDataString)) {
			// isCache is true here, so the avatar prefers the session's avatar over the cached
			// thumbnail URL.
			fillData(PojoParser.parseTeacherInfo(cachedDataString),true);
		}
		CustomProgressDialog.showProgressDialog(this, false, "信息加载中");
		// The reply is delivered to mHandler as MSG_INFO_SUCCESS with a TeacherInfo in obj, or as
		// MSG_INFO_FAIL. Both hide the progress dialog.
		DayiWorkshopApplication.apiCenter.getUserInfo(mHandler, MSG_INFO_SUCCESS, MSG_INFO_FAIL);
	}
	
	/**
	 * Only name, gender, experience, gaokao and description show the must-write marker. The six
	 * honour rows use tab-style values and an arrow.
	 */
	private void fillStyleAndKey() {
		mNameView.setKey("姓名").setMustWriteVisible(true).setUnderLineVisible(true).setRightArrowVisible(false);
		mGenderView.setKey("性别").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
		mPhoneView.setKey("手机").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
		mEmailView.setKey("邮箱").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(false);
		mExperienceView.setKey("家教经验").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
		mCollegeView.setKey("大学").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
		mMajorView.setKey("专业").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
		mInYearView.setKey("入学年份").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
		mDegreeView.setKey("学位").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(false);
		mGaokaoTypeView.setKey("高考").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
		mDescriptionView.setKey("个人介绍").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
		mMarksView.setKey("成绩优势").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mGoodAtView.setKey("擅长模块").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mCompetitionView.setKey("竞赛获奖").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mPersonView.setKey("个人荣誉").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mOrganizeView.setKey("社团荣誉").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mTeachAchievementView.setKey("教学成果").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(true)
			.makeValueTextToTabStyle();
		mIdCardView.setKey("身份信息").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true);
		mCreditCardView.setKey("银行卡").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true);
		mAlipayNumberView.setKey("支付宝").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(true);
	}
	
	/**
	 * isCache only changes where the avatar comes from. A null profile resets mUserInfo to blank
	 * and leaves the views as they are.
	 */
	private void fillData(final TeacherInfo userInfo,boolean isCache) {
		if(userInfo != null) {
			mUserInfo = userInfo;
			String img_url = mUserInfo.headimg_thumbnail_url;
			// After an upload, the session holds the local file URI, and that takes precedence
			// over the cached thumbnail URL when painting from cache.
			if(isCache && !TextUtils.isEmpty(UserSession.getInstance().getUserAvatar()))
				img_url = UserSession.getInstance().getUserAvatar();
			ImageLoader.getInstance().displayImage(img_url, mAvatarView,
					ImageUtils.getDisplayImageOptions(R.drawable.teacher_headimg_default));
			// Read-only rows show their value as a hint. Editable rows use setText, with a
			// placeholder prompt for empty values.
			mNameView.setHint(userInfo.name);
			mGenderView.setHint(userInfo.gender_str);
			mPhoneView.setText(userInfo.phone,"请选择");
			mEmailView.setHint(userInfo.email);
			mExperienceView.setText(Parser.parseExperience(userInfo.experience_year),"请选择");
			mCollegeView.setHint(userInfo.college);
			mMajorView.setHint(userInfo.major);
			// For example, "2012" shows as "2012年", and an empty year shows the placeholder
			// prompt.
			mInYearView.setText(TextUtils.isEmpty(userInfo.in_school_year) ? "请选择" : userInfo.in_school_year+"年");
			mDegreeView.setText(Parser.parseDegree(userInfo.degree),"请选择");
			// A score of 0 means no score suffix. For example, score 650 shows as the type label
			// followed by "(650)".
			mGaokaoTypeView.setText(Parser.parseGaokaoType(userInfo.gaokao_type)+(userInfo.gaokao_score==0?"":("(" + userInfo.gaokao_score+")")),"请选择");
			mDescriptionView.setText(userInfo.description);
	
			// Honour rows show only the first entry of each list. The full arrays stay in
			// mUserInfo for the editors.
			mMarksView.setText(userInfo.getFirstMark_honours());
			mGoodAtView.setText(userInfo.getFirstGood_at_honours());
			mCompetitionView.setText(userInfo.getFirstCompetition_honours());
			mPersonView.setText(userInfo.getFirstPerson_honours());
			mOrganizeView.setText(userInfo.getFirstOrganize_honours());
			mTeachAchievementView.setText(userInfo.getFirstTeach_achievement_honours());
	
			// Status 1 locks the row: the listener is removed, the row is disabled and the arrow
			// is hidden. Any other status restores all three, so a later refresh can unlock the
			// row again.
			if(userInfo.certify_idcard_status == 1) {
				mIdCardView.setHint("已认证");
				mIdCardView.setOnClickListener(null);
				mIdCardView.setEnabled(false);
				mIdCardView.setRightArrowVisible(false);
			} else {
				mIdCardView.setHint(Parser.parseIdCardStatus(userInfo.certify_idcard_status));
				mIdCardView.setOnClickListener(this);
				mIdCardView.setRightArrowVisible(true);
				mIdCardView.setEnabled(true);
			}
			// The bank card number and Alipay account are shown through StringUtils formatters,
			// not as raw values.
			mCreditCardView.setText(StringUtils.bankCardWord(userInfo.bank_card_number),"去绑定");
			mAlipayNumberView.setText(StringUtils.phoneWord(userInfo.alipay_account));
			
			// Place fields are repainted from the new profile, and their enabled state is
			// recomputed.
			updatePlaceView();
			
		} else {
			mUserInfo = new TeacherInfo();
		}
	}
	
	/**
	 * Falls back to a blank profile so every place view still gets its hint.
	 */
	private void updatePlaceView() {
		TeacherInfo info = mUserInfo;
		if(info == null) info = new TeacherInfo();
        checkPlaceText(fromProvince,info.province,"省");
        checkPlaceText(fromCity,info.city,"市");
        checkPlaceText(fromDistrict,info.district,"地区");
        
        checkPlaceText(seniorProvince,info.senior_province,"省");
        checkPlaceText(seniorCity,info.senior_city,"市");
        checkPlaceText(seniorDistrict,info.senior_district,"地区");
        checkPlaceText(seniorSchool,info.senior_name,"学校");
        checkPlaceText(seniorMajor,info.senior_school_major,"分科");
        
        checkPlaceClickable();
	}
	
	/**
	 * The "无地区划分" value is replaced by two spaces. The text is then non-empty, so the hint is
	 * hidden, but nothing readable is shown. For other values, t2 is the hint shown while the text
	 * is empty.
	 */
	private void checkPlaceText(TextView view,String t1,String t2) {
		view.setText("无地区划分".equals(t1) ? "  " : t1);
        view.setHint(t2);
	}
	
	/**
	 * Each level is enabled only when its parent levels are chosen. The senior school also needs a
	 * district. It reuses seniorDistrict's enabled state, which already requires province and
	 * city. Both province fields and the senior major stay clickable.
	 */
	public void checkPlaceClickable() {
		fromCity.setEnabled(!TextUtils.isEmpty(mUserInfo.province));
		fromDistrict.setEnabled(!TextUtils.isEmpty(mUserInfo.city) && !TextUtils.isEmpty(mUserInfo.province));
    	seniorCity.setEnabled(!TextUtils.isEmpty(mUserInfo.senior_province));
    	seniorDistrict.setEnabled(!TextUtils.isEmpty(mUserInfo.senior_province) && !TextUtils.isEmpty(mUserInfo.senior_city));
    	seniorSchool.setEnabled(seniorDistrict.isEnabled() && !TextUtils.isEmpty(mUserInfo.senior_district));
	}
	
	/**
	 * These codes are passed into the API calls as their success and failure messages, and
	 * handleMessage matches them.
	 */
	private final int MSG_INFO_SUCCESS = 1;
	private final int MSG_INFO_FAIL = 2;
	private final int MSG_MODIFY_AVATAR_SUCCESS = 3;
	private final int MSG_MODIFY_AVATAR_FAIL = 4;
	
    /**
     * The Handler is created while the activity is constructed on the main thread, so API replies
     * are handled on the UI thread. There they can touch views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog is hidden for every message, including avatar replies, since each request
			// shows at most one dialog.
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case MSG_INFO_SUCCESS:
				fillData((TeacherInfo) msg.obj,false);
				break;
			case MSG_INFO_FAIL:
				showFailText(msg,"获取信息失败");
				break;		
			case MSG_MODIFY_AVATAR_SUCCESS:
				// A downsampled bitmap is decoded from the uploaded local file. If decoding fails,
				// the previous image stays.
				Bitmap headimg = BitmapUtils.getSmallBitmap(mImagePath);
				if(headimg != null) mAvatarView.setImageBitmap(headimg);
				// A file URI goes into the session, so later cached fills prefer it. The broadcast
				// tells other screens that the user's info changed.
				UserSession.getInstance().setUserAvatar("file:///" + mImagePath);
				sendBroadcast(new Intent("ACTION_USER_INFO_CHANGE"));
				break;
			case MSG_MODIFY_AVATAR_FAIL:
				showFailText(msg,"修改头像失败");
				break;
			}
			return false;
		}
	});
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled. Cancelled pickers, crops or editors leave mUserInfo
		// unchanged.
		if(resultCode == RESULT_OK
				&& (requestCode == PICK_FROM_GALLERY || requestCode == PICK_FROM_CAMERA)) {
			// The camera case skips this block, because pickFromCamera already stored the output
			// path in mImagePath. The gallery returns a Uri: a file Uri gives its path directly,
			// and a content Uri is resolved by querying its DATA column.
			if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri mImageCaptureUri = data.getData();
                if(mImageCaptureUri == null) return;
                if ("file".equals(mImageCaptureUri.getScheme())) {
                	mImagePath = mImageCaptureUri.getPath();
                } else {
	                String[] proj = { MediaStore.Images.Media.DATA };
	                // Reset first, so a failed lookup cannot reuse a stale path. An empty path
	                // then stops the chain before cropping.
	                mImagePath = null;
	                Cursor cursor = getContentResolver().query(mImageCaptureUri,
	                        proj, null, null, null);
	                if (cursor != null) {
	                	try {
	                		int column_index = cursor
	                				.getColumnIndex(proj[0]);
	                		// getColumnIndex returns -1 when the provider lacks the DATA column,
	                		// and moveToFirst is false on an empty result. Either way the path
	                		// stays null.
	                		if (column_index >= 0 && cursor.moveToFirst()) {
	                			mImagePath = cursor.getString(column_index);
	                		}
	                	} finally {
	                		cursor.close();
	                	}
	                }
                }
            }
			// Nothing is launched when no path was resolved, so the avatar flow simply ends.
			if(!TextUtils.isEmpty(mImagePath)) {
	            Intent intent = new Intent(this, PicCropActivity.class);
	            intent.putExtra("path",mImagePath);
	            // The crop screen gets a square flag, so the cropped result is shaped for the
	            // avatar.
	            intent.putExtra("square",true);
	            startActivityForResult(intent, SURE_EDIT_PIC);
            }
		} else if(resultCode == RESULT_OK
				&& requestCode == SURE_FROM_EDIT) {
			// The preview confirmed the cropped image at this path, and only now is the upload
			// started.
			mImagePath = data.getStringExtra("path");
			uploadImage();
		} else if(resultCode == RESULT_OK
				&& requestCode == SURE_EDIT_PIC) {
			// The crop result path is passed on to the preview screen, whose confirmation comes
			// back as SURE_FROM_EDIT.
			mImagePath = data.getStringExtra("path");
            Intent intent = new Intent(this, AvatarPreviewActivity.class);
            intent.putExtra("path",mImagePath);
            startActivityForResult(intent, SURE_FROM_EDIT);
		} else if(resultCode == RESULT_OK && data != null) {
			String phone;
			GenItem item;
			switch (requestCode) {
			case MODIFY_PHONE:
				phone = data.getStringExtra("phone");
				mPhoneView.setText(phone);
				mUserInfo.phone = phone;
				break;
			case MODIFY_EXPERIENCE:
				item = (GenItem) data.getSerializableExtra("item");
				if(item != null) {
					mExperienceView.setText(item.content);
					// These values are Integers, as built into the GenItem lists in onClick.
					mUserInfo.experience_year = (Integer)item.value;
				}
				break;
			case MODIFY_INYEAR:
				item = (GenItem) data.getSerializableExtra("item");
				if(item != null) {
					mInYearView.setText(item.content);
					// Stored as a string. For example, value 2015 becomes "2015", which fillData
					// later shows with the year suffix.
					mUserInfo.in_school_year = ((Integer)item.value).intValue() + "";
				}
				break;
			case MODIFY_DEGREE:
				item = (GenItem) data.getSerializableExtra("item");
				if(item != null) {
					mDegreeView.setText(item.content);
					mUserInfo.degree = (Integer)item.value;
				}
				break;
			case MODIFY_GAOKAOTYPE:
				item = (GenItem) data.getSerializableExtra("item");
				if(item != null) {
					mUserInfo.gaokao_type = (Integer)item.value;
					// extra carries the score when the chosen type has one. A missing extra stores
					// 0, which hides the score suffix here and in fillData.
					if(item.extra != null) {
						mUserInfo.gaokao_score = (Integer)item.extra;
					} else {
						mUserInfo.gaokao_score = 0;
					}
					if(mUserInfo.gaokao_score != 0) {
						mGaokaoTypeView.setText(item.content+"("+mUserInfo.gaokao_score+")");
					} else {
						mGaokaoTypeView.setText(item.content);
					}
					RequestParams params = BaseApi.generateRequestParams();
					params.put("gaokao_type", mUserInfo.gaokao_type + "");
					params.put("gaokao_score", mUserInfo.gaokao_score + "");
				}
				break;
			case MODIFY_DESCRIPTION:
				String result = data.getStringExtra("result");
				mDescriptionView.setText(result);
				mUserInfo.description = result;
				break;
			case ADD_MARKS:
				// The returned array replaces the whole previous list. The row then shows its
				// first entry.
				String[] marks = data.getStringArrayExtra("results");
				mUserInfo.mark_honours = marks;
				mMarksView.setText(mUserInfo.getFirstMark_honours());
				break;
			case ADD_GOODAT:
				String[] goodat = data.getStringArrayExtra("results");
				mUserInfo.good_at_honours = goodat;
				mGoodAtView.setText(mUserInfo.getFirstGood_at_honours());
				break;
			case ADD_COMPETITION:
				String[] competition = data.getStringArrayExtra("results");
				mUserInfo.competition_honours = competition;
				mCompetitionView.setText(mUserInfo.getFirstCompetition_honours());
				break;
			case ADD_PERSON:
				String[] person = data.getStringArrayExtra("results");
				mUserInfo.person_honours = person;
				mPersonView.setText(mUserInfo.getFirstPerson_honours());
				break;
			case ADD_ORGANIZE:
				String[] organize = data.getStringArrayExtra("results");
				mUserInfo.organize_honours = organize;
				mOrganizeView.setText(mUserInfo.getFirstOrganize_honours());
				break;
			case ADD_TEACH:
				String[] teach = data.getStringArrayExtra("results");
				mUserInfo.teach_achievement_honours = teach;
				mTeachAchievementView.setText(mUserInfo.getFirstTeach_achievement_honours());
				break;
			case SENIOR_MAJOR:
				item = (GenItem) data.getSerializableExtra("item");
				if(item != null) {
					mUserInfo.senior_school_major = item.content;
					// checkPlaceText is reused so the same text and hint handling applies to the
					// major, here with the hint "分科 *".
					checkPlaceText(seniorMajor,mUserInfo.senior_school_major,"分科 *");
				}
				break;
			case ID_CARD:
				mUserInfo.id_card = data.getStringExtra("id_card");
				mUserInfo.id_card_image = data.getStringExtra("id_card_image");
				// After an ID submission the status is set to 2 locally, and parseIdCardStatus
				// turns it into the row's hint. The row stays enabled, since only status 1 locks
				// it.
				mUserInfo.certify_idcard_status = 2;
				mIdCardView.setHint(Parser.parseIdCardStatus(mUserInfo.certify_idcard_status));
				mIdCardView.setRightArrowVisible(true);
				mIdCardView.setEnabled(true);
				break;
			case CREDIT_CARD:
				mUserInfo.bank_card_branch = data.getStringExtra("bank_card_branch");
				mUserInfo.bank_card_name = data.getStringExtra("bank_card_name");
				mUserInfo.bank_card_number = data.getStringExtra("bank_card_number");
				mUserInfo.bank_city = data.getStringExtra("bank_city");
				mUserInfo.bank_name = data.getStringExtra("bank_name");
				mUserInfo.bank_province = data.getStringExtra("bank_province");
				// The ids default to the current values when the editor omits them.
				mUserInfo.bank_city_id = data.getIntExtra("bank_city_id", mUserInfo.bank_city_id);
				mUserInfo.bank_province_id = data.getIntExtra("bank_province_id", mUserInfo.bank_province_id);
				mCreditCardView.setText(StringUtils.bankCardWord(mUserInfo.bank_card_number));
				break;
			case ALIPAY_NUMBER:
				mUserInfo.alipay_account = data.getStringExtra("alipay_account");
				mUserInfo.alipay_name = data.getStringExtra("alipay_name");
				mAlipayNumberView.setText(StringUtils.phoneWord(mUserInfo.alipay_account));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The two popups are built once, on first use, and reused afterwards. The background is
	 * full-screen black at alpha 153 of 255, about 60% opacity.
	 */
	public void modifyAvatar() {
		if(mPhotoPopupWindow == null) {
			LinearLayout contentLayout = new LinearLayout(getApplication());
			contentLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
			mBackgroundPopupWindow = new PopupWindow(contentLayout,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
	
			LayoutInflater inflater = LayoutInflater.from(this);
			View contentView = inflater.inflate(R.layout.public_photo_pick_view, null);
			mPhotoPopupWindow = new PopupWindow(contentView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			// A background drawable lets outside touches and the back key dismiss the popup. It
			// works together with setOutsideTouchable and setFocusable.
			mPhotoPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPhotoPopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
			mPhotoPopupWindow.setOutsideTouchable(true);
			mPhotoPopupWindow.setFocusable(true);
			// Every way of dismissing the photo popup, whether cancel, an outside tap, a button or
			// onPause, also removes the dim layer.
			mPhotoPopupWindow.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss() {
					mBackgroundPopupWindow.dismiss();
				}
			});
	
			contentView.findViewById(R.id.pop_cancel).setOnClickListener(
					new OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							mPhotoPopupWindow.dismiss();
						}
					});
			// The album and camera buttons are handled by the activity's onClick, which starts the
			// picker and then dismisses the popup.
			contentView.findViewById(R.id.pop_user_modify_avatar_from_album)
					.setOnClickListener(this);
			contentView.findViewById(R.id.pop_user_modify_avatar_from_camera)
					.setOnClickListener(this);
	
			// The content view fills the screen, so a tap outside the button panel lands here and
			// closes the popup.
			contentView.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					mPhotoPopupWindow.dismiss();
				}
			});
		}

		// The background is shown first, so the photo popup is layered above it. The check stops
		// repeated taps from stacking extra windows.
		if (!mPhotoPopupWindow.isShowing()) {
			mBackgroundPopupWindow.showAtLocation(
					findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			mPhotoPopupWindow.showAtLocation(
					findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing, for example when the gallery or camera opens, closes the popup, and its dismiss
		// listener hides the background too.
		if (mPhotoPopupWindow != null && mPhotoPopupWindow.isShowing()) {
			mPhotoPopupWindow.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.pop_user_modify_avatar_from_album:
			pickFromGallery();
			// The picker is started first, then the popup is dismissed, which also clears the dim
			// layer.
			if (mPhotoPopupWindow != null)
				mPhotoPopupWindow.dismiss();
			break;
		case R.id.pop_user_modify_avatar_from_camera:
			pickFromCamera();
			if (mPhotoPopupWindow != null)
				mPhotoPopupWindow.dismiss();
			break;
		case R.id.user_info_avatar_layout:
			modifyAvatar();
			break;
		case R.id.user_info_phone:
			startActivityForResult(new Intent(this,ChangeMobileActivity.class)
				.putExtra("phone", mUserInfo.phone), MODIFY_PHONE);
			break;
		case R.id.user_info_from_province:
			// "type" selects the place level (0 province up to 3 school), and the parent levels
			// are passed along. The choice returns by broadcast, not onActivityResult.
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("lastType", TYPE_HOMETOWN);
			startActivity(intent);
			break;
		case R.id.user_info_from_city:
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("lastType", TYPE_HOMETOWN);
			intent.putExtra("province", mUserInfo.province);
			startActivity(intent);
			break;
		case R.id.user_info_from_district:
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("lastType", TYPE_HOMETOWN);
			intent.putExtra("province", mUserInfo.province);
			intent.putExtra("city", mUserInfo.city);
			startActivity(intent);
			break;
		case R.id.user_info_experience:
			intent = new Intent(this,ChooseListActivity.class);
			ArrayList<GenItem> items = new ArrayList<GenItem>();
			// Five options. The last one, value 5, is labelled "4年以上".
			items.add(new GenItem(1+"年", 1));
			items.add(new GenItem(2+"年", 2));
			items.add(new GenItem(3+"年", 3));
			items.add(new GenItem(4+"年", 4));
			items.add(new GenItem(4+"年以上", 5));
			intent.putExtra("item_list", items);
			intent.putExtra("list_title", "选择家教经验");
			intent.putExtra("api_category", 8);
			intent.putExtra("api_key", "experience_year");
			// "origin" carries the current value as a string. For example, experience 3 is sent as
			// "3".
			intent.putExtra("origin", mUserInfo.experience_year+"");
			startActivityForResult(intent, MODIFY_EXPERIENCE);
			break;
		case R.id.user_info_in_school_year:
			intent = new Intent(this,ChooseListActivity.class);
			items = new ArrayList<GenItem>();
			// Eleven years, counting down from the current year but never from earlier than 2015.
			// For example, 2024 gives 2024 down to 2014, and a clock showing 2013 gives 2015 down
			// to 2005.
			int year = Calendar.getInstance().get(Calendar.YEAR);
			if(year < 2015) year = 2015;
			for (int i = 0; i < 11; i++) {
				items.add(new GenItem((year-i)+"年", year-i));
			}
			intent.putExtra("item_list", items);
			intent.putExtra("list_title", "选择入学年份");
			intent.putExtra("api_category", 3);
			intent.putExtra("api_key", "in_school_year");
			intent.putExtra("origin", mUserInfo.in_school_year+"");
			startActivityForResult(intent,MODIFY_INYEAR);
			break;
		case R.id.user_info_degree:
			intent = new Intent(this,ChooseListActivity.class);
			items = new ArrayList<GenItem>();
			items.add(new GenItem("学士", 1));
			items.add(new GenItem("硕士", 2));
			items.add(new GenItem("博士", 3));
			intent.putExtra("item_list", items);
			intent.putExtra("list_title", "选择学位");
			intent.putExtra("api_category", 4);
			intent.putExtra("api_key", "degree");
			intent.putExtra("origin", mUserInfo.degree+"");
			startActivityForResult(intent, MODIFY_DEGREE);
			break;
		case R.id.user_info_senior_province:
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("lastType", TYPE_SENIOR);
			startActivity(intent);
			break;
		case R.id.user_info_senior_city:
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("lastType", TYPE_SENIOR);
			intent.putExtra("province", mUserInfo.senior_province);
			startActivity(intent);
			break;
		case R.id.user_info_senior_district:
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("lastType", TYPE_SENIOR);
			intent.putExtra("province", mUserInfo.senior_province);
			intent.putExtra("city", mUserInfo.senior_city);
			startActivity(intent);
			break;
		case R.id.user_info_senior_school:
		{
			intent = new Intent(this,PlacesListActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("lastType", TYPE_SENIOR);
			intent.putExtra("province", mUserInfo.senior_province);
			intent.putExtra("city", mUserInfo.senior_city);
			intent.putExtra("district", mUserInfo.senior_district);
			startActivity(intent);
		}
			break;
		case R.id.user_info_senior_major:
			intent = new Intent(this, ChooseListActivity.class);
			items = new ArrayList<GenItem>();
			// Here each item's value is its label, and the result's content is stored as
			// senior_school_major.
			items.add(new GenItem("理科","理科"));
			items.add(new GenItem("文科","文科"));
			items.add(new GenItem("艺术","艺术"));
			items.add(new GenItem("体育","体育"));
			items.add(new GenItem("其他","其他"));
			intent.putExtra("item_list", items);
			intent.putExtra("list_title", "选择分科");
			intent.putExtra("api_category", 6);
			intent.putExtra("api_key", "senior_school_major");
			intent.putExtra("origin", mUserInfo.senior_school_major+"");
			startActivityForResult(intent, SENIOR_MAJOR);
			break;
		case R.id.user_info_gaokao_type:
			intent = new Intent(this, ChooseListActivity.class);
			items = new ArrayList<GenItem>();
			items.add(new GenItem(1,"普通高考",1));
			items.add(new GenItem(0,"保送",2));
			items.add(new GenItem(1,"自招",3));
			items.add(new GenItem(1,"特长生",4));
			items.add(new GenItem(1,"其他",5));
			intent.putExtra("item_list", items);
			intent.putExtra("list_title", "选择高考类型");
			intent.putExtra("api_category", 7);
			intent.putExtra("api_key", "");
			// Type and score are joined with no separator. For example, type 1 with score 650
			// gives "1650".
			intent.putExtra("origin", mUserInfo.gaokao_type+""+mUserInfo.gaokao_score);
			startActivityForResult(intent, MODIFY_GAOKAOTYPE);
			break;
		case R.id.user_info_description:		
			intent = new Intent(this,DescriptionEditActivity.class);
			intent.putExtra("hint", "可以介绍自己的性格、经历、特长等，不少于10字");
			intent.putExtra("title", "个人介绍");
			intent.putExtra("content", mUserInfo.description);
			// minLength 10 matches the hint, which asks for at least ten characters.
			intent.putExtra("minLength", 10);
			startActivityForResult(intent, MODIFY_DESCRIPTION);
			break;
		case R.id.user_info_mark_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写成绩优势，如：高考数学149/北大自招加分20/四级英语600");
			intent.putExtra("title", "成绩优势");
			intent.putExtra("honours", mUserInfo.mark_honours);
			// Each honour row sends its own honours_category along with its current array.
			// HonoursEditActivity returns the new list as "results".
			intent.putExtra("honours_category", 4);
			startActivityForResult(intent, ADD_MARKS);
			break;
		case R.id.user_info_good_at_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写擅长知识模块，如：数学-几何/语文-作文/英语-阅读");
			intent.putExtra("title", "擅长模块");
			intent.putExtra("honours", mUserInfo.good_at_honours);
			intent.putExtra("honours_category", 5);
			startActivityForResult(intent, ADD_GOODAT);
			break;
		case R.id.user_info_competition_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写竞赛获奖信息，如：全省高中物理竞赛一等奖");
			intent.putExtra("title", "竞赛获奖");
			intent.putExtra("honours", mUserInfo.competition_honours);
			intent.putExtra("honours_category", 1);
			startActivityForResult(intent, ADD_COMPETITION);
			break;
		case R.id.user_info_person_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写个人荣誉，如：全校三好学生/省级优秀学生");
			intent.putExtra("title", "个人荣誉");
			intent.putExtra("honours", mUserInfo.person_honours);
			intent.putExtra("honours_category", 2);
			startActivityForResult(intent, ADD_PERSON);
			break;
		case R.id.user_info_organize_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写参加社团的荣誉信息，如：精武社-浙江大学十佳社团");
			intent.putExtra("title", "社团荣誉");
			intent.putExtra("honours", mUserInfo.organize_honours);
			intent.putExtra("honours_category", 3);
			startActivityForResult(intent, ADD_ORGANIZE);
			break;
		case R.id.user_info_teach_achievement_honours:
			intent = new Intent(this,HonoursEditActivity.class);
			intent.putExtra("hint", "填写教学成果，如：XX同学经过半年辅导数学成绩从30分提高到90分");
			intent.putExtra("title", "教学成果");
			intent.putExtra("honours", mUserInfo.teach_achievement_honours);
			intent.putExtra("honours_category", 6);
			startActivityForResult(intent, ADD_TEACH);
			break;
		case R.id.user_info_id_card:
			// The editor is prefilled with the stored number and image. Its result sets the local
			// status in onActivityResult.
			intent = new Intent(this, IdCardEditActivity.class);
			intent.putExtra("id_card", mUserInfo.id_card);
			intent.putExtra("id_card_image", mUserInfo.id_card_image);
			startActivityForResult(intent, ID_CARD);
			break;
		case R.id.user_info_credit_card:
			intent = new Intent(this, BankCardActivity.class);
			// All stored bank fields are passed in, and the result case copies each of them back
			// with the same keys.
			intent.putExtra("bank_name",mUserInfo.bank_name);
			intent.putExtra("bank_province_id",mUserInfo.bank_province_id);
			intent.putExtra("bank_city_id",mUserInfo.bank_city_id);
			intent.putExtra("bank_card_number",mUserInfo.bank_card_number);
			intent.putExtra("bank_card_name",mUserInfo.bank_card_name);
			intent.putExtra("bank_card_branch",mUserInfo.bank_card_branch);
			intent.putExtra("bank_province",mUserInfo.bank_province);
			intent.putExtra("bank_city",mUserInfo.bank_city);
			startActivityForResult(intent, CREDIT_CARD);
			break;
		case R.id.user_info_alipay_number:
			intent = new Intent(this, AlipayNumberActivity.class);
			intent.putExtra("alipay_account",mUserInfo.alipay_account);
			intent.putExtra("alipay_name",mUserInfo.alipay_name);
			startActivityForResult(intent, ALIPAY_NUMBER);
			break;
		default:
			break;
		}
	}

	/**
	 * resolveActivity is checked so the app shows a toast, rather than failing, when no app can
	 * pick images.
	 */
	public void pickFromGallery() {
		//Create an Intent with action as ACTION_PICK
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Launching the Intent
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent,PICK_FROM_GALLERY);
		} else {
			ToastUtil.show("无法启动");
		}
	}
	/**
	 * The output file is created and its path stored before launch. With EXTRA_OUTPUT the camera
	 * writes to that file, so onActivityResult relies on mImagePath and not on the returned data.
	 */
	public void pickFromCamera() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("fullScreen", false);
		intent.putExtra("showActionIcons", false);

		// If no photo file can be set up, the camera is not started and a toast is shown.
		File photo = MediaUtil.setUpPhotoFile(1);
		if (photo != null) {
			mImagePath = photo.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		    startActivityForResult(intent, PICK_FROM_CAMERA);
		} else {
			ToastUtil.show("调用失败");
		}
	}
	
	/**
	 * A reduced copy of the image from getSmallBitmapFile is what gets uploaded. If the path is
	 * empty or the file cannot be opened, headimgFis stays null and the request is still sent with
	 * that value.
	 */
	private void uploadImage() {
		RequestParams params = BaseApi.generateRequestParams();
		
		File imgFile = BitmapUtils.getSmallBitmapFile(this, mImagePath);
		FileInputStream headimgFis = null;
		if (!TextUtils.isEmpty(mImagePath) && imgFile != null)
			try {
				headimgFis = new FileInputStream(imgFile);
			} catch (FileNotFoundException e) {
				// A missing file is only logged, and the upload call below still runs.
				Logger.d("DYJ","Modify Avatar Exception",e);
			}
		params.put("headpic", headimgFis);
		DayiWorkshopApplication.apiCenter.modifyInfo(1, params,
				mHandler, MSG_MODIFY_AVATAR_SUCCESS, MSG_MODIFY_AVATAR_FAIL);
	}
	
	/**
	 * Receives place choices from PlacesListActivity. lastType routes them to the hometown or the
	 * senior-school fields, and any other value, including the default 0, is ignored.
	 */
	class UpdatePlaceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int lastType = intent.getIntExtra("lastType", 0);
			switch (lastType) {
			case TYPE_HOMETOWN:{
				mUserInfo.province = intent.getStringExtra("province");
				mUserInfo.city = intent.getStringExtra("city");
				mUserInfo.district = intent.getStringExtra("district");
				// A hometown choice pre-fills only the senior-school levels that are still empty,
				// checking each level separately, so senior choices already made are kept.
				if(TextUtils.isEmpty(mUserInfo.senior_province))
					mUserInfo.senior_province = mUserInfo.province;
				if(TextUtils.isEmpty(mUserInfo.senior_city))
					mUserInfo.senior_city = mUserInfo.city;
				if(TextUtils.isEmpty(mUserInfo.senior_district))
					mUserInfo.senior_district = mUserInfo.district;
				updatePlaceView();
				}
				break;
			case TYPE_SENIOR:{
				mUserInfo.senior_province = intent.getStringExtra("province");
				mUserInfo.senior_city = intent.getStringExtra("city");
				mUserInfo.senior_district = intent.getStringExtra("district");
				// A senior pick also carries the school name, which fills the senior school field.
				mUserInfo.senior_name = intent.getStringExtra("school");
				// Repainting the place views also recomputes which of them are enabled from the
				// new values.
				updatePlaceView();
				}
				break;

			default:
				break;
			}
		}
	}
}
