/*
 * Process-wide wrapper over one SharedPreferences file, held as a static singleton. init must run
 * before getInstance, which otherwise throws. Each init call replaces the instance, and its
 * constructor seeds default values for four keys that are not yet present. set stores a value
 * according to its runtime type and writes with apply, and the typed getters fall back to null,
 * false or zero when a key is missing.
 */
package com.minevia.android.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * 偏好设置工具类
 * 统一接入SharedPreferences，提供一系列操作方法
 */
public class Preferences {

    private static final String DEFAULT_PREFS_NAME = "im.dayi.app"; // 默认参数
    private static Preferences instance;
    private SharedPreferences prefs;
    private static boolean initialized = false;

    /**
     * Defaults are written only for absent keys, so values the user has changed survive every
     * init.
     */
    private Preferences(Context context, String name) {

        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 默认问题状态
        if (!prefs.contains("pref_question_default_status")) {
            editor.putInt("pref_question_default_status", 2);
        }
        // kp版本的初始值
        if (!prefs.contains("pref_kp_version")) {
            editor.putString("pref_kp_version", "1");
        }
        // 新消息提示音
        if (!prefs.contains(("pref_notification_voice"))) {
            editor.putBoolean("pref_notification_voice", true);
        }
        // 新消息震动
        if (!prefs.contains(("pref_notification_vibrate"))) {
            editor.putBoolean("pref_notification_vibrate", true);
        }
        // One apply covers all the seeded defaults. It updates memory at once and writes to disk
        // in the background.
        editor.apply();
    }

    public static void init(Context context) {
        instance = new Preferences(context, DEFAULT_PREFS_NAME);
        initialized = true;
    }

    public static void init(Context context, String name) {
        instance = new Preferences(context, name);
        initialized = true;
    }


    public static Preferences getInstance() {
        if (!initialized) {
            throw new RuntimeException("You should init context first");
        }
        return instance;
    }

    @TargetApi(11)
    public void set(String key, Object value) {
        SharedPreferences.Editor edit = prefs.edit();

        // A null value is stored as the empty string, so getString returns "" rather than null for
        // that key.
        value = value == null ? "" : value;

        if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            // The Set is stored as Set<String>, so its elements are expected to be strings.
            edit.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type, such as Double, is rejected with a RuntimeException.
            throw new RuntimeException("Not support type");
        }
        edit.apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A missing key reads as false, so this can't tell false from absent; use hasKey for that.
     */
    public Boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public Integer getInteger(String key) {
        return prefs.getInt(key, 0);
    }

    public Float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public Long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    @TargetApi(11)
    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, null);
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

}
