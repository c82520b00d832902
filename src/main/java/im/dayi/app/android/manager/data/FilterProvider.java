/*
 * Supplies fixed option lists and labels for the question filters, and picks random pairs of
 * evaluation tag and background. The category and status lists are built fresh on each call with
 * integer ids, and the default getters return ids taken from those lists. Tag generation prefers a
 * tag list cached in preferences and falls back to the built-in array. Both random methods shuffle
 * one shared static background list in place, so its order changes with every call.
 */
package im.dayi.app.android.manager.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.R;
import im.dayi.app.android.model.KeyValueModel;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilterProvider {
    private static final String QUESTION_STATUS_ALL = "全部状态";
    private static final String QUESTION_STATUS_UNANSWERED = "未解答";
    public static final String[] COURSE_EVALUATE_TAGS = {"高富帅", "白富美", "长腿欧巴"
            , "呆萌", "文艺青年", "氧气美女", "纯爷们", "一手好字", "温柔", "我是你粉丝", "逻辑帝"
            , "解题狂人", "斯文", "闪电侠", "思路清晰", "亲切", "中国好声音", "太厉害了", "耐心", "nice", "智商高"};
    public static final Integer[] COURSE_EVALUATE_TAGS_BG = {R.drawable.course_tip_blue
            , R.drawable.course_tip_green, R.drawable.course_tip_orange, R.drawable.course_tip_pink
            , R.drawable.course_tip_wine, R.drawable.course_tip_yellow};
    /**
     * This is an ArrayList copy, so shuffling reorders only the list and COURSE_EVALUATE_TAGS_BG
     * keeps its declared order. A plain Arrays.asList view would write each shuffle through to the
     * array.
     */
    public static final List<Integer> COURSE_EVALUATE_TAGS_BG_LIST
            = new ArrayList<>(Arrays.asList(COURSE_EVALUATE_TAGS_BG));

    public static List<KeyValueModel> generateCategoryList() {
        List<KeyValueModel> categorys = new ArrayList<>();
        categorys.add(new KeyValueModel(1, "全部题型"));
        categorys.add(new KeyValueModel(2, "挑战题"));
        categorys.add(new KeyValueModel(3, "加急题"));
        categorys.add(new KeyValueModel(4, "预约题"));
        return categorys;
    }

    /**
     * Id 1 is the first entry of generateCategoryList.
     */
    public static int getDefaultQuestionCategory() {
        return 1;
    }

    public static List<KeyValueModel> generateStatusList() {
        List<KeyValueModel> categorys = new ArrayList<>();
        categorys.add(new KeyValueModel(1, QUESTION_STATUS_ALL));
        categorys.add(new KeyValueModel(2, QUESTION_STATUS_UNANSWERED));
        return categorys;
    }

    /**
     * Id 2 matches the second entry of generateStatusList.
     */
    public static int getDefaultQuestionStatus() {
        return 2;
    }

    /**
     * Only id 2 maps to the second label. Every other id, including 1, 0 or a negative, gets the
     * first label.
     */
    public static String getStatusStrById(int filterStatus) {
        String filterStr;
        switch (filterStatus) {
            case 2:
                filterStr = QUESTION_STATUS_UNANSWERED;
                break;
            default:
                filterStr = QUESTION_STATUS_ALL;
                break;
        }
        return filterStr;
    }

    /**
     * Returns six pairs, each with a background drawable id as its id and a tag as its name. Both
     * lists must hold at least six entries: the cache gives seven or more tags, the built-in
     * array 21, and there are 6 backgrounds.
     */
    public static List<KeyValueModel> generateSixRandomTags() {
        List<String> tags = initCourseTagsFromCache();
        if (tags == null) {
            tags = new ArrayList<>(Arrays.asList(COURSE_EVALUATE_TAGS));
        }
        // The shuffled tag list is always a new list, either built from the cache or copied from
        // the array, so COURSE_EVALUATE_TAGS itself keeps its order.
        Collections.<String>shuffle(tags);
        Collections.<Integer>shuffle(COURSE_EVALUATE_TAGS_BG_LIST);
        List<KeyValueModel> randomTags = new ArrayList<>();
        // Index i is taken from both lists, so each call pairs the six backgrounds with six
        // different tags and uses each background once.
        for (int i = 0; i < 6; i++) {
            KeyValueModel courseEvaluateTagModel
                    = new KeyValueModel(COURSE_EVALUATE_TAGS_BG_LIST.get(i), tags.get(i));
            randomTags.add(courseEvaluateTagModel);
        }
        return randomTags;
    }

    /**
     * Reorders the same shared list as generateSixRandomTags and returns its first entry, which
     * may be any of the six backgrounds.
     */
    public static int generateRandomBg() {
        Collections.<Integer>shuffle(COURSE_EVALUATE_TAGS_BG_LIST);
        return COURSE_EVALUATE_TAGS_BG_LIST.get(0);
    }

    /**
     * Returns null when the preference is empty, fails to parse, is an empty array or holds six or
     * fewer entries. The caller's six-step loop therefore never gets a short list: 6 cached tags
     * give null and the built-in array is used, while 7 are returned.
     */
    private static List<String> initCourseTagsFromCache() {
        String courseTagsStr
                = Preferences.getInstance().getString("pref_course_tags_list");
        if (!TextUtils.isEmpty(courseTagsStr)) {
            try {
                JSONArray courseTagsJsonArray
                        = JSONUtil.toJSONArray(courseTagsStr);
                if (!JSONUtil.isEmpty(courseTagsJsonArray)) {
                    int tagCount = courseTagsJsonArray.size();
                    final int MIN_COUNT = 6;
                    if (tagCount > MIN_COUNT) {
                        List<String> courseTags = new ArrayList<>();
                        for (int i = 0; i < tagCount; i++) {
                            String courseTag = courseTagsJsonArray.getString(i);
                            courseTags.add(courseTag);
                        }
                        return courseTags;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
