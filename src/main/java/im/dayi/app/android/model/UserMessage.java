package im.dayi.app.android.model;

/**
 * A follower entry of the fan list.
 */
public class UserMessage {

    private String portrait;
    private String nickName;
    private boolean isRead;
    private String date;

    public String getPortrait() {
        return portrait;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getDate() {
        return date;
    }
}
