/*
 * Keeps per-user message counters and system-message id markers in preferences, with each key made
 * per-user through UserSession. init must run before getInstance, which otherwise throws a
 * RuntimeException; calling init again replaces the instance. The total count adds the stored
 * all-kinds count, the IM unread count and the system count.
 */
package com.minevia.android.common.util;

public class MsgUtil {
    public static final String allMsgCountKey = "pref_all_kinds_msg_count";
    public static final String systemUnreadCountKey = "pref_system_unread_count";
    public static final String systemUnreadMaxIdKey = "pref_system_msg_unread_max_id";
    public static final String systemReadMaxIdKey = "pref_system_msg_read_max_id";

    private static MsgUtil instance;
    private static boolean initialized = false;
    /**
     * Both stores are captured once, when init creates the instance.
     */
    private Preferences prefStore = Preferences.getInstance();
    private UserSession accountManager = UserSession.getInstance();
    private MsgUtil() {}

    public static void init() {
        instance = new MsgUtil();
        initialized = true;
    }

    public static MsgUtil getInstance() {
        if (!initialized) {
            throw new RuntimeException("MsgUtil not initialized");
        }
        return instance;
    }

    public int getAllMsgCount() {
        return prefStore.getInteger(buildUserPrefKey(allMsgCountKey));
    }

    public void setAllMsgCount(int count) {
        prefStore.set(buildUserPrefKey(allMsgCountKey), count);
    }

    public int getSystemMsgCount() {
        return prefStore.getInteger(buildUserPrefKey(systemUnreadCountKey));
    }

    public void setSystemMsgCount(int count) {
        prefStore.set(buildUserPrefKey(systemUnreadCountKey), count);
    }

    public int getUnreadMaxSystemMsgId() {
        return prefStore.getInteger(buildUserPrefKey(systemUnreadMaxIdKey));
    }

    public void setUnreadMaxSystemMsgId(int msgId) {
        prefStore.set(buildUserPrefKey(systemUnreadMaxIdKey), msgId);
    }

    public int getReadMaxSystemMsgId() {
        return prefStore.getInteger(buildUserPrefKey(systemReadMaxIdKey));
    }

    public void setReadMaxSystemMsgId(int msgId) {
        prefStore.set(buildUserPrefKey(systemReadMaxIdKey), msgId);
    }

    /**
     * Copies the highest unread system message id into the read marker, which marks every system
     * message up to that id as read.
     */
    public void updateReadMaxSystemMsgId() {
        setReadMaxSystemMsgId(getUnreadMaxSystemMsgId());
    }

    public int getTotalMsgCount() {
        // Sums three separately stored or reported counts as they stand, with no overlap removed.
        return getAllMsgCount() + IMUtils.getTotalUnreadCount() + getSystemMsgCount();
    }

    private String buildUserPrefKey(String key) {
        return accountManager.getUserUniquePrefKey(key);
    }
}
