/*
 * Carries one chat event: an int type taken from the TYPE_* constants, plus a Bundle of keyed
 * extras that the add and get helpers write and read.
 */
package im.dayi.app.android.manager.event;

import android.os.Bundle;

public class AVChatEvent {
    public static final int TYPE_INVITED = 1;
    public static final int TYPE_INVITE_TO_REJECT = 2;
    public static final int TYPE_INVITE_CANCELED = 3;

    public static final int TYPE_SHOW_AV_QUESTION = 11;
    public static final int TYPE_CANCEL_AV = 12;

    private final int DEFAULT_INT = 0;
    private final String DEFAULT_STR = "";
    private int type;
    private Bundle data;

    public AVChatEvent(int type) {
        this.type = type;
        // Starts with an empty Bundle so the add methods can be used at once. They write straight
        // into data and need it non-null, while the getters fall back to defaults when data is
        // null.
        data = new Bundle();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    public void addIntData(String key, int value) {
        data.putInt(key, value);
    }

    public int getIntData(String key) {
        if (data != null) {
            return data.getInt(key, DEFAULT_INT);
        }
        return DEFAULT_INT;
    }

    public void addLongData(String key, long value) {
        data.putLong(key, value);
    }

    /**
     * A missing key yields 0 from the Bundle, which is DEFAULT_INT widened to long.
     */
    public long getLongData(String key) {
        if (data != null) {
            return data.getLong(key, DEFAULT_INT);
        }
        return DEFAULT_INT;
    }

    public void addStringData(String key, String value) {
        data.putString(key, value);
    }

    /**
     * A missing key gets null from Bundle.getString. Only a null Bundle yields the empty
     * DEFAULT_STR.
     */
    public String getStringData(String key) {
        if (data != null) {
            return data.getString(key);
        }
        return DEFAULT_STR;
    }

}
