package com.minevia.android.common.component.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Edit field with a clear icon on the right while it has text. A tap on the icon empties the
 * field, or runs the listener given to setClearOnClickLisener instead.
 */
public class RightClearEditText extends EditText {

    Drawable clearDrawable;

    private OnClickListener clearListener = new ClearClickListener(this);

    public RightClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A drawableRight from the layout is the icon; without one the system clear icon is used.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        ClearTextWatcher watcher = new ClearTextWatcher(this);
        addTextChangedListener(watcher);
        // hides the icon while the field starts empty
        watcher.afterTextChanged(getText());
    }

    public void setClearOnClickLisener(OnClickListener listener) {
        clearListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lifted over the shown icon counts as a tap on it.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            clearListener.onClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
