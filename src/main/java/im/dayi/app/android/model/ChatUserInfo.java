package im.dayi.app.android.model;

import android.text.TextUtils;

/**
 * Name and portrait of an IM user, keyed by the IM id (student_<id>, teacher_<id>).
 */
public class ChatUserInfo {

    private String userId;
    private String name;
    private String portrait;

    public ChatUserInfo(String imId) {
        this.userId = imId;
    }

    /**
     * True when no name is known for this user.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name);
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
