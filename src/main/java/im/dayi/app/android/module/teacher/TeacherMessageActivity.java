/*
 * Shows a teacher's profile and lets them edit it. onCreate binds the rows, sets their labels and
 * styles, and builds an empty model. loadData then paints the cached server reply, fetches a fresh
 * copy, caches it and paints again. recInfo is the shared state: each row tap starts an editor,
 * passing current values and a request code, and onActivityResult writes the returned values into
 * recInfo and the matching row. Place pickers are started without a result, so their choices come
 * back through the UpdatePlaceReceiver broadcast. Changing the avatar runs as a chain: popup, then
 * gallery or camera, then crop, then preview, then upload.
 */
package im.dayi.app.android.module.teacher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.manager.data.PojoParser;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.GenItem;
import im.dayi.app.android.model.TeacherInfo;
import im.dayi.app.android.module.question.answer.PicCropActivity;
import im.dayi.app.android.module.teacher.view.MessageShowView;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 教师用户信息页面，包含本人的信息资料的获取与编辑
 */
public class TeacherMessageActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    /**
     * Starts with whatever ImageLoader loads in fillData; after a successful upload it is replaced
     * by the scaled local bitmap.
     */
    ImageView mAvatarView;
    
    /**
     * Sent to PlacesListActivity as "lastType" and read back from the broadcast, so
     * UpdatePlaceReceiver knows which group of place fields to overwrite; any other value is
     * ignored there.
     */
    private final int TYPE_HOMETOWN = 2, TYPE_SENIOR = 3;
    
    /**
     * Rows bound in onCreate with this as listener open an editor when tapped. The others (name,
     * gender, email, college, major) only ever get a hint and are display-only.
     */
    MessageShowView name, gender, phone, email, experience, college, major, inYear, degree, gaokaoType, description;
    /**
     * Place rows; checkPlaceClickable enables each level only when the levels above it are already
     * filled in recInfo.
     */
    TextView fromProvince, fromCity, fromDistrict, seniorProvince, seniorCity, seniorDistrict, seniorSchool, seniorMajor;
    
    /**
     * The six honour rows use tab style and show only the first entry of their array; the last
     * three hold identity and payout data.
     */
    MessageShowView marks, goodAt, competition, person, organize, teachAchievement, idCard, creditCard, alipayNumber;
    
    /**
     * In-memory profile that every handler reads and writes. fillData replaces it wholesale, while
     * result handlers and the place receiver change single fields. onCreate sets it before
     * anything reads it, and fillData never leaves it null, so later code dereferences it without
     * checks.
     */
    TeacherInfo recInfo;

    /**
     * 更改图片popupwindow
     */
    PopupWindow mPhotoPopupWindow, mBackgroundPopupWindow;

    /**
     * Path of the image moving through the avatar flow. pickFromCamera sets it before the camera
     * opens, the gallery branch resolves it, then the crop and preview results each overwrite it.
     * uploadImage and its success callback read the final value.
     */
    String mImagePath;
    /**
     * Request codes tell onActivityResult which editor returned. They are compared only against
     * one another, so a new code just has to differ from every existing one.
     */
    public static final int MODIFY_PHONE = 33;
    public static final int MODIFY_EXPERIENCE = 34;
    public static final int MODIFY_INYEAR = 35;
    public static final int MODIFY_DEGREE = 36;
    public static final int MODIFY_GAOKAOTYPE = 37;
    public static final int MODIFY_DESCRIPTION = 38;
    public static final int ADD_GOODAT = 50;
    public static final int ADD_COMPETITION = 51;
    public static final int ADD_PERSON = 52;
    public static final int ADD_ORGANIZE = 53;
    public static final int ADD_TEACH = 54;
    public static final int ADD_MARKS = 49;
    public static final int ID_CARD = 81;
    public static final int CREDIT_CARD = 82;
    public static final int ALIPAY_NUMBER = 83;
    public static final int SENIOR_MAJOR = 65;
    /**
     * The four avatar-flow codes: system gallery, system camera, the crop screen and the preview
     * screen. They are handled before the generic switch in onActivityResult.
     */
    public static final int PICK_FROM_GALLERY = 17;
    public static final int PICK_FROM_CAMERA = 18;
    public static final int SURE_EDIT_PIC = 19;
    public static final int SURE_FROM_EDIT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        setAbTitle("编辑个人资料");
        
        // Passing this as second argument registers the activity as click listener; onClick then
        // dispatches on the view id.
        bindView(R.id.avatar_layout, this);
        mAvatarView = (ImageView) bindView(R.id.headimg_thumbnail_url);
        name = (MessageShowView) bindView(R.id.name);
        gender = (MessageShowView) bindView(R.id.gender);
        phone = (MessageShowView) bindView(R.id.phone, this);
        email = (MessageShowView) bindView(R.id.email);
        experience = (MessageShowView) bindView(R.id.experience, this);
        college = (MessageShowView) bindView(R.id.college);
        major = (MessageShowView) bindView(R.id.major);
        inYear = (MessageShowView) bindView(R.id.in_school_year, this);
        degree = (MessageShowView) bindView(R.id.degree, this);
        gaokaoType = (MessageShowView) bindView(R.id.gaokao_type, this);
        description = (MessageShowView) bindView(R.id.description, this);
        marks = (MessageShowView) bindView(R.id.mark_honours, this);
        goodAt = (MessageShowView) bindView(R.id.good_at_honours, this);
        competition = (MessageShowView) bindView(R.id.competition_honours, this);
        person = (MessageShowView) bindView(R.id.person_honours, this);
        organize = (MessageShowView) bindView(R.id.organize_honours, this);
        teachAchievement = (MessageShowView) bindView(R.id.teach_achievement_honours, this);
        idCard = (MessageShowView) bindView(R.id.id_card, this);
        creditCard = (MessageShowView) bindView(R.id.credit_card, this);
        alipayNumber = (MessageShowView) bindView(R.id.alipay_number, this);
        
        fromProvince = (TextView) bindView(R.id.from_province, this);
        fromCity = (TextView) bindView(R.id.from_city, this);
        fromDistrict = (TextView) bindView(R.id.from_district, this);
        seniorProvince = (TextView) bindView(R.id.senior_province, this);
        seniorCity = (TextView) bindView(R.id.senior_city, this);
        seniorDistrict = (TextView) bindView(R.id.senior_district, this);
        seniorSchool = (TextView) bindView(R.id.senior_school, this);
        seniorMajor = (TextView) bindView(R.id.senior_major, this);
        
        // Must exist before updatePlaceView and checkPlaceClickable run just below, because they
        // read recInfo's place fields.
        recInfo = new TeacherInfo();
        
        fillStyleAndKey();
        
        // Runs against the empty model first, so every place row shows its hint and every level
        // below province starts disabled until data arrives.
        updatePlaceView();
        
        loadData();
        
        // Place pickers report back by broadcasting on this action rather than through
        // onActivityResult.
        registerReceiver(new UpdatePlaceReceiver(), "ACTION_UPDATE_PLACES");
    }
    
    /**
     * Two passes: a synchronous paint from the stored JSON if present, then a network fetch that
     * repaints. The user sees old data at once, and the progress dialog covers the refresh.
     */
    private void loadData(){
        //先使用缓存
        String cache = mPref.getString("teacher_user" + UserSession.getInstance().getUserAccount());
        if(!TextUtils.isEmpty(cache)){
            // true tells fillData this is cached data, letting the session's avatar override the
            // cached URL.
            fillData(PojoParser.parseTeacherInfo(cache), true);
        }
        // Shown after the cache paint and hidden in both callbacks, so it never outlives the
        // request.
        CustomProgressDialog.showProgressDialog(this, false, "信息加载中");
        String url = "https://t.tutor.example/api/app/teacher/detail_info/";
        ApiRequest.get(url, BaseApi.generateRequestParams(),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The raw reply is kept as a string so it can be parsed now and also stored
                // unchanged as the next cache.
                String result = new String(responseBody);
                Logger.d("DYJ", "GetInfo Result: " + result );
                TeacherInfo response = PojoParser.parseTeacherInfo(result);
                // Only a reply that parses is cached, so an unparseable reply never replaces a
                // good cached copy. fillData is still called with the null result, which resets
                // recInfo to an empty model and leaves the views as they were.
                if(response != null) mPref.set("teacher_user" + UserSession.getInstance().getUserAccount(), result);
                fillData(response, false);
                CustomProgressDialog.hideProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure recInfo keeps whatever the cache pass put there, or stays the empty
                // model if there was no cache.
                ToastUtil.show("请求失败");
                CustomProgressDialog.hideProgressDialog();
            }
        });
    }
    
    /**
     * Runs once, before any data, to set each row's label, required marker, divider and arrow. The
     * setters chain, so each line styles one row. Rows that open an editor get an arrow; the
     * id-card arrow is later toggled by fillData according to the verification status.
     */
    private void fillStyleAndKey(){
        name.setKey("姓名").setMustWriteVisible(true).setUnderLineVisible(true).setRightArrowVisible(false);
        gender.setKey("性别").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
        phone.setKey("手机").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
        email.setKey("邮箱").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(false);
        experience.setKey("家教经验").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
        college.setKey("大学").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
        major.setKey("专业").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
        inYear.setKey("入学年份").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
        degree.setKey("学位").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(false);
        gaokaoType.setKey("高考").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
        description.setKey("个人介绍").setMustWriteVisible(true).setUnderLineVisible(false).setRightArrowVisible(false);
        marks.setKey("成绩优势").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true).makeValueTextToTabStyle();
        goodAt.setKey("擅长模块").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true).makeValueTextToTabStyle();
        competition.setKey("竞赛获奖").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true).makeValueTextToTabStyle();
        person.setKey("个人荣誉").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true).makeValueTextToTabStyle();
        organize.setKey("社团荣誉").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true).makeValueTextToTabStyle();
        teachAchievement.setKey("教学成果").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(true).makeValueTextToTabStyle();
        idCard.setKey("身份信息").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true);
        creditCard.setKey("银行卡").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(true);
        alipayNumber.setKey("支付宝").setMustWriteVisible(false).setUnderLineVisible(false).setRightArrowVisible(true);
    }
   
    /**
     * Called twice on a normal start: with cached data and then with the server reply. Every
     * branch sets both the row and recInfo, so the second call fully replaces what the first
     * painted.
     */
    final void fillData(TeacherInfo info, boolean isLocalCache) {
        // A null model (missing cache or bad reply) leaves all views untouched and just gives
        // handlers an empty object to write into.
        if (info == null ) {
            recInfo = new TeacherInfo();
        } else {
            recInfo = info;
            
            String avatarUrl = info.headimg_thumbnail_url;
            // On the cache pass the session avatar wins over the cached URL. After an upload the
            // session holds the new local file URI, while the cached JSON may still carry the old
            // address until the next fetch.
            if(isLocalCache && !TextUtils.isEmpty(UserSession.getInstance().getUserAvatar())) avatarUrl = UserSession.getInstance().getUserAvatar();
            ImageLoader.getInstance().displayImage(avatarUrl, mAvatarView, ImageUtils.getDisplayImageOptions(R.drawable.teacher_headimg_default));
            name.setHint(info.name);
            gender.setHint(info.gender_str);
            phone.setText(info.phone, "请选择");
            email.setHint(info.email);
            experience.setText(Parser.parseExperience(info.experience_year), "请选择");
            college.setHint(info.college);
            major.setHint(info.major);
            // An empty year shows the placeholder; otherwise the stored string gets the year
            // suffix, e.g. "2013" shows as "2013年".
            inYear.setText(TextUtils.isEmpty(info.in_school_year) ? "请选择" : info.in_school_year + "年");
            degree.setText(Parser.parseDegree(info.degree), "请选择");
            // A score of 0 means no score, so only the type text is shown; a score of 650 appends
            // "(650)" to the type text.
            gaokaoType.setText(
                    Parser.parseGaokaoType(info.gaokao_type) + (info.gaokao_score == 0 ? "" : "(" + info.gaokao_score + ")"),
                    "请选择");
            description.setText(info.description);
            marks.setText(info.getFirstMark_honours());
            goodAt.setText(info.getFirstGood_at_honours());
            competition.setText(info.getFirstCompetition_honours());
            person.setText(info.getFirstPerson_honours());
            organize.setText(info.getFirstOrganize_honours());
            teachAchievement.setText(info.getFirstTeach_achievement_honours());
            // Status 1 locks the row: listener removed, row disabled, arrow hidden. The else
            // branch restores all three, because the cached and network passes may report
            // different statuses and the row must follow the latest one.
            if(info.certify_idcard_status == 1){
                idCard.setHint("已认证");
                idCard.setOnClickListener(null);
                idCard.setEnabled(false);
                idCard.setRightArrowVisible(false);
            } else {
                idCard.setHint(Parser.parseIdCardStatus(info.certify_idcard_status));
                idCard.setOnClickListener(this);
                idCard.setRightArrowVisible(true);
                idCard.setEnabled(true);
            }
            // Bank card and Alipay values are passed through StringUtils formatters before
            // display, so the row shows their formatted form rather than the raw stored value.
            creditCard.setText(StringUtils.bankCardWord(info.bank_card_number), "去绑定");
            alipayNumber.setText(StringUtils.phoneWord(info.alipay_account));
            // Re-renders the place rows and their enabled chain from the newly assigned recInfo.
            updatePlaceView();
        }
    }
    
    private void updatePlaceView(){
        // Falls back to an empty model so the rows can still show their hints if recInfo were
        // null.
        TeacherInfo info = recInfo == null ? new TeacherInfo() : recInfo;
        checkPlaceText(fromProvince, info.province, "省");
        checkPlaceText(fromCity, info.city, "市");
        checkPlaceText(fromDistrict, info.district, "地区");
        checkPlaceText(seniorProvince, info.senior_province, "省");
        checkPlaceText(seniorCity, info.senior_city, "市");
        checkPlaceText(seniorDistrict, info.senior_district, "地区");
        checkPlaceText(seniorSchool, info.senior_name, "学校");
        checkPlaceText(seniorMajor, info.senior_school_major, "分科");
        checkPlaceClickable();
    }
    
    /**
     * The literal "无地区划分" is shown as two spaces rather than as text. Because the text is then
     * non-empty, the TextView hides its hint and the row does not look unfilled. The hint is
     * reapplied on every call.
     */
    private void checkPlaceText(TextView tv, String value, String hint){
        tv.setText("无地区划分".equals(value) ? "  ": value);
        tv.setHint(hint);
    }
    
    /**
     * Enables each place level only when its parents are set. Example: province set and city empty
     * gives fromCity enabled and fromDistrict disabled. seniorSchool reads seniorDistrict's
     * enabled state, so it must be computed after that line. Hometown has no school level.
     */
    public void checkPlaceClickable(){
        fromCity.setEnabled(!TextUtils.isEmpty(recInfo.province));
        fromDistrict.setEnabled(!TextUtils.isEmpty(recInfo.city) && (!TextUtils.isEmpty(recInfo.province)));
        seniorCity.setEnabled(!TextUtils.isEmpty(recInfo.senior_province));
        seniorDistrict.setEnabled(!TextUtils.isEmpty(recInfo.senior_province) && !TextUtils.isEmpty(recInfo.senior_city));
        seniorSchool.setEnabled(seniorDistrict.isEnabled() && !TextUtils.isEmpty(recInfo.senior_district));
    }
    
    /**
     * Receives the broadcasts of place selections; lastType decides which group of fields is
     * replaced, and any other value (including the default 0) is ignored.
     */
    class UpdatePlaceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int lastType = intent.getIntExtra("lastType", 0);
            switch (lastType) {
                case TYPE_HOMETOWN:
                    // getStringExtra returns null for an absent key, so a broadcast without a
                    // level clears that level in recInfo.
                    recInfo.province = intent.getStringExtra("province");
                    recInfo.city = intent.getStringExtra("city");
                    recInfo.district = intent.getStringExtra("district");
                    // A hometown choice seeds each senior-school level only where it is still
                    // empty. Example: with no senior data, choosing a home province, city and
                    // district copies all three; an existing senior province is kept and only the
                    // empty city and district are filled.
                    if(TextUtils.isEmpty(recInfo.senior_province)) recInfo.senior_province = recInfo.province;
                    if(TextUtils.isEmpty(recInfo.senior_city)) recInfo.senior_city = recInfo.city;
                    if(TextUtils.isEmpty(recInfo.senior_district)) recInfo.senior_district = recInfo.district;
                    updatePlaceView();
                    break;
                case TYPE_SENIOR:
                    // A senior choice replaces all four senior fields, including the school, so a
                    // school left over from another district does not stay paired with the new
                    // place.
                    recInfo.senior_province = intent.getStringExtra("province");
                    recInfo.senior_city = intent.getStringExtra("city");
                    recInfo.senior_district = intent.getStringExtra("district");
                    recInfo.senior_name = intent.getStringExtra("school");
                    updatePlaceView();
                    break;
                default:
                    break;
                
            }
        }
    }
    
    /**
     * The branches are checked in order. The two system picker codes come first, then the preview
     * result, then the crop result, and all other codes share the final switch, which also
     * requires non-null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The camera writes straight to the file named in EXTRA_OUTPUT and returns no path, so for
        // PICK_FROM_CAMERA mImagePath already holds the path set in pickFromCamera and only the
        // gallery needs resolving.
        if (resultCode == Activity.RESULT_OK && (requestCode == PICK_FROM_GALLERY || requestCode == PICK_FROM_CAMERA)) {
        	if (requestCode == PICK_FROM_GALLERY && data != null) {
                Uri imageUri = data.getData();
                if (imageUri == null) return;
                String scheme = imageUri.getScheme();
                // A file URI already carries the path; any other scheme is resolved by querying
                // the content resolver for the DATA column.
                if ("file".equals(scheme)) {
                    mImagePath = imageUri.getPath();
                } else {
                    String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                    // Cleared first so a failed or empty query leaves no stale path from an
                    // earlier pick to be cropped.
                    mImagePath = null;
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // Guards both a missing column (index -1) and an empty cursor before
                            // reading; the finally closes the cursor either way.
                            if (columnIndex >= 0 && cursor.moveToFirst()) {
                                mImagePath = cursor.getString(columnIndex);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        	
            // With no usable path the flow simply stops and no crop screen opens.
            if (!TextUtils.isEmpty(mImagePath)) {
                Intent intent = new Intent(TeacherMessageActivity.this, PicCropActivity.class);
                intent.putExtra("path", mImagePath);
                intent.putExtra("square", true);
                startActivityForResult(intent, SURE_EDIT_PIC);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SURE_FROM_EDIT) {
        	// Last step of the chain: the preview returned its chosen path, which is uploaded.
        	mImagePath = data.getStringExtra("path");
            uploadImage();
        } else if (resultCode == Activity.RESULT_OK && requestCode == SURE_EDIT_PIC) {
        	// The crop screen returned the cropped file's path; it is shown in the preview screen,
        	// whose result comes back as SURE_FROM_EDIT.
        	mImagePath = data.getStringExtra("path");
            Intent intent = new Intent(TeacherMessageActivity.this, AvatarPreviewActivity.class);
            intent.putExtra("path", mImagePath);
            startActivityForResult(intent, SURE_FROM_EDIT);
        } else if((resultCode == Activity.RESULT_OK) && data != null){
            switch(requestCode){
                case MODIFY_PHONE:
                    String newPhone = data.getStringExtra("phone");
                    // The new number is shown and stored together, so a later phone edit starts
                    // from it.
                    phone.setText(newPhone);
                    recInfo.phone = newPhone;
                    break;
                case MODIFY_DESCRIPTION:
                    String des = data.getStringExtra("result");
                    description.setText(des);
                    recInfo.description = des;
                    break;
                case MODIFY_GAOKAOTYPE:
                    // The item's value holds the type code and its extra the score or null. A null
                    // extra becomes score 0, which means the row shows no bracketed score.
                    GenItem newGKItem = (GenItem) data.getSerializableExtra("item");
                    if(newGKItem != null){
                        recInfo.gaokao_type = (Integer) newGKItem.value;
                        if(newGKItem.extra != null){
                            recInfo.gaokao_score = (Integer) newGKItem.extra;
                        } else {
                            recInfo.gaokao_score = 0;
                        }
                        if(recInfo.gaokao_score != 0) {
                            gaokaoType.setText(newGKItem.content + "(" + recInfo.gaokao_score + ")");
                        } else {
                            gaokaoType.setText(newGKItem.content);
                        }
                        RequestParams params = BaseApi.generateRequestParams();
                        params.put("gaokao_type", "" + recInfo.gaokao_type);
                        params.put("gaokao_score", "" + recInfo.gaokao_score);
                    }
                    break;
                case MODIFY_INYEAR:
                    GenItem newInYearItem = (GenItem) data.getSerializableExtra("item");
                    if(newInYearItem != null){
                        inYear.setText(newInYearItem.content);
                        // Stored as the decimal string of the chosen year, e.g. 2013 becomes
                        // "2013", matching the string form fillData reads.
                        recInfo.in_school_year = "" + ((Integer) newInYearItem.value).intValue();
                    }
                    break;
                case MODIFY_DEGREE:
                    GenItem newDegreeItem = (GenItem) data.getSerializableExtra("item");
                    if(newDegreeItem != null){
                        degree.setText(newDegreeItem.content);
                        recInfo.degree = (Integer) newDegreeItem.value;
                    }
                    break;
                case MODIFY_EXPERIENCE:
                    GenItem newExpItem = (GenItem) data.getSerializableExtra("item");
                    if(newExpItem != null){
                        experience.setText(newExpItem.content);
                        recInfo.experience_year = (Integer) newExpItem.value;
                    }
                    break;
                // Each honour editor returns the full array, which replaces the old one; the row
                // then shows only its first entry.
                case ADD_GOODAT:
                    String[] good_at_honours = data.getStringArrayExtra("results");
                    recInfo.good_at_honours = good_at_honours;
                    goodAt.setText(recInfo.getFirstGood_at_honours());
                    break;
                case ADD_COMPETITION:
                    String[] competition_honours = data.getStringArrayExtra("results");
                    recInfo.competition_honours = competition_honours;
                    competition.setText(recInfo.getFirstCompetition_honours());
                    break;
                case ADD_PERSON:
                    String[] person_honours = data.getStringArrayExtra("results");
                    recInfo.person_honours = person_honours;
                    person.setText(recInfo.getFirstPerson_honours());
                    break;
                case ADD_ORGANIZE:
                    String[] organize_honours = data.getStringArrayExtra("results");
                    recInfo.organize_honours = organize_honours;
                    organize.setText(recInfo.getFirstOrganize_honours());
                    break;
                case ADD_TEACH:
                    String[] teach_achievement_honours = data.getStringArrayExtra("results");
                    recInfo.teach_achievement_honours = teach_achievement_honours;
                    teachAchievement.setText(recInfo.getFirstTeach_achievement_honours());
                    break;
                case ADD_MARKS:
                    String[] mark_honours = data.getStringArrayExtra("results");
                    recInfo.mark_honours = mark_honours;
                    marks.setText(recInfo.getFirstMark_honours());
                    break;
                // Status is set to 2 locally and rendered through Parser. The row stays enabled
                // with its arrow, so the teacher can reopen the editor before the server reports a
                // new status.
                case ID_CARD:
                    recInfo.id_card = data.getStringExtra("id_card");
                    recInfo.id_card_image = data.getStringExtra("id_card_image");
                    recInfo.certify_idcard_status = 2;
                    idCard.setHint(Parser.parseIdCardStatus(recInfo.certify_idcard_status));
                    idCard.setRightArrowVisible(true);
                    idCard.setEnabled(true);
                    
                    break;
                case CREDIT_CARD:
                    recInfo.bank_card_branch = data.getStringExtra("bank_card_branch");
                    recInfo.bank_card_name = data.getStringExtra("bank_card_name");
                    recInfo.bank_card_number = data.getStringExtra("bank_card_number");
                    recInfo.bank_city = data.getStringExtra("bank_city");
                    recInfo.bank_name = data.getStringExtra("bank_name");
                    recInfo.bank_province = data.getStringExtra("bank_province");
                    // The numeric ids default to their current values when the editor omits them,
                    // while the string fields become null when their extras are absent.
                    recInfo.bank_city_id = data.getIntExtra("bank_city_id", recInfo.bank_city_id);
                    recInfo.bank_province_id = data.getIntExtra("bank_province_id", recInfo.bank_province_id);
                    creditCard.setText(StringUtils.bankCardWord(recInfo.bank_card_number));
                    break;
                case ALIPAY_NUMBER:
                    recInfo.alipay_account = data.getStringExtra("alipay_account");
                    recInfo.alipay_name = data.getStringExtra("alipay_name");
                    alipayNumber.setText(StringUtils.phoneWord(recInfo.alipay_account));
                    break;
                // Only the item's display text is stored, since these items carry the same string
                // as text and value.
                case SENIOR_MAJOR:
                    GenItem newDivItem = (GenItem) data.getSerializableExtra("item");
                    if(newDivItem != null){
                        recInfo.senior_school_major = newDivItem.content;
                        // This passes a hint with an asterisk, while updatePlaceView passes the
                        // plain one, so the next updatePlaceView call sets the hint back.
                        checkPlaceText(seniorMajor, recInfo.senior_school_major, "分科 *");
                    }
                    break;
            }
        }
    }

    /**
     * 弹出更改头像的popupwindow
     */
    public void modifyAvatar() {
        // Both popups are created lazily on first use and reused afterwards. The full-screen
        // background window is a black layer at alpha 153 of 255, about 60 percent, that dims the
        // page behind the choices.
        if (mPhotoPopupWindow == null) {
            LinearLayout layout = new LinearLayout(getApplication());
            layout.setBackgroundColor(Color.argb(153, 0, 0, 0));
            mBackgroundPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);
            View popView = LayoutInflater.from(this).inflate(R.layout.public_photo_pick_view, null);
            mPhotoPopupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            // Together with outside-touchable and focusable, this lets taps outside and the back
            // key close the choice popup.
            mPhotoPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPhotoPopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
            mPhotoPopupWindow.setOutsideTouchable(true);
            mPhotoPopupWindow.setFocusable(true);
            // The dim layer has no dismiss logic of its own; it closes only when the choice popup
            // does, whether by cancel, outside tap, onPause or a choice.
            mPhotoPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBackgroundPopupWindow.dismiss();
                }
            });
            popView.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoPopupWindow.dismiss();
                }
            });
            // Album and camera buttons go to the activity's onClick, which starts the picker and
            // then dismisses the popup.
            popView.findViewById(R.id.pop_user_modify_avatar_from_album).setOnClickListener(this);
            popView.findViewById(R.id.pop_user_modify_avatar_from_camera).setOnClickListener(this);
            // The inflated view fills the screen, so a tap anywhere outside the buttons lands here
            // and closes the popup.
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoPopupWindow.dismiss();
                }
            });
        }

        // The check prevents a second dim layer stacking on repeat taps. The background is shown
        // first so the choice popup sits above it.
        if (!mPhotoPopupWindow.isShowing()) {
            mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mPhotoPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Closing the choice popup here also closes the dim layer through the dismiss listener, so
        // neither stays on screen across the pause.
        if ((mPhotoPopupWindow != null) && (mPhotoPopupWindow.isShowing())) {
            mPhotoPopupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            // The picker is started before the popup is dismissed; the picker's result comes back
            // through onActivityResult.
            case R.id.pop_user_modify_avatar_from_album:
                pickFromGallery();
                if (mPhotoPopupWindow != null) {
                    mPhotoPopupWindow.dismiss();
                }
                break;
            case R.id.pop_user_modify_avatar_from_camera:
                pickFromCamera();
                if (mPhotoPopupWindow != null) {
                    mPhotoPopupWindow.dismiss();
                }
                break;
            case R.id.avatar_layout:
                modifyAvatar();
                break;
            case R.id.phone:
                // Passes the current phone so the editor can show it; the new one returns as the
                // "phone" extra.
                Intent phoneIntent = new Intent(this, ChangeMobileActivity.class);
                phoneIntent.putExtra("phone", recInfo.phone);
                startActivityForResult(phoneIntent, MODIFY_PHONE);
                break;
            case R.id.description:
                Intent desIntent = new Intent(this, DescriptionEditActivity.class);
                // The minimum length of 10 is sent to the editor along with the current text; this
                // screen does not check the length itself.
                desIntent.putExtra("hint", "可以介绍自己的性格、经历、特长等，不少于10字");
                desIntent.putExtra("title", "个人介绍");
                desIntent.putExtra("content", recInfo.description);
                desIntent.putExtra("minLength", 10);
                startActivityForResult(desIntent, MODIFY_DESCRIPTION);
                break;
            case R.id.experience:
                Intent expIntent = new Intent(TeacherMessageActivity.this, ChooseListActivity.class);
                ArrayList<GenItem> expList = new ArrayList<GenItem>();
                // Values 1 to 5 are stored as experience_year; 5 stands for more than four years.
                expList.add(new GenItem("1年", 1));
                expList.add(new GenItem("2年", 2));
                expList.add(new GenItem("3年", 3));
                expList.add(new GenItem("4年", 4));
                expList.add(new GenItem("4年以上", 5));
                expIntent.putExtra("item_list", expList);
                expIntent.putExtra("list_title", "选择家教经验");
                expIntent.putExtra("api_category", 8);
                expIntent.putExtra("api_key", "experience_year");
                // "origin" is the current value as a string, e.g. experience 3 sends "3".
                expIntent.putExtra("origin", "" + recInfo.experience_year);
                startActivityForResult(expIntent, MODIFY_EXPERIENCE);
                break;
            case R.id.in_school_year:
                // 最近11年的入学年份，最晚从2015年起
                Intent schoolIntent = new Intent(TeacherMessageActivity.this, ChooseListActivity.class);
                ArrayList<GenItem> items = new ArrayList<GenItem>();
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                // Clamps the newest year so a device clock set before 2015 still lists from 2015.
                // Example: in 2020 the list runs 2020 down to 2010, always 11 entries.
                if (currentYear < 2015) currentYear = 2015;
                for (int index = 0; index < 11; index++) {
                    items.add(new GenItem((currentYear - index) + "年", currentYear - index));
                }
                schoolIntent.putExtra("item_list", items);
                schoolIntent.putExtra("list_title", "选择入学年份");
                schoolIntent.putExtra("api_category", 3);
                schoolIntent.putExtra("api_key", "in_school_year");
                schoolIntent.putExtra("origin", "" + recInfo.in_school_year);
                startActivityForResult(schoolIntent, MODIFY_INYEAR);
                break;
            case R.id.degree:
                Intent degreeIntent = new Intent(TeacherMessageActivity.this, ChooseListActivity.class);
                ArrayList<GenItem> degreeList = new ArrayList<GenItem>();
                degreeList.add(new GenItem("学士", 1));
                degreeList.add(new GenItem("硕士", 2));
                degreeList.add(new GenItem("博士", 3));
                degreeIntent.putExtra("item_list", degreeList);
                degreeIntent.putExtra("list_title", "选择学位");
                degreeIntent.putExtra("api_category", 4);
                degreeIntent.putExtra("api_key", "degree");
                degreeIntent.putExtra("origin", "" + recInfo.degree);
                startActivityForResult(degreeIntent, MODIFY_DEGREE);
                break;
            case R.id.from_province:
                // Place pickers use startActivity, and their choice returns by broadcast. "type"
                // is the level, 0 province to 3 school, and each level also passes the parents
                // already chosen, with lastType naming the group to update.
                Intent fromProIntent = new Intent(this, PlacesListActivity.class);
                fromProIntent.putExtra("type", 0);
                fromProIntent.putExtra("lastType", TYPE_HOMETOWN);
                startActivity(fromProIntent);
                break;
            case R.id.from_city:
                Intent fromCityIntent = new Intent(this, PlacesListActivity.class);
                fromCityIntent.putExtra("type", 1);
                fromCityIntent.putExtra("lastType", TYPE_HOMETOWN);
                fromCityIntent.putExtra("province", recInfo.province);
                startActivity(fromCityIntent);
                break;
            case R.id.from_district:
                Intent fromDisIntent = new Intent(this, PlacesListActivity.class);
                fromDisIntent.putExtra("type", 2);
                fromDisIntent.putExtra("lastType", TYPE_HOMETOWN);
                fromDisIntent.putExtra("province", recInfo.province);
                fromDisIntent.putExtra("city", recInfo.city);
                startActivity(fromDisIntent);
                break;
            case R.id.senior_province:
                Intent fromSeniorProIntent = new Intent(this, PlacesListActivity.class);
                fromSeniorProIntent.putExtra("type", 0);
                fromSeniorProIntent.putExtra("lastType", TYPE_SENIOR);
                startActivity(fromSeniorProIntent);
                break;
            case R.id.senior_city:
                Intent fromSeniorCityIntent = new Intent(this, PlacesListActivity.class);
                fromSeniorCityIntent.putExtra("type", 1);
                fromSeniorCityIntent.putExtra("lastType", TYPE_SENIOR);
                fromSeniorCityIntent.putExtra("province", recInfo.senior_province);
                startActivity(fromSeniorCityIntent);
                break;
            case R.id.senior_district:
                Intent fromSeniorDisIntent = new Intent(this, PlacesListActivity.class);
                fromSeniorDisIntent.putExtra("type", 2);
                fromSeniorDisIntent.putExtra("lastType", TYPE_SENIOR);
                fromSeniorDisIntent.putExtra("province", recInfo.senior_province);
                fromSeniorDisIntent.putExtra("city", recInfo.senior_city);
                startActivity(fromSeniorDisIntent);
                break;
            case R.id.senior_school:
                Intent fromSeniorSchoolIntent = new Intent(this, PlacesListActivity.class);
                fromSeniorSchoolIntent.putExtra("type", 3);
                fromSeniorSchoolIntent.putExtra("lastType", TYPE_SENIOR);
                fromSeniorSchoolIntent.putExtra("province", recInfo.senior_province);
                fromSeniorSchoolIntent.putExtra("city", recInfo.senior_city);
                fromSeniorSchoolIntent.putExtra("district", recInfo.senior_district);
                startActivity(fromSeniorSchoolIntent);
                break;
            case R.id.senior_major:
                Intent divIntent = new Intent(TeacherMessageActivity.this, ChooseListActivity.class);
                ArrayList<GenItem> divList = new ArrayList<GenItem>();
                // Text and value are the same string here, and the result handler reads the text.
                divList.add(new GenItem("理科", "理科"));
                divList.add(new GenItem("文科", "文科"));
                divList.add(new GenItem("艺术", "艺术"));
                divList.add(new GenItem("体育", "体育"));
                divList.add(new GenItem("其他", "其他"));
                divIntent.putExtra("item_list", divList);
                divIntent.putExtra("list_title", "选择分科");
                divIntent.putExtra("api_category", 6);
                divIntent.putExtra("api_key", "senior_school_major");
                divIntent.putExtra("origin", "" + recInfo.senior_school_major);
                startActivityForResult(divIntent, SENIOR_MAJOR);
                break;
            case R.id.gaokao_type:
                Intent gaokaoIntent = new Intent(TeacherMessageActivity.this, ChooseListActivity.class);
                ArrayList<GenItem> typeList = new ArrayList<GenItem>();
                // The three-argument items carry 0 as first argument only for 保送 and 1 for the
                // rest. Values 1 to 5 become gaokao_type.
                typeList.add(new GenItem(1, "普通高考", 1));
                typeList.add(new GenItem(0, "保送", 2));
                typeList.add(new GenItem(1, "自招", 3));
                typeList.add(new GenItem(1, "特长生", 4));
                typeList.add(new GenItem(1, "其他", 5));
                gaokaoIntent.putExtra("item_list", typeList);
                gaokaoIntent.putExtra("list_title", "选择高考类型");
                gaokaoIntent.putExtra("api_category", 7);
                gaokaoIntent.putExtra("api_key", "");
                // Type and score are concatenated without a separator, e.g. type 1 with score 650
                // sends "1650".
                gaokaoIntent.putExtra("origin", "" + recInfo.gaokao_type + recInfo.gaokao_score);
                startActivityForResult(gaokaoIntent, MODIFY_GAOKAOTYPE);
                break;
            case R.id.mark_honours:
                // Each honour kind opens the same editor with its own hint, title, current array
                // and a category number. The six kinds use 1 to 6, and this one uses 4.
                Intent marksIntent = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                marksIntent.putExtra("hint", "填写成绩优势，如：高考数学149/北大自招加分20/四级英语600");
                marksIntent.putExtra("title", "成绩优势");
                marksIntent.putExtra("honours", recInfo.mark_honours);
                marksIntent.putExtra("honours_category", 4);
                startActivityForResult(marksIntent, ADD_MARKS);
                break;
            case R.id.good_at_honours:
                // 添加擅长知识模块的荣誉
                Intent goodIntent = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                goodIntent.putExtra("hint", "填写擅长知识模块，如：数学-几何/语文-作文/英语-阅读");
                goodIntent.putExtra("title", "擅长模块");
                goodIntent.putExtra("honours", recInfo.good_at_honours);
                goodIntent.putExtra("honours_category", 5);
                startActivityForResult(goodIntent, ADD_GOODAT);
                break;
            case R.id.competition_honours:
                // 添加竞赛获奖的荣誉
                Intent competition = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                competition.putExtra("hint", "填写竞赛获奖信息，如：全省高中物理竞赛一等奖");
                competition.putExtra("title", "竞赛获奖");
                competition.putExtra("honours", recInfo.competition_honours);
                competition.putExtra("honours_category", 1);
                startActivityForResult(competition, ADD_COMPETITION);
                break;
            case R.id.person_honours:
                // 添加个人荣誉的荣誉
                Intent personIntent = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                personIntent.putExtra("hint", "填写个人荣誉，如：全校三好学生/省级优秀学生");
                personIntent.putExtra("title", "个人荣誉");
                personIntent.putExtra("honours", recInfo.person_honours);
                personIntent.putExtra("honours_category", 2);
                startActivityForResult(personIntent, ADD_PERSON);
                break;
            case R.id.organize_honours:
                // 添加社团荣誉的荣誉
                Intent organizeIntent = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                organizeIntent.putExtra("hint", "填写参加社团的荣誉信息，如：精武社-浙江大学十佳社团");
                organizeIntent.putExtra("title", "社团荣誉");
                organizeIntent.putExtra("honours", recInfo.organize_honours);
                organizeIntent.putExtra("honours_category", 3);
                startActivityForResult(organizeIntent, ADD_ORGANIZE);
                break;
            case R.id.teach_achievement_honours:
                // 添加教学成果的荣誉
                Intent teachIntent = new Intent(TeacherMessageActivity.this, HonoursEditActivity.class);
                teachIntent.putExtra("hint", "填写教学成果，如：XX同学经过半年辅导数学成绩从30分提高到90分");
                teachIntent.putExtra("title", "教学成果");
                teachIntent.putExtra("honours", recInfo.teach_achievement_honours);
                teachIntent.putExtra("honours_category", 6);
                startActivityForResult(teachIntent, ADD_TEACH);
                break;
            case R.id.id_card:
                // The current number and image are passed so the editor opens prefilled.
                Intent idIntent = new Intent(TeacherMessageActivity.this, IdCardEditActivity.class);
                idIntent.putExtra("id_card", recInfo.id_card);
                idIntent.putExtra("id_card_image", recInfo.id_card_image);
                startActivityForResult(idIntent, ID_CARD);
                break;
            case R.id.credit_card:
                // All eight bank fields are passed, and the CREDIT_CARD result handler writes the
                // same eight back.
                Intent bankIntent = new Intent(TeacherMessageActivity.this, BankCardActivity.class);
                bankIntent.putExtra("bank_name", recInfo.bank_name);
                bankIntent.putExtra("bank_province_id", recInfo.bank_province_id);
                bankIntent.putExtra("bank_city_id", recInfo.bank_city_id);
                bankIntent.putExtra("bank_card_number", recInfo.bank_card_number);
                bankIntent.putExtra("bank_card_name", recInfo.bank_card_name);
                bankIntent.putExtra("bank_card_branch", recInfo.bank_card_branch);
                bankIntent.putExtra("bank_province", recInfo.bank_province);
                bankIntent.putExtra("bank_city", recInfo.bank_city);
                startActivityForResult(bankIntent, CREDIT_CARD);
                break;
            case R.id.alipay_number:
                // Current account and name are passed so the editor opens prefilled.
                Intent alipayIntent = new Intent(this, AlipayNumberActivity.class);
                alipayIntent.putExtra("alipay_account", recInfo.alipay_account);
                alipayIntent.putExtra("alipay_name", recInfo.alipay_name);
                startActivityForResult(alipayIntent, ALIPAY_NUMBER);
                break;
            default:
                break;
        }
    }

    /**
     * Checks that some app can handle the pick before starting it, so a device without a gallery
     * gets a toast instead of a crash.
     */
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, PICK_FROM_GALLERY);
        } else {
            ToastUtil.show("无法启动");
        }
    }

    /**
     * The photo file is created first and its path saved in mImagePath, because the camera result
     * carries no path. If no file can be created, the camera is not started.
     */
    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fullScreen", false);
        intent.putExtra("showActionIcons", false);

        File photoFile = MediaUtil.setUpPhotoFile(1);
        if (photoFile != null) {
            mImagePath = photoFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } else {
            ToastUtil.show("调用失败");
        }
    }

    /**
     * Uploads a scaled-down copy of mImagePath as "headpic". Any failure to find or open that copy
     * sends a null stream under the same key instead.
     */
    private void uploadImage(){
        RequestParams params = BaseApi.generateRequestParams();
        File indexFile = com.minevia.android.common.util.BitmapUtils.getSmallBitmapFile(this, mImagePath);
        if (!TextUtils.isEmpty(mImagePath) && indexFile != null) {
            try {
                InputStream is = new FileInputStream(indexFile);
                params.put("headpic", is);
            } catch (FileNotFoundException e) {
                params.put("headpic", (InputStream) null);
                e.printStackTrace();
            }
        } else {
            params.put("headpic", (InputStream) null);
        }
        // On success the local bitmap replaces the avatar view. The session avatar becomes a file
        // URI to this path, which fillData prefers on its cache pass, and a user-info-change
        // broadcast is sent. A failure leaves the previous avatar and session untouched.
        TeacherInfoUpdateManager.changeNormal(this, 1, params, new TeacherInfoUpdateManager.UpdateListener() {
            @Override
            public void onSuccess(String result) {
                Bitmap image = com.minevia.android.common.util.BitmapUtils.getSmallBitmap(mImagePath);
                if (image != null) {
                    mAvatarView.setImageBitmap(image);
                }
                UserSession.getInstance().setUserAvatar("file:///" + mImagePath);
                sendBroadcast(new Intent("ACTION_USER_INFO_CHANGE"));
            }
            @Override
            public void onFailure() {
                
            }
        });
    }
    
}
