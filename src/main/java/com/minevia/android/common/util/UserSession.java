/*
 * Stores the signed-in user's profile and tokens in a SharedPreferences file whose name is passed
 * to init. init replaces the static instance that getInstance returns, so getInstance yields null
 * until init has run. Each setter opens its own editor and applies one key, and each getter
 * returns an empty string, zero or false when its key is absent. Login state is derived from the
 * stored token, and logout overwrites most keys with those empty values.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserSession {

    private Context context;
    private SharedPreferences prefs;

    /**
     * volatile makes an instance set by init on one thread visible to getInstance on other
     * threads. init does no locking, so a second call simply replaces the instance.
     */
    private static volatile UserSession instance;

    // 偏好设置的键值
    private static final String KEY_USER_ID = "user_id"; // 用户编号
    private static final String KEY_USER_TOKEN = "user_token"; // 用户token
    private static final String KEY_USER_IM_TOKEN = "user_im_token"; // 用户的im token
    private static final String KEY_USER_ACCOUNT = "user_account"; // 用户账号
    private static final String KEY_USER_PORTRAIT = "user_portrait"; // 用户头像地址
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_FULLNAME = "user_fullname";
    private static final String KEY_USER_MOBILE = "user_mobile";
    private static final String KEY_USER_SCHOOL_ID = "user_school_id";
    private static final String KEY_USER_SCHOOL = "user_school";
    private static final String KEY_USER_PLACE_ID = "user_place_id";
    private static final String KEY_USER_PLACE = "user_place";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_SUBJECT_TEACHER_SEL = "perf_subject_teacher_sel";
    private static final String KEY_USER_IS_DEAN = "user_is_dean";
    private static final String KEY_USER_HAS_RECOMMEND_COURSE = "user_has_recommend_course";

    //默认值
    private final String defaultString = "";
    private final int defaultInt = 0;
    private final boolean defaultFlag = false;

    private UserSession(Context context, String fileName) {

        this.context = context;
        prefs = this.context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void init(Context context, String id) {
        instance = new UserSession(context, id);
    }

    public static UserSession getInstance() {
        return instance;
    }

    // 是否登陆

    /**
     * 是否登陆了帐号
     *
     * @return 登陆与否
     */
    public boolean isLogin() {
        // Logged in means a non-empty token. logout stores "", so isLogin turns false right after
        // it.
        return !TextUtils.isEmpty(getUserToken());
    }

    // 退出操作

    /**
     * 退出登陆，将一些默认值重置
     */
    public void logout() {
        // Each setter applies on its own, so logout makes many separate writes rather than one
        // batch. The account key is not reset and survives logout. Resetting the reported-cid flag
        // at the end goes through Preferences.getInstance, which throws if Preferences was never
        // initialised.
        setUserId(0);
        setUserToken("");
        setUserImToken("");
        setUserPlace("");
        setUserPlaceId(0);
        setUserSchool("");
        setUserSchoolId(0);
        setUserAvatar("");
        setUserEmail("");
        setUserMobile("");
        setUserDescription("");
        setUserSubject("");
        setUserNick("");
        setUserAvatar("");
        setUserIsDean(false);
        setUserHasRecommendCourse(false);

        // 重置个推cid的上报标记
        Preferences.getInstance().set("getui_has_reported_cid", false);
    }

    // 用户编号
    public void setUserId(long userId) {
        // The id is stored as a long. getUserId reads 0 when no user is saved, which is also the
        // value logout writes.
        prefs.edit().putLong(KEY_USER_ID, userId).apply();
    }

    public long getUserId() {
        return prefs.getLong(KEY_USER_ID, 0);
    }

    // 用户token
    public void setUserToken(String userToken) {
        prefs.edit().putString(KEY_USER_TOKEN, userToken).apply();
    }

    public String getUserToken() {
        // With "" as the default, a token that was never set and a logged-out one look the same to
        // isLogin.
        return prefs.getString(KEY_USER_TOKEN, "");
    }

    // 用户的im token
    public void setUserImToken(String userImToken) {
        prefs.edit().putString(KEY_USER_IM_TOKEN, userImToken).apply();
    }

    public String getUserImToken() {
        return prefs.getString(KEY_USER_IM_TOKEN, "");
    }

    // 用户账号
    public void setUserAccount(String userAccount) {
        prefs.edit().putString(KEY_USER_ACCOUNT, userAccount).apply();
    }

    public String getUserAccount() {
        return prefs.getString(KEY_USER_ACCOUNT, "");
    }

    // 用户头像地址
    public void setUserAvatar(String avatarUrl) {
        prefs.edit().putString(KEY_USER_PORTRAIT, avatarUrl).apply();
    }

    public String getUserAvatar() {
        return prefs.getString(KEY_USER_PORTRAIT, "");
    }

    // 设置用户邮箱
    public void setUserEmail(String email) {
        prefs.edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    // 设置用户呢称
    public void setUserNick(String nickName) {
        // The nickname is stored under the "user_fullname" key, which getUserNick reads back.
        prefs.edit().putString(KEY_USER_FULLNAME, nickName).apply();
    }

    public String getUserNick() {
        return prefs.getString(KEY_USER_FULLNAME, "");
    }

    // 设置用户教学科目
    public void setUserSubject(String subject) {
        prefs.edit().putString(KEY_SUBJECT_TEACHER_SEL, subject).apply();
    }

    public String getUserSubject() {
        return prefs.getString(KEY_SUBJECT_TEACHER_SEL, "");
    }

    // 设置用户简介
    public void setUserDescription(String description) {
        prefs.edit().putString(KEY_USER_DESCRIPTION, description).apply();
    }

    public String getUserDescription() {
        return prefs.getString(KEY_USER_DESCRIPTION, "");
    }

    // 设置用户手机号
    public void setUserMobile(String mobile) {
        prefs.edit().putString(KEY_USER_MOBILE, mobile).apply();
    }

    public String getUserMobile() {
        return prefs.getString(KEY_USER_MOBILE, "");
    }

    // 设置用户所在地区编号
    public void setUserPlaceId(int placeId) {
        // Place and school ids are stored as ints, unlike the long user id.
        prefs.edit().putInt(KEY_USER_PLACE_ID, placeId).apply();
    }

    public int getUserPlaceId() {
        return prefs.getInt(KEY_USER_PLACE_ID, 0);
    }

    // 设置用户所在地区
    public void setUserPlace(String place) {
        prefs.edit().putString(KEY_USER_PLACE, place).apply();
    }

    public String getUserPlace() {
        return prefs.getString(KEY_USER_PLACE, "");
    }

    // 设置用户所在学校
    public void setUserSchool(String school) {
        prefs.edit().putString(KEY_USER_SCHOOL, school).apply();
    }

    public String getUserSchool() {
        return prefs.getString(KEY_USER_SCHOOL, "");
    }

    // 设置用户所在学校Id
    public void setUserSchoolId(int schoolId) {
        prefs.edit().putInt(KEY_USER_SCHOOL_ID, schoolId).apply();
    }

    public int getUserSchoolId() {
        return prefs.getInt(KEY_USER_SCHOOL_ID, 0);
    }

    public void setUserIsDean(boolean isDean) {
        prefs.edit().putBoolean(KEY_USER_IS_DEAN, isDean).apply();
    }

    /**
     * isDean and hasRecommendCourse read false when unset, which matches the values logout writes.
     */
    public boolean isDean() {
        return prefs.getBoolean(KEY_USER_IS_DEAN, false);
    }

    public void setUserHasRecommendCourse(boolean hasRecommendCourse) {
        prefs.edit().putBoolean(KEY_USER_HAS_RECOMMEND_COURSE, hasRecommendCourse).apply();
    }

    public boolean hasRecommendCourse() {
        return prefs.getBoolean(KEY_USER_HAS_RECOMMEND_COURSE, false);
    }

    public String getUserUniquePrefKey(String key) {
        // Appends the current user id to key to make a per-user key. For example, "draft" with
        // user 42 gives "draft42", and after logout the id is 0, which gives "draft0".
        return key + getUserId();
    }
}
