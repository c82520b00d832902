/*
 * Wraps a single int count, set by the constructor and changeable later through the setter.
 */
package im.dayi.app.android.manager.event;

public class PushQuestionCountEvent {
    private int pushQuestionCount;


    public int getPushQuestionCount() {
        return pushQuestionCount;
    }

    public void setPushQuestionCount(int pushQuestionCount) {
        this.pushQuestionCount = pushQuestionCount;
    }

    public PushQuestionCountEvent(int pushQuestionCount) {
        this.pushQuestionCount = pushQuestionCount;
    }

}
