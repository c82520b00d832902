package im.dayi.app.android.module.update;

import com.alibaba.fastjson.JSONObject;

/**
 * The latest released version, from the data of the app update answer:
 * version_code, version_name, download_url, enforce (1 = the update is forced), change_log.
 */
public class ApkVersionInfo {

    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private int enforce;
    private String changeLog;

    public ApkVersionInfo(JSONObject json) {
        versionCode = json.getIntValue("version_code");
        versionName = json.getString("version_name");
        downloadUrl = json.getString("download_url");
        enforce = json.getIntValue("enforce");
        changeLog = json.getString("change_log");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getEnforce() {
        return enforce;
    }

    public String getChangeLog() {
        return changeLog;
    }
}
