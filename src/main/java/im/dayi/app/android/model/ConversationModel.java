/*
 * Both participants' id, name and portrait are stored side by side, so one bean can be filled from
 * either party's fields. Readers only get the speaker's set, chosen by src, through the three
 * combined getters. Time, text, image and audio fields are passed through as stored, with no
 * checks.
 */
package im.dayi.app.android.model;

/**
 * One entry of a question's conversation. src 1 is the student, src 2 the teacher; getUserId,
 * getUserName and getUserPortrait pick that side.
 */
public class ConversationModel {

    /**
     * This is the only value that selects the student side. Any other src, including the default
     * 0, selects the teacher side.
     */
    public static final int SRC_STUDENT = 1;

    /**
     * src stays 0 until setSrc is called, so an unset entry reads the teacher fields.
     */
    private int src;
    private int studentId;
    private String studentName;
    private String studentPortrait;
    private int teacherId;
    private String teacherName;
    private String teacherPortrait;
    private String time;
    private String text;
    private String imageUrl;
    private String imageThumbUrl;
    private int imageWidth;
    private int imageHeight;
    private String audioUrl;
    private int audioLength;

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    /**
     * src 1 returns studentId; src 2, or any value other than 1, returns teacherId.
     */
    public int getUserId() {
        return src == SRC_STUDENT ? studentId : teacherId;
    }

    /**
     * Uses the same src test as getUserId, so the name always comes from the same side as the id.
     */
    public String getUserName() {
        return src == SRC_STUDENT ? studentName : teacherName;
    }

    public String getUserPortrait() {
        return src == SRC_STUDENT ? studentPortrait : teacherPortrait;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setStudentPortrait(String studentPortrait) {
        this.studentPortrait = studentPortrait;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setTeacherPortrait(String teacherPortrait) {
        this.teacherPortrait = teacherPortrait;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageThumbUrl(String imageThumbUrl) {
        this.imageThumbUrl = imageThumbUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }
}
