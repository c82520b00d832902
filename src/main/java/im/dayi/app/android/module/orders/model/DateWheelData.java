/*
 * Pairs an integer value with the text a picker wheel shows for it.
 */
package im.dayi.app.android.module.orders.model;

import com.minevia.android.common.component.widget.pickerview.lib.WheelItem;

public class DateWheelData implements WheelItem
{
    private int date;
    private String dateStr;

    /**
     * Shows the number itself; for example, 15 is shown as "15".
     */
    public DateWheelData(int date) {
        this.date = date;
        dateStr = date+"";
    }
    /**
     * Lets the shown text differ from the value, as CourseLengthPopupWindow does with formatted
     * minute lengths.
     */
    public DateWheelData(String dateStr, int date) {
        this.date = date;
        this.dateStr = dateStr;

    }

    @Override
    public String wheelItemText() {
        return dateStr;
    }

    public int getDate()
    {
        return date;
    }
}
