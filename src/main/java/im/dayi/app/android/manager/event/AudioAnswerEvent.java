package im.dayi.app.android.manager.event;

/**
 * action: 1 submitted, 2 choose a key point, 3 cancelled.
 */
public class AudioAnswerEvent {
    private int action;

    public AudioAnswerEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
