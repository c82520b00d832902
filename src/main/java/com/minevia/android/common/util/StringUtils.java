/*
 * Static string helpers. They format the current time, check for blank strings, build query
 * strings, produce an uppercase hex MD5 digest, join lists with commas, unescape a few HTML
 * entities, trim trailing spaces, and mask bank card, phone and ID numbers for display. Each
 * masking method returns its input unchanged when it fails the length or format check.
 */
package com.minevia.android.common.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class StringUtils {

    /**
     * 功能：获取系统当前时间
     *
     * @param dateTimeFormat 系统时间格式
     *
     * @return 当前系统时间
     */
    public static String getNowTime(String dateTimeFormat) {
        String nowTimeStr;
        SimpleDateFormat sdf;

        Date now = new Date();

        sdf = new SimpleDateFormat(dateTimeFormat);
        nowTimeStr = sdf.format(now);

        return nowTimeStr;
    }

    /**
     * 功能：判断字符串是否为null或全为空格
     *
     * @param str 待校验字符串
     *
     * @return true 空字符串 false 非空字符串
     */
    public static boolean isEmpty(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {

            char c = str.charAt(i);
            // Only space, tab, CR and LF count as blank. Any other character, including a
            // non-breaking space, makes the string non-empty.
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * 功能：将url和传递的参数整合为一个可用的url
     */
    private static String buildUrl(String url, Map<String, Object> param) {
        StringBuilder urlPattern = new StringBuilder(url);
        // A '?' is added only when none is present. Each entry is then appended as "&key=value",
        // with both key and value URL-encoded.
        int pos = urlPattern.indexOf("?");
        if (pos < 0) {
            urlPattern.append('?');
        }
        for (String key : param.keySet()) {
            urlPattern.append('&');
            urlPattern.append(URLEncoder.encode(key));
            urlPattern.append('=');
            urlPattern.append(URLEncoder.encode(String.valueOf(param.get(key))));
        }
        // The replace drops the '&' that follows a newly added '?'. For example, "/list" with
        // {page=2} becomes "/list?&page=2" and then "/list?page=2", while "/list?x=1" becomes
        // "/list?x=1&page=2".
        return urlPattern.toString().replace("?&", "?");
    }

    /**
     * 功能：加密数据
     *
     * @param data 待加密的data
     *
     * @return 加密之后的字符串
     */
    public static String encrypt(String data) {
        String cipherText = null;
        if (data != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("md5");
                // The result stays null if no md5 MessageDigest is available. Once the digest is
                // obtained, the result is a 32-character uppercase hex string of the 16-byte hash,
                // computed over bytes in the platform default charset.
                cipherText = "";
                byte[] bs = data.getBytes();
                md.reset();
                byte[] cipherBytes = md.digest(bs);
                cipherText = bytesToHex(cipherBytes);
            } catch (Exception e) {
                // 打印Log
                Log.e("encrypt", "加密失败!");
            }
        }
        return cipherText;
    }

    /**
     * 功能：将字节转换为16进制字符串
     *
     * @return 16进制字符串
     */
    @SuppressLint("DefaultLocale")
    private static String bytesToHex(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff reads the byte as unsigned, so -1 gives "ff" rather than
            // "ffffffff". A one-digit value such as 0x0a is padded to "0a".
            String s = Integer.toHexString(bytes[i] & 0xff);
            if (s.length() == 1) {
                str += "0" + s;
            } else {
                str += s;
            }
        }
        return str.toUpperCase();
    }

    /**
     * 功能：将list转换为用逗号分割的字符串
     *
     * @param sourceList 传递的list
     *
     * @return 用逗号分割的字符串
     */
    public static String listToStr(List<String> sourceList) {
        String str = "";
        // A null or empty list gives "". A null element is appended as the text "null".
        if (sourceList != null && sourceList.size() > 0) {
            boolean isFirst = true;
            for (String temp : sourceList) {

                if (isFirst) {

                    str += temp;
                    isFirst = false;
                } else {

                    str += "," + temp;
                }

            }
        }
        return str;
    }

    /**
     * 功能：将html字符串中的实体转义为android用的字符串
     *
     * @param keyWord html字符串
     *
     * @return 转换成功后的字符串
     */
    public static String escapeExprSpecialWord(String keyWord) {
        if (!TextUtils.isEmpty(keyWord)) {
            // Entities and replacements pair by index. &#39; turns into a backslash followed by an
            // apostrophe.
            String[] entityArr = {"&amp;", "&#39;", "&quot;",};
            String[] replaceStrArr = {"&", "\\'", "\\\"",};
            for (int i = 0; i < entityArr.length; i++) {
                // Each entity is replaced until none remains, and &amp; goes first. So
                // "&amp;quot;" becomes "&quot;" and then a backslash-escaped quote. Quotes are
                // replaced with backslash-escaped forms.
                while (!TextUtils.isEmpty(keyWord) && keyWord.contains(entityArr[i])) {
                    keyWord = keyWord.replace(entityArr[i], replaceStrArr[i]);
                }
            }
        }
        return keyWord;
    }

    /**
     * 功能：将字符串后面的空格去除
     *
     * @param result 源字符串
     *
     * @return 源字符串去掉后面空格后的结果
     */
    public static String escapeLastSpaces(String result) {
        if (result != null) {
            int i = result.length();
            // Only the ' ' character is trimmed: "ab  " gives "ab", "   " gives "", and trailing
            // tabs stay.
            while (i > 0 && result.charAt(i - 1) == ' ') {
                i--;
            }
            result = i == 0 ? "" : result.substring(0, i);
        }
        return result;
    }

    /**
     * 功能：银行卡号只保留首尾两组，中间各组用*隐藏
     *
     * @param cardID 银行卡号
     *
     * @return 隐藏中间各组后的银行卡号
     */
    public static String bankCardWord(String cardID) {
        if (!TextUtils.isEmpty(cardID) && cardID.length() >= 16) {
            // group is the number of four-character groups, rounded up. With 19 characters it is
            // (19 + 3) / 4 = 5, so the output keeps the first 4 characters, adds three "**** "
            // groups and keeps characters 16 to 18. With 16 characters it is 4, so two groups are
            // masked and the last four are kept.
            int group = (cardID.length() + 3) / 4;
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                result.append(cardID.charAt(i));
            }
            result.append(' ');
            for (int i = 1; i < group - 1; i++) {
                result.append("**** ");
            }
            // (group - 1) * 4 is the start of the last group, which may hold fewer than four
            // characters.
            for (int i = (group - 1) * 4; i < cardID.length(); i++) {
                result.append(cardID.charAt(i));
            }
            cardID = result.toString();
        }
        return cardID;
    }

    /**
     * 功能：电话号码隐藏4-7位
     *
     * @param phoneNumber 电话号码
     *
     * @return 去除4-7位后的电话号码
     */
    public static String phoneWord(String phoneNumber) {
        if (ValidateUtils.validateNumber(phoneNumber)) {
            StringBuilder result = new StringBuilder();
            // Keeps the first three characters, puts four stars in place of positions 3 to 6
            // (zero-based), and keeps the rest, so an 11-digit number stays 11 characters long.
            for (int i = 0; i < 3; i++) {
                result.append(phoneNumber.charAt(i));
            }
            result.append("****");
            for (int i = 7; i < phoneNumber.length(); i++) {
                result.append(phoneNumber.charAt(i));
            }
            phoneNumber = result.toString();
        }
        return phoneNumber;
    }

    /**
     * 功能：身份证隐藏7-14位
     *
     * @param idNumber 18位身份证
     *
     * @return 去除7-14位后的身份证
     */
    public static String idCardWord(String idNumber) {
        if (idNumber != null && idNumber.length() == 18) {
            StringBuilder result = new StringBuilder();
            // Keeps the first six characters, puts eight stars in place of positions 6 to 13, and
            // keeps the last four, so the result is still 18 characters.
            for (int i = 0; i < 6; i++) {
                result.append(idNumber.charAt(i));
            }
            result.append("********");
            for (int i = 14; i < idNumber.length(); i++) {
                result.append(idNumber.charAt(i));
            }
            idNumber = result.toString();
        }
        return idNumber;
    }
}
