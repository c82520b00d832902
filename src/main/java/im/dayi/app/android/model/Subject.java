/*
 * Maps numeric subject ids to display entries that pair a drawable resource id with a title,
 * stored in the inherited id and name fields. Two static factories cover two icon sets.
 * getSubjectById uses the subject_ drawables and knows ids 0 to 9 and 20, while
 * getCourseSubjectById uses the course_ drawables and also knows ids 10 to 14. Both build a fresh
 * object on every call and fall back to a catch-all entry for unmatched ids, so they never return
 * null. The name and icon helpers each read one field of that fresh object.
 */
package im.dayi.app.android.model;

import im.dayi.app.android.R;

public class Subject extends IdName{

    /**
     * No case in either factory matches this value, so id 100 resolves through the default branch
     * to the catch-all title with the subject_all icon.
     */
    public static final int SUBJECT_ID_DEFAULT = 100;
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
    public static final int SUBJECT_ID_LIZONG = 10;
    public static final int SUBJECT_ID_WENZONG = 11;
    public static final int SUBJECT_ID_ART = 12;
    public static final int SUBJECT_ID_ZIZHAO = 13;
    public static final int SUBJECT_ID_COMPETITION = 14;
    public static final int SUBJECT_ID_CONSULT = 20;

    /**
     * Drawable resource id shown for the subject, set by the factories from the R.drawable table.
     */
    private int resId;

    /**
     * Extra counter carried with the entry; the factories leave it at 0, so only setCount changes
     * it.
     */
    private int count;

    public Subject() {
        super();
    }

    /**
     * Fills the inherited id and name fields directly; the title is stored as name, which getTitle
     * and setTitle also read and write.
     */
    public Subject(int id, int resId, String title) {
        super();

        this.id = id;
        this.resId = resId;
        this.name = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Builds a new Subject on each call from the subject_ icon set. Only ids 0 to 9 and 20 have
     * their own case; ids 10 to 14 and any other value, such as 13 or 100, land in default and get
     * subject_all with the catch-all title. Id 0 shares the subject_all icon with default but
     * keeps its own title, so the two differ only by title and id.
     */
    public static Subject getSubjectById(int subjectId) {
        Subject subject = null;
        switch (subjectId) {
            case SUBJECT_ID_UNDEFINED:
                subject = new Subject(subjectId, R.drawable.subject_all, "未设定");
                break;
            case SUBJECT_ID_CHINESE:
                subject = new Subject(subjectId, R.drawable.subject_chinese, "语文");
                break;
            case SUBJECT_ID_MATH:
                subject = new Subject(subjectId, R.drawable.subject_math, "数学");
                break;
            case SUBJECT_ID_ENGLISH:
                subject = new Subject(subjectId, R.drawable.subject_english, "英语");
                break;
            case SUBJECT_ID_PHYSICS:
                subject = new Subject(subjectId, R.drawable.subject_physics, "物理");
                break;
            case SUBJECT_ID_CHEMISTRY:
                subject = new Subject(subjectId, R.drawable.subject_chemistry, "化学");
                break;
            case SUBJECT_ID_BIOLOGY:
                subject = new Subject(subjectId, R.drawable.subject_biology, "生物");
                break;
            case SUBJECT_ID_GEOGRAPHY:
                subject = new Subject(subjectId, R.drawable.subject_geography, "地理");
                break;
            case SUBJECT_ID_HISTORY:
                subject = new Subject(subjectId, R.drawable.subject_history, "历史");
                break;
            case SUBJECT_ID_POLITICS:
                subject = new Subject(subjectId, R.drawable.subject_political, "政治");
                break;
            case SUBJECT_ID_CONSULT:
                subject = new Subject(subjectId, R.drawable.subject_consult, "咨询");
                break;
            default:
                subject = new Subject(subjectId, R.drawable.subject_all, "所有科目");
                break;
        }
        return subject;
    }

    /**
     * Course-screen variant that uses the course_ drawables and adds cases for ids 10 to 14. Id 0
     * maps to course_others, while an unmatched id such as 100 still gets subject_all from the
     * other icon set rather than a course_ drawable.
     */
    public static Subject getCourseSubjectById(int subjectId){
        Subject subject = null;
        switch (subjectId) {
            case SUBJECT_ID_UNDEFINED:
                subject = new Subject(subjectId, R.drawable.course_others, "未设定");
                break;
            case SUBJECT_ID_CHINESE:
                subject = new Subject(subjectId, R.drawable.course_chinese, "语文");
                break;
            case SUBJECT_ID_MATH:
                subject = new Subject(subjectId, R.drawable.course_math, "数学");
                break;
            case SUBJECT_ID_ENGLISH:
                subject = new Subject(subjectId, R.drawable.course_english, "英语");
                break;
            case SUBJECT_ID_PHYSICS:
                subject = new Subject(subjectId, R.drawable.course_physics, "物理");
                break;
            case SUBJECT_ID_CHEMISTRY:
                subject = new Subject(subjectId, R.drawable.course_chemistry, "化学");
                break;
            case SUBJECT_ID_BIOLOGY:
                subject = new Subject(subjectId, R.drawable.course_biology, "生物");
                break;
            case SUBJECT_ID_GEOGRAPHY:
                subject = new Subject(subjectId, R.drawable.course_geography, "地理");
                break;
            case SUBJECT_ID_HISTORY:
                subject = new Subject(subjectId, R.drawable.course_history, "历史");
                break;
            case SUBJECT_ID_POLITICS:
                subject = new Subject(subjectId, R.drawable.course_political, "政治");
                break;
            case SUBJECT_ID_CONSULT:
                subject = new Subject(subjectId, R.drawable.course_consult, "咨询");
                break;
            case SUBJECT_ID_LIZONG:
                subject = new Subject(subjectId, R.drawable.course_lizong, "理综");
                break;
            case SUBJECT_ID_WENZONG:
                subject = new Subject(subjectId, R.drawable.course_wenzong, "文综");
                break;
            case SUBJECT_ID_ZIZHAO:
                subject = new Subject(subjectId, R.drawable.course_zizhao, "自招");
                break;
            case SUBJECT_ID_ART:
                subject = new Subject(subjectId, R.drawable.course_art, "艺考");
                break;
            case SUBJECT_ID_COMPETITION:
                subject = new Subject(subjectId, R.drawable.course_competition, "竞赛");
                break;
            default:
                subject = new Subject(subjectId, R.drawable.subject_all, "所有科目");
                break;
        }
        return subject;
    }

    /**
     * Each helper builds a throwaway Subject through its factory and returns a single field;
     * because the factories never return null, these do not throw on an unknown id.
     */
    public static String getSubjectNameById(int subjectId) {
        return getSubjectById(subjectId).getTitle();
    }

    public static String getCourseSubjectNameById(int subjectId){
        return getCourseSubjectById(subjectId).getTitle();
    }

    public static int getSubjectIconById(int subjectId) {
        return getSubjectById(subjectId).getResId();
    }

    public static int getCourseSubjectIconById(int subjectId){
        return getCourseSubjectById(subjectId).getResId();
    }
}
