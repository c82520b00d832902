/*
 * Holds a teacher's profile as public fields, serializable and filled from JSON by Gson, with
 * helpers that return the first entry of each honour list. Fields without an annotation are
 * matched to JSON keys by their own names, while @SerializedName links the others to differently
 * named keys.
 */
package im.dayi.app.android.model;

import com.google.gson.annotations.SerializedName;
import com.minevia.android.common.util.ArrayUtils;

import java.io.Serializable;

public class TeacherInfo implements Serializable {

    public String headimg_thumbnail_url;
    public String name;
    public String phone;
    /**
     * Numeric fields start at 0, which is the value they keep when the JSON omits their key.
     */
    public int degree = 0;
    public String email;
    public String college;
    public String major;
    public int gaokao_type = 0;
    public int gaokao_score = 0;
    public int experience_year = 0;
    public int certify_idcard_status;
    public String gender_str;
    public String description;

    public String province;
    public String city;
    public String district;

    public String senior_name;
    public String senior_province;
    public String senior_city;
    public String senior_district;
    public String senior_school_major;
    public String in_school_year;

    /**
     * Gson reads and writes this under the idcard key, and the next field under idcard_pic_url.
     */
    @SerializedName("idcard")
    public String id_card;
    @SerializedName("idcard_pic_url")
    public String id_card_image;

    public String alipay_name;
    @SerializedName("alipay")
    public String alipay_account;

    public String bank_card_name;
    @SerializedName("bank_card_province")
    public String bank_province;
    @SerializedName("bank_card_city")
    public String bank_city;
    public String bank_name;
    public String bank_card_branch;
    public String bank_card_number;

    /**
     * Numeric ids for the bank card region, read from keys separate from the bank_card_province
     * and bank_card_city name strings above.
     */
    @SerializedName("bank_card_province_id")
    public int bank_province_id;
    @SerializedName("bank_card_city_id")
    public int bank_city_id;

    /**
     * Each honour category arrives as an array; the getFirst helpers below pass it to
     * ArrayUtils.getFirstItem to get a single string.
     */
    public String[] mark_honours;
    public String[] good_at_honours;
    public String[] competition_honours;
    public String[] person_honours;
    public String[] organize_honours;
    public String[] teach_achievement_honours;

    public String getFirstMark_honours() {
        return ArrayUtils.getFirstItem(mark_honours);
    }

    public String getFirstGood_at_honours() {
        return ArrayUtils.getFirstItem(good_at_honours);
    }

    public String getFirstCompetition_honours() {
        return ArrayUtils.getFirstItem(competition_honours);
    }

    public String getFirstPerson_honours() {
        return ArrayUtils.getFirstItem(person_honours);
    }

    public String getFirstOrganize_honours() {
        return ArrayUtils.getFirstItem(organize_honours);
    }

    public String getFirstTeach_achievement_honours() {
        return ArrayUtils.getFirstItem(teach_achievement_honours);
    }
}
