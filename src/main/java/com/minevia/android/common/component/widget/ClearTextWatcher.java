/*
 * Acts only after each edit. When the editor has a clearDrawable, it rebuilds the four compound
 * drawables, keeping the current left, top and bottom ones and putting clearDrawable or null in
 * the right slot depending on whether the text is empty. The before-change and on-change callbacks
 * do nothing.
 */
package com.minevia.android.common.component.widget;

import android.text.Editable;
import android.text.TextWatcher;

class ClearTextWatcher implements TextWatcher {

    final RightClearEditText editText;

    ClearTextWatcher(RightClearEditText editText) {
        super();
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editText.clearDrawable == null)
            return;
        // show the clear icon on the right only while there is text
        if (s.toString().length() == 0) {
            // The array order is left, top, right, bottom, so index 2 is the only slot being
            // swapped.
            editText.setCompoundDrawables(editText.getCompoundDrawables()[0], editText.getCompoundDrawables()[1], null,
                    editText.getCompoundDrawables()[3]);
        } else {
            editText.setCompoundDrawables(editText.getCompoundDrawables()[0], editText.getCompoundDrawables()[1],
                    editText.clearDrawable, editText.getCompoundDrawables()[3]);
        }
    }
}
