/*
 * Reports a timer step: the category marks either a tick or the end, and extraData carries an
 * optional long payload.
 */
package im.dayi.app.android.manager.event;

public class AvTimerEvent {
    public static final int CAT_TIMER_TICK = 1;
    public static final int CAT_TIMER_OVER = 2;

    private int category;
    private long extraData;

    /**
     * Leaves extraData at 0, the field's default, for events that carry no payload.
     */
    public AvTimerEvent(int category) {
        this.category = category;
    }

    public AvTimerEvent(int category, long extraData) {
        this.category = category;
        this.extraData = extraData;
    }


    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getExtraData() {
        return extraData;
    }

    public void setExtraData(long extraData) {
        this.extraData = extraData;
    }
}
