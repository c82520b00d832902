/*
 * Turns integer codes from server data into display strings, minute counts into minute or hour
 * text, and order types into drawable ids. Each method is a stateless lookup. An unmapped code
 * gives an empty string, or the launcher icon in parseOrderIcon.
 */
package im.dayi.app.android.manager.data;

import im.dayi.app.android.R;

import java.text.DecimalFormat;

public class Parser {
    public static String parseDegree(int degree) {
        String degreeString = "";
        switch (degree) {
            case 1:
                degreeString = "学士";
                break;
            case 2:
                degreeString = "硕士";
                break;
            case 3:
                degreeString = "博士";
                break;
            default:
                break;
        }
        return degreeString;
    }

    public static String parseGaokaoType(int type) {
        String typeString = "";
        switch (type) {
            case 1:
                typeString = "普通高考";
                break;
            case 2:
                typeString = "保送";
                break;
            case 3:
                typeString = "自招";
                break;
            case 4:
                typeString = "特长生";
                break;
            case 5:
                typeString = "其他";
                break;
            default:
                break;
        }
        return typeString;
    }

    /**
     * Values 1 to 4 print as the number plus a year suffix. Values 5 and above share one fixed
     * label, and 0 or a negative value gives an empty string.
     */
    public static String parseExperience(int experience) {
        final int MAX_EXPERIENCE = 5;
        if (experience < MAX_EXPERIENCE && experience > 0) {
            return experience + "年";
        } else if (experience >= MAX_EXPERIENCE) {
            return "4年以上";
        } else {
            return "";
        }
    }

    /**
     * Codes 1 to 3 share one label, and so do 6 and 7. A code below 0 or above 7 gives an empty
     * string.
     */
    public static String parseOrderStatus(int status) {
        String statusString = "";
        switch (status) {
            case 0:
                statusString = "待支付";
                break;
            case 1:
            case 2:
            case 3:
                statusString = "进行中";
                break;
            case 4:
                statusString = "待评价";
                break;
            case 5:
                statusString = "已完成";
                break;
            case 6:
            case 7:
                statusString = "已取消";
                break;
            default:
                break;
        }
        return statusString;
    }

    /**
     * Code -1 has its own label next to codes 1 to 4. Code 0 and any other code give an empty
     * string.
     */
    public static String parseCourseStatus(int courseStatus) {
        String courseStatusStr = "";
        switch (courseStatus) {
            case 1:
                courseStatusStr = "未开始";
                break;
            case 2:
                courseStatusStr = "进行中";
                break;
            case 3:
                courseStatusStr = "已完成";
                break;
            case 4:
                courseStatusStr = "待评价";
                break;
            case -1:
                courseStatusStr = "已取消";
                break;
            default:
                break;
        }
        return courseStatusStr;
    }

    /**
     * Only -1, 1, 2 and 4 have labels, and 3 gives an empty string. Apart from -1, these are the
     * same codes that parseOrderIcon maps.
     */
    public static String parseOrderCategory(int type) {
        String typeString = "";
        switch (type) {
            case -1:
                typeString = "全部订单";
                break;
            case 1:
                typeString = "一元精品课";
                break;
            case 2:
                typeString = "一对一辅导课程";
                break;
            case 4:
                typeString = "语音通话";
                break;
            default:
                break;
        }
        return typeString;
    }

    /**
     * Starts from the launcher icon, so an unmapped type such as 3 still yields a drawable id.
     */
    public static int parseOrderIcon(int type) {
        int resId = R.drawable.ic_launcher;
        switch (type) {
            case 1:
                resId = R.drawable.pullmessage_class_ico;
                break;
            case 2:
                resId = R.drawable.pullmessage_020_ico;
                break;
            case 4:
                resId = R.drawable.popup_subject_ico;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Below 60 the count prints as minutes. Otherwise it is divided by 60 as a float and printed
     * with float-to-string: 90 gives 1.5 hours and 60 gives 1.0 hours. Negative input also takes
     * the minutes branch.
     */
    public static String parseTime(int time) {
        final int DEFAULT_MIN = 60;
        if (time < DEFAULT_MIN) {
            return time + "分钟";
        } else {
            return time / ((float) DEFAULT_MIN) + "小时";
        }
    }

    /**
     * Splits the count the same way as parseTime. Here the #.# pattern drops a trailing zero and
     * keeps at most one decimal: 60 gives 1, 90 gives 1.5, and 100 (1.666…) rounds to 1.7.
     */
    public static String parseTimeNoZore(int time) {
        final int DEFAULT_MIN = 60;
        if (time < DEFAULT_MIN) {
            return time + "分钟";
        } else {
            String pattern = "#.#";
            DecimalFormat df = new DecimalFormat(pattern);
            float timeFormat = (time / ((float) DEFAULT_MIN));
            return df.format(timeFormat) + "小时";
        }
    }

    /**
     * Codes 0 to 3 each have a label, and any other code gives an empty string.
     */
    public static String parseIdCardStatus(int idCardStatus) {
        String idCardStatusString = "";
        switch (idCardStatus) {
            case 0:
                idCardStatusString = "待认证";
                break;
            case 1:
                idCardStatusString = "已认证";
                break;
            case 2:
                idCardStatusString = "认证中";
                break;
            case 3:
                idCardStatusString = "认证失败";
                break;
            default:
                break;
        }
        return idCardStatusString;
    }
}
