/*
 * Maps integer subject ids to a drawable resource and a display name, and builds the key/value
 * lists that a subject or category selector can show. Every member is static and keeps no state,
 * so each call depends only on its argument and the constants here. Ids 1 to 9 and 20 each have
 * their own icon and name. Every other id falls back to the all-subjects icon and title.
 */
package im.dayi.app.android.manager.data;

import im.dayi.app.android.R;
import im.dayi.app.android.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;

public class SubjectProvider {
    /**
     * Id 0 reaches the default branch in generateSubjectResId. generateSubjectName gives it the
     * same text as SUBJECT_TITLE_DEFAULT, and generateSubjectList pairs it with a separate label
     * of its own.
     */
    public static final int SUBJECT_ID_UNDEFINED = 0;
    public static final int SUBJECT_ID_CHINESE = 1;
    public static final int SUBJECT_ID_MATH = 2;
    public static final int SUBJECT_ID_ENGLISH = 3;
    public static final int SUBJECT_ID_PHYSICS = 4;
    public static final int SUBJECT_ID_CHEMISTRY = 5;
    public static final int SUBJECT_ID_GEOGRAPHY = 6;
    public static final int SUBJECT_ID_BIOLOGY = 7;
    public static final int SUBJECT_ID_HISTORY = 8;
    public static final int SUBJECT_ID_POLITICS = 9;
    public static final int SUBJECT_ID_CONSULT = 20;
    /**
     * 100 matches no case in either generator, so both resolve it through their default branches:
     * sub_all and the SUBJECT_TITLE_DEFAULT text. It also heads the list from generateSubjectList.
     */
    public static final int SUBJECT_ID_DEFAULT = 100;

    public static final String SUBJECT_TITLE_CHINESE = "语文";
    public static final String SUBJECT_TITLE_MATH = "数学";
    public static final String SUBJECT_TITLE_ENGLISH = "英语";
    public static final String SUBJECT_TITLE_PHYSICS = "物理";
    public static final String SUBJECT_TITLE_CHEMISTRY = "化学";
    public static final String SUBJECT_TITLE_GEOGRAPHY = "地理";
    public static final String SUBJECT_TITLE_BIOLOGY = "生物";
    public static final String SUBJECT_TITLE_HISTORY = "历史";
    public static final String SUBJECT_TITLE_POLITICS = "政治";
    public static final String SUBJECT_TITLE_CONSULT = "咨询";
    public static final String SUBJECT_TITLE_DEFAULT = "全部科目";


    /**
     * Picks the icon by exact id match, so negative, unknown, 0 and 100 ids all land in the
     * default branch. For example, 20 gives sub_consult and 21 gives sub_all.
     */
    public static int generateSubjectResId(int subjectId) {
        int result;
        switch (subjectId) {
            case SUBJECT_ID_CHINESE:
                result = R.drawable.sub_chinese;
                break;
            case SUBJECT_ID_MATH:
                result = R.drawable.sub_math;
                break;
            case SUBJECT_ID_ENGLISH:
                result = R.drawable.sub_english;
                break;
            case SUBJECT_ID_PHYSICS:
                result = R.drawable.sub_physics;
                break;
            case SUBJECT_ID_CHEMISTRY:
                result = R.drawable.sub_chemistry;
                break;
            case SUBJECT_ID_GEOGRAPHY:
                result = R.drawable.sub_geography;
                break;
            case SUBJECT_ID_BIOLOGY:
                result = R.drawable.sub_biology;
                break;
            case SUBJECT_ID_HISTORY:
                result = R.drawable.sub_history;
                break;
            case SUBJECT_ID_POLITICS:
                result = R.drawable.sub_political;
                break;
            case SUBJECT_ID_CONSULT:
                result = R.drawable.sub_consult;
                break;
            default:
                result = R.drawable.sub_all;
                break;
        }

        return result;
    }


    /**
     * Returns literals equal to the SUBJECT_TITLE_* constants, so a changed title has to be edited
     * both here and in those constants to keep names and list labels in step. Both 0 and any
     * unmatched id, such as 100, yield the default title.
     */
    public static String generateSubjectName(int subjectId) {
        String result;
        switch (subjectId) {
            case SUBJECT_ID_UNDEFINED:
                result = "全部科目";
                break;
            case SUBJECT_ID_CHINESE:
                result = "语文";
                break;
            case SUBJECT_ID_MATH:
                result = "数学";
                break;
            case SUBJECT_ID_ENGLISH:
                result = "英语";
                break;
            case SUBJECT_ID_PHYSICS:
                result = "物理";
                break;
            case SUBJECT_ID_CHEMISTRY:
                result = "化学";
                break;
            case SUBJECT_ID_GEOGRAPHY:
                result = "地理";
                break;
            case SUBJECT_ID_BIOLOGY:
                result = "生物";
                break;
            case SUBJECT_ID_HISTORY:
                result = "历史";
                break;
            case SUBJECT_ID_POLITICS:
                result = "政治";
                break;
            case SUBJECT_ID_CONSULT:
                result = "咨询";
                break;
            default:
                result = "全部科目";
                break;
        }

        return result;
    }


    public static List<KeyValueModel> generateSubjectList() {
        // list starts null on every call, so the check below always passes. Each call therefore
        // returns a new ArrayList of 12 entries, and a caller that edits it does not affect later
        // calls.
        List<KeyValueModel> list = null;
        if (list == null || list.size() == 0) {
            list = new ArrayList<KeyValueModel>();
            // Entries are added in a fixed order: the all-subjects entry (100) first, then 0, then
            // ids 1 to 9 in ascending order, and 20 last.
            list.add(new KeyValueModel(SUBJECT_ID_DEFAULT, SUBJECT_TITLE_DEFAULT));
            list.add(new KeyValueModel(SUBJECT_ID_UNDEFINED, "未设定"));
            list.add(new KeyValueModel(SUBJECT_ID_CHINESE, SUBJECT_TITLE_CHINESE));
            list.add(new KeyValueModel(SUBJECT_ID_MATH, SUBJECT_TITLE_MATH));
            list.add(new KeyValueModel(SUBJECT_ID_ENGLISH, SUBJECT_TITLE_ENGLISH));
            list.add(new KeyValueModel(SUBJECT_ID_PHYSICS, SUBJECT_TITLE_PHYSICS));
            list.add(new KeyValueModel(SUBJECT_ID_CHEMISTRY, SUBJECT_TITLE_CHEMISTRY));
            list.add(new KeyValueModel(SUBJECT_ID_GEOGRAPHY, SUBJECT_TITLE_GEOGRAPHY));
            list.add(new KeyValueModel(SUBJECT_ID_BIOLOGY, SUBJECT_TITLE_BIOLOGY));
            list.add(new KeyValueModel(SUBJECT_ID_HISTORY, SUBJECT_TITLE_HISTORY));
            list.add(new KeyValueModel(SUBJECT_ID_POLITICS, SUBJECT_TITLE_POLITICS));
            list.add(new KeyValueModel(SUBJECT_ID_CONSULT, SUBJECT_TITLE_CONSULT));
        }
        return list;
    }


    /**
     * Builds a new list of four entries whose keys are -1, 2, 1 and 4, in that order. Each entry
     * is labelled by Parser.parseOrderCategory for the same key, so the label text comes from that
     * parser and not from this class.
     */
    public static List<KeyValueModel> generateCategoryList() {
        List<KeyValueModel> list = new ArrayList<KeyValueModel>();
        list.add(new KeyValueModel(-1, Parser.parseOrderCategory(-1)));
        list.add(new KeyValueModel(2, Parser.parseOrderCategory(2)));
        list.add(new KeyValueModel(1, Parser.parseOrderCategory(1)));
        list.add(new KeyValueModel(4, Parser.parseOrderCategory(4)));
        return list;
    }

}
