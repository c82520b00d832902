/*
 * Callback that reports which invalid-question reason was chosen, given by its position.
 */
package im.dayi.app.android.module.question.push;

public interface SelectInvalidReasonCallback {
    /**
     * 选中某个无效问题原因的回调
     * 
     * @param position
     *            无效问题原因的位置
     */
    public void onSelectReason(int position);
}
