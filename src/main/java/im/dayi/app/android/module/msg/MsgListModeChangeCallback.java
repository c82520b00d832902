/*
 * Declares the normal and edit list modes and the mode-switch callback.
 */
package im.dayi.app.android.module.msg;

public interface MsgListModeChangeCallback {
    int MODE_NORMAL = 0x001;
    int MODE_EDIT = 0x002;

    void onModeChange(int mode);
}
