/*
 * Static Android helpers that read text from assets and raw resources, keep a persisted device
 * identifier, report the app's version and package info, format timestamps given in seconds, and
 * launch the package installer for an APK file. getDeviceId stores its result through Preferences,
 * so Preferences.init must run before it. The other helpers only need a Context.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.anchorer.lib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * App工具类
 */
public class AppUtils {

    /**
     * 从Assets读取文本文件
     */
    public static String readFromAsset(Context context, String fileName) {
        // On an IOException the empty string is returned, so callers can't tell a missing asset
        // from an empty one.
        String result = "";
        try {
            InputStream in = context.getAssets().open(fileName);
            int length = in.available(); // 获取文件的字节数
            byte[] buffer = new byte[length]; // 创建byte数组
            // The whole file is read in one call into a buffer sized from available(), then
            // decoded as UTF-8.
            in.read(buffer);
            in.close();
            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            Logger.e("DYJ", "ReadFromAssets Exception", e);
        }
        return result;
    }

    /**
     * 获取设备ID
     */
    public static String getDeviceId(Context context) {
        String meid;
        Preferences prefs = Preferences.getInstance();
        // The value is cached under "pref_device_id". The telephony service is queried only when
        // that key is missing or empty.
        meid = prefs.getString("pref_device_id");
        if (TextUtils.isEmpty(meid)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text "null", so hashCode below
            // never sees null.
            String DEVICE_ID = "" + tm.getDeviceId();
            String SIM_SERIAL = "" + tm.getSimSerialNumber();
            String ANDROID_ID = ""
                    + android.provider.Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Builds the UUID from three 32-bit hashes. The ANDROID_ID hash, sign-extended, fills
            // the high 64 bits. The device ID hash is shifted into the upper half of the low 64
            // bits, and the SIM serial hash fills the lower half, masked with 0xffffffffL so that
            // sign extension doesn't overwrite the shifted part.
            meid = new UUID(ANDROID_ID.hashCode(),
                    ((long) DEVICE_ID.hashCode() << 32) | (SIM_SERIAL.hashCode() & 0xffffffffL)).toString();
            prefs.set("pref_device_id", meid);
        }
        return meid;
    }

    /**
     * 获取应用程序版本名称信息
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        // Any exception, not only NameNotFoundException, yields an empty string.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    /**
     * 获取Res的字符串
     *
     * @return 对应的字符串
     */
    public static String getRawString(Context context, int resID) {
        String resultString = null;
        StringWriter outStringWriter = new StringWriter();
        InputStream inStream = context.getResources().openRawResource(resID);
        if (inStream != null) {
            // Reads in 1024-char chunks with the platform default charset. On an IOException the
            // method returns null instead of partial text.
            InputStreamReader inStreamReader = new InputStreamReader(inStream);
            char[] inputBuffer = new char[1024];
            try {
                int charRead;
                while ((charRead = inStreamReader.read(inputBuffer, 0, inputBuffer.length)) != -1) {
                    outStringWriter.write(inputBuffer, 0, charRead);
                }
                inStreamReader.close();
                resultString = outStringWriter.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inStreamReader != null) {
                    try {
                        inStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resultString;
    }

    /**
     * 根据时间戳（s）获取时间的字符串
     *
     * @return 时间的字符串，2014-10-10 或者  二月  或 02-10  等
     */
    public static String getTimeStr(int timestamp, String format) {
        // The formatter uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        // Multiplying by 1000L widens to long before the product. Without it, any value above
        // 2,147,483 seconds (about 25 days past the epoch) would overflow int milliseconds.
        date.setTime(timestamp * 1000L);
        return sdf.format(date);
    }

    /**
     * 获取本应用的包信息，失败时返回 null
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("DYJ", "GetPackageInfo Exception", e);
            return null;
        }
    }

    /**
     * 打开系统安装界面安装 apk 文件
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
        // application context.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
