/*
 * Popup that wraps a WheelPickerController together with submit and cancel buttons. Callers fill
 * one to three wheels through setPicker, and can set labels, current items and cycling before
 * showing it. Cancel only dismisses. Submit reads the wheels' current items, passes the first
 * three to the listener if one is set, and then dismisses.
 */
package im.dayi.app.android.module.orders.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.minevia.android.common.component.widget.pickerview.lib.WheelItem;
import com.minevia.android.common.component.widget.pickerview.lib.WheelPickerController;

import im.dayi.app.android.R;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener
{
    /**
     * These tags tell the two buttons apart so one onClick handles both; any tag other than cancel
     * counts as submit.
     */
    private static final String TAG_SUBMIT = "submit";
    private static final String TAG_CANCEL = "cancel";

    private View rootView;
    private View btnSubmit, btnCancel;

    WheelPickerController wheelOptions;
    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPopupWindow(Context context) {
        super(context);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setOutsideTouchable(false);
        this.setAnimationStyle(R.style.timepopwindow_anim_style);

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        rootView = mLayoutInflater.inflate(R.layout.pop_options, null);

        btnSubmit = rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setTag(TAG_SUBMIT);
        btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setTag(TAG_CANCEL);

        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        View optionspickerView = rootView.findViewById(R.id.optionspicker);
        // Every picker call below is forwarded to this controller, which is built over the
        // optionspicker view in the layout.
        wheelOptions = new WheelPickerController(optionspickerView);

        this.setContentView(rootView);
    }

    public void setPicker(ArrayList<WheelItem> options1Items)
    {
        wheelOptions.setPicker(options1Items);
    }

    public void setPicker(ArrayList<WheelItem> options1Items, ArrayList<WheelItem> options2Items)
    {
        wheelOptions.setPicker(options1Items, options2Items);
    }

    public void setPicker(ArrayList<WheelItem> options1Items,
                          ArrayList<WheelItem> options2Items, ArrayList<WheelItem> options3Items)
    {
        wheelOptions.setPicker(options1Items, options2Items, options3Items);
    }

    /**
     * Only two indices can be set here, even when three wheels are filled.
     */
    public void setCurrentItem(int option1, int option2)
    {
        wheelOptions.setCurrentItem(option1, option2);
    }

    /**
     * Wheels without a label get null.
     */
    public void setLabels(String label1)
    {
        wheelOptions.setLabels(label1, null, null);
    }

    public void setLabels(String label1, String label2)
    {
        wheelOptions.setLabels(label1, label2, null);
    }

    public void setLabels(String label1, String label2, String label3)
    {
        wheelOptions.setLabels(label1, label2, label3);
    }

    public void setCyclic(boolean cyclic)
    {
        wheelOptions.setCyclic(cyclic);
    }

    @Override public void onClick(View v)
    {
        // Each clicked view must carry a String tag, as set in the constructor, or the cast fails.
        if (((String) v.getTag()).equals(TAG_CANCEL))
        {
            dismiss();
        }
        else
        {
            if (optionsSelectListener != null)
            {
                // Indices 0 to 2 are read, so the returned array must hold at least three entries
                // even when only one or two wheels are filled.
                WheelItem[] optionsCurrentItems = wheelOptions.getCurrentItems();
                optionsSelectListener.onOptionsSelect(optionsCurrentItems[0], optionsCurrentItems[1],
                                                      optionsCurrentItems[2]);
            }

            // Dismisses whether or not a listener is set.
            dismiss();
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener)
    {
        this.optionsSelectListener = optionsSelectListener;
    }

    public interface OnOptionsSelectListener
    {
        public void onOptionsSelect(WheelItem options1, WheelItem option2, WheelItem options3);
    }

    /**
     * Gives callers direct access to the controller for settings this class does not wrap.
     */
    public WheelPickerController getWheelOptions()
    {
        return wheelOptions;
    }
}
